/*
 * Publishes and subscribes transmit data through the registry client that ConfregClient returns
 * for the origin app name. The transmit app name serves as the data id, and both registrations use
 * the "SOFA" group. register publishes this host's local address. subscribe attaches an observer
 * that flattens every zone's list, copies it and hands it to the callback. It then blocks the
 * caller for up to 3000 ms, waiting for the first push. init and destroy do nothing.
 */
package com.alipay.sofa.rpc.transmit.registry.impl;

import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.client.api.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;
import com.alipay.sofa.rpc.common.SystemInfo;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.registry.dsr.ConfregClient;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistry;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistryCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Extension("dsr")
public class DsrIpTransmitRegistry implements TransmitRegistry {

    /**
     * 初始化
     * 
     * @param registryConfig
     */
    @Override
    public void init(RegistryConfig registryConfig) {

    }

    /**
     * 发布传输订阅
     * 
     * @param originAppName 原始IP应用名用于获取registryClient
     * @param transmitAppName 传输IP应用名
     */
    @Override
    public void register(String originAppName, String transmitAppName) {
        // The data id is the transmit app name; the origin name only selects which registry client
        // is used.
        PublisherRegistration publisherRegistration = new PublisherRegistration(transmitAppName);
        publisherRegistration.setGroup("SOFA");
        // Publishes a single value: the local host reported by SystemInfo.
        ConfregClient.getRegistryClient(originAppName)
            .register(publisherRegistration, new String[] { SystemInfo.getLocalHost() });
    }

    /**
     * 销毁
     */
    @Override
    public void destroy() {

    }

    /**
     * 订阅传输订阅
     *
     * @param originAppName 原始IP应用名用于获取registryClient
     * @param transmitAppName 传输IP应用名
     * @param callback 传输IP回调
     */
    @Override
    public void subscribe(String originAppName, final String transmitAppName,
                          final TransmitRegistryCallback callback) {
        // A count of one lets the first data push release the waiting subscribe call; later pushes
        // count down an exhausted latch, which has no effect.
        final CountDownLatch latch = new CountDownLatch(1);
        SubscriberRegistration subscriberRegistration = new SubscriberRegistration(transmitAppName,
            new SubscriberDataObserver() {
                @Override
                public void handleData(String dataId, UserData userData) {
                    // The callback gets transmitAppName as its id, not the dataId passed in by the
                    // registry.
                    callback.handleData(transmitAppName, formatUrls(flatUserData(userData)));
                    latch.countDown();
                }
            });
        subscriberRegistration.setGroup("SOFA");
        ConfregClient.getRegistryClient(originAppName).register(subscriberRegistration);
        try {
            // If nothing arrives within 3000 ms, await returns false and subscribe returns
            // normally; the callback can still fire later.
            latch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The exception is swallowed, so the interrupt flag is restored for callers to see.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies into a fresh list; null input yields an empty list.
     */
    private List<String> formatUrls(List<String> datas) {
        List<String> urls = new ArrayList<String>();
        if (datas != null) {
            for (String data : datas) {
                urls.add(data);
            }
        }

        return urls;
    }

    /**
     * Concatenates the zone lists in map iteration order, keeping duplicates: zones a=[x] and
     * b=[y,z] give x, y, z in some zone order. The zone map and its lists must be non-null.
     */
    private List<String> flatUserData(UserData userData) {
        List<String> result = new ArrayList<String>();
        Map<String, List<String>> zoneData = userData.getZoneData();
        for (Map.Entry<String, List<String>> entry : zoneData.entrySet()) {
            result.addAll(entry.getValue());
        }

        return result;
    }

}
