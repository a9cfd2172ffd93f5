/*
 * Stand-in for the registry client's client (it can't be had): an in-JVM publish/subscribe written from this project's callers.
 */
package com.alipay.sofa.registry.client.api;

import com.alipay.sofa.registry.client.api.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;

/**
 * Publishes data under a data id and group, and subscribes to it.
 */
public interface RegistryClient {

    /** Publishes the data; subscribers of the data id and group are told at once. */
    void register(PublisherRegistration registration, String... data);

    /** Subscribes; the observer is told the current data at once and on each change. */
    void register(SubscriberRegistration registration);
}
