/*
 * Stand-in for the DRM client's push policies.
 */
package com.alipay.drm.client.policy.constants;

/**
 * How a pushed value is applied.
 */
public enum DrmPolicyEnum {
    DEFAULT, ROUTE_CLIENT
}
