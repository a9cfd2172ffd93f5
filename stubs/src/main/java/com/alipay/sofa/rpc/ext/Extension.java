/*
 * Stand-in for the RPC framework's extension annotation (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.ext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an extension class: its alias, order, whether it overrides one of the same alias, and its code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {

    String value();

    int order() default 0;

    boolean override() default false;

    byte code() default -1;
}
