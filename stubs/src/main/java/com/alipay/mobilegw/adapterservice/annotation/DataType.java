/*
 * Stand-in for the mobile gateway's adapter-service annotation choosing a call's body encoding.
 */
package com.alipay.mobilegw.adapterservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The body encoding of a method's gateway call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataType {
    Type value();

    /** Body encodings. */
    enum Type {
        JSON, PROTOBUF
    }
}
