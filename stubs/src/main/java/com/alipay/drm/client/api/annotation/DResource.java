/*
 * Stand-in for the DRM client's resource annotation.
 */
package com.alipay.drm.client.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a dynamic-config resource with the given id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DResource {
    String id();
}
