/*
 * Stand-in for the gateway registration client (it can't be had). It plays the gateway too: the
 * publishers registered by every client of the process are held in memory, where the example or
 * test that plays the gateway reads them with getPublishers.
 */
package com.sofagw.provider;

import com.sofagw.api.GatewayClient;
import com.sofagw.api.GatewayClientConfig;
import com.sofagw.api.Publisher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in gateway client: registered publishers are kept until unregistered.
 */
public class DefaultGatewayClient implements GatewayClient {

    private static final List<Publisher> PUBLISHERS = new CopyOnWriteArrayList<Publisher>();

    private final GatewayClientConfig    config;

    public DefaultGatewayClient(GatewayClientConfig config) {
        this.config = config;
    }

    @Override
    public void register(Publisher publisher) {
        PUBLISHERS.add(publisher);
    }

    /** Removes the publishers of the same service name and host. */
    @Override
    public void unRegister(Publisher publisher) {
        for (Publisher registered : PUBLISHERS) {
            if (equals(registered.getServiceName(), publisher.getServiceName())
                && equals(registered.getHost(), publisher.getHost())) {
                PUBLISHERS.remove(registered);
            }
        }
    }

    /** Not in the real client: the gateway's side, the publishers registered now. */
    public static List<Publisher> getPublishers() {
        return new ArrayList<Publisher>(PUBLISHERS);
    }

    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
