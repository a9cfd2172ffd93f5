/*
 * Stand-in for the mobile gateway's adapter-service annotation that turns request signing on or off.
 */
package com.alipay.mobilegw.adapterservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whether a method's gateway call is signed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SignCheck {
    boolean value();
}
