/*
 * Stand-in for the registry client's subscriber registration (it can't be had): an in-JVM publish/subscribe written from this project's callers.
 */
package com.alipay.sofa.registry.client.api.registration;

import com.alipay.sofa.registry.client.api.SubscriberDataObserver;

/**
 * What a subscriber listens to, and its observer.
 */
public class SubscriberRegistration extends BaseRegistration {

    private final SubscriberDataObserver dataObserver;

    public SubscriberRegistration(String dataId, SubscriberDataObserver dataObserver) {
        super(dataId);
        this.dataObserver = dataObserver;
    }

    public SubscriberDataObserver getDataObserver() {
        return dataObserver;
    }
}
