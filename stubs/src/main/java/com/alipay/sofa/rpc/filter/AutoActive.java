/*
 * Stand-in for the RPC framework's auto-activation annotation (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an extension that the host loads by itself on the provider side, the consumer side or both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoActive {

    boolean providerSide() default false;

    boolean consumerSide() default false;
}
