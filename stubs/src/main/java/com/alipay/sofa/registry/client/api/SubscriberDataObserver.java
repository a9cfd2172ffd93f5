/*
 * Stand-in for the registry client's subscriber observer (it can't be had): an in-JVM publish/subscribe written from this project's callers.
 */
package com.alipay.sofa.registry.client.api;

import com.alipay.sofa.registry.client.api.model.UserData;

/**
 * Told the data of a subscribed data id.
 */
public interface SubscriberDataObserver {

    void handleData(String dataId, UserData userData);
}
