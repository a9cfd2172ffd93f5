/*
 * Stand-in for the RPC framework's extensible-interface annotation (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.ext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface or base class whose implementations are loaded as extensions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extensible {

    boolean singleton() default true;
}
