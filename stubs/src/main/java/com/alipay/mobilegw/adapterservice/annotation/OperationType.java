/*
 * Stand-in for the mobile gateway's adapter-service annotation naming a method's operation type.
 */
package com.alipay.mobilegw.adapterservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The gateway operation type that a method calls.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationType {
    String value();
}
