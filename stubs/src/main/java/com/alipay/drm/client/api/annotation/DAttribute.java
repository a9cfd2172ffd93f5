/*
 * Stand-in for the DRM client's attribute annotation.
 */
package com.alipay.drm.client.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.alipay.drm.client.policy.constants.DrmPolicyEnum;

/**
 * Marks a field whose value the config server pushes through its setter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DAttribute {
    String globalScope() default "";

    DrmPolicyEnum policy() default DrmPolicyEnum.DEFAULT;
}
