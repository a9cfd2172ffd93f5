/*
 * Stand-in for the registry client's publisher registration (it can't be had): an in-JVM publish/subscribe written from this project's callers.
 */
package com.alipay.sofa.registry.client.api.registration;

/**
 * What a publisher publishes under.
 */
public class PublisherRegistration extends BaseRegistration {

    public PublisherRegistration(String dataId) {
        super(dataId);
    }
}
