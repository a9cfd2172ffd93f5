/*
 * Stand-in for the registry client's client factory (it can't be had): an in-JVM publish/subscribe written from this project's callers.
 */
package com.alipay.sofa.registry.client.factory;

import com.alipay.sofa.registry.client.api.RegistryClient;
import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.client.api.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One client per app; all clients of this JVM share one in-memory store, where data is kept per
 * group and data id under the zone named by "com.alipay.ldc.zone" (DEFAULT_ZONE when unset) at the
 * time it is published; subscribers get the data of all zones.
 */
public class RegistryClientFactory {

    private static final Map<String, RegistryClient>               CLIENTS     = new ConcurrentHashMap<String, RegistryClient>();

    private static final Map<String, Map<String, List<String>>>    DATA        = new ConcurrentHashMap<String, Map<String, List<String>>>();

    private static final Map<String, List<SubscriberRegistration>> SUBSCRIBERS = new ConcurrentHashMap<String, List<SubscriberRegistration>>();

    public static RegistryClient getRegistryClient(String appName) {
        RegistryClient client = CLIENTS.get(appName);
        if (client == null) {
            CLIENTS.putIfAbsent(appName, new InMemoryRegistryClient());
            client = CLIENTS.get(appName);
        }
        return client;
    }

    private static String key(String group, String dataId) {
        return group + "#" + dataId;
    }

    /** Tells the subscriber the data of every zone. */
    private static void notify(SubscriberRegistration registration, Map<String, List<String>> data) {
        Map<String, List<String>> zoneData = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : data.entrySet()) {
            zoneData.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<String>(entry.getValue())));
        }
        SubscriberDataObserver observer = registration.getDataObserver();
        observer.handleData(registration.getDataId(), new UserData(Collections.unmodifiableMap(zoneData)));
    }

    private static class InMemoryRegistryClient implements RegistryClient {

        @Override
        public void register(PublisherRegistration registration, String... data) {
            String key = key(registration.getGroup(), registration.getDataId());
            String zone = System.getProperty("com.alipay.ldc.zone", "DEFAULT_ZONE");
            Map<String, List<String>> zones;
            synchronized (DATA) {
                zones = DATA.get(key);
                if (zones == null) {
                    zones = new ConcurrentHashMap<String, List<String>>();
                    DATA.put(key, zones);
                }
                List<String> list = zones.get(zone);
                if (list == null) {
                    list = new CopyOnWriteArrayList<String>();
                    zones.put(zone, list);
                }
                // Values are only appended, so the same value published twice is kept twice and
                // nothing is ever removed; the real registry keeps each publisher's own data and
                // drops it when that publisher unregisters.
                Collections.addAll(list, data);
            }
            List<SubscriberRegistration> subscribers = SUBSCRIBERS.get(key);
            if (subscribers != null) {
                for (SubscriberRegistration subscriber : subscribers) {
                    // Observers are called right here on the publishing thread; the real client
                    // notifies them from its own worker threads.
                    RegistryClientFactory.notify(subscriber, zones);
                }
            }
        }

        @Override
        public void register(SubscriberRegistration registration) {
            String key = key(registration.getGroup(), registration.getDataId());
            List<SubscriberRegistration> subscribers;
            synchronized (SUBSCRIBERS) {
                subscribers = SUBSCRIBERS.get(key);
                if (subscribers == null) {
                    subscribers = new CopyOnWriteArrayList<SubscriberRegistration>();
                    SUBSCRIBERS.put(key, subscribers);
                }
            }
            subscribers.add(registration);
            Map<String, List<String>> data = DATA.get(key);
            RegistryClientFactory.notify(registration, data == null ? Collections.<String, List<String>> emptyMap() : data);
        }
    }
}
