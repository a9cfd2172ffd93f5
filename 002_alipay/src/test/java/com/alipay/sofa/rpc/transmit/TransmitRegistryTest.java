/*
 * Runs the same check against the dsr and mesh transmit registries. Addresses are published from
 * two zones, one through a separate registry client and one through the registry under test, and
 * both must reach a subscriber; nothing may land in the default group. The zone system property is
 * changed between the two publications and restored afterwards. Both callbacks are read straight
 * after their registration calls, so they must fire before those calls return.
 */
package com.alipay.sofa.rpc.transmit;

import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;
import com.alipay.sofa.registry.client.factory.RegistryClientFactory;
import com.alipay.sofa.rpc.common.SystemInfo;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistry;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistryCallback;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The "dsr" and "mesh" transmit registries publish this host under the transmit app and hand
 * subscribers the addresses of all zones.
 */
public class TransmitRegistryTest {

    @Test
    public void registerPublishesTheLocalIpAndSubscribeGetsAllZones() {
        for (String alias : new String[] { "dsr", "mesh" }) {
            TransmitRegistry registry = ExtensionLoader.getExtension(TransmitRegistry.class, alias);
            String transmitApp = "transmit-" + alias;
            // Saved so the finally block can put the JVM-wide property back; otherwise later tests
            // would run under RZ00A.
            String zone = System.getProperty("com.alipay.ldc.zone");
            try {
                System.setProperty("com.alipay.ldc.zone", "RZ01A");
                RegistryClientFactory.getRegistryClient("other").register(
                    new com.alipay.sofa.registry.client.api.registration.PublisherRegistration(transmitApp) {
                        {
                            setGroup("SOFA");
                        }
                    }, "10.9.9.9");
                System.setProperty("com.alipay.ldc.zone", "RZ00A");
                registry.register("origin", transmitApp);
            } finally {
                if (zone == null) {
                    // setProperty rejects a null value, so a property that was absent at the start
                    // has to be cleared instead.
                    System.clearProperty("com.alipay.ldc.zone");
                } else {
                    System.setProperty("com.alipay.ldc.zone", zone);
                }
            }

            final List<String> handed = new ArrayList<String>();
            registry.subscribe("consumer", transmitApp, new Callback() {
                @Override
                public void handleData(String transmitDataId, List<String> data) {
                    handed.add(transmitDataId);
                    handed.addAll(data);
                }
            });
            Collections.sort(handed.subList(1, handed.size()));
            List<String> expected = new ArrayList<String>();
            Collections.addAll(expected, "10.9.9.9", SystemInfo.getLocalHost());
            Collections.sort(expected);
            expected.add(0, transmitApp);
            assertEquals(alias, expected, handed);

            // published in group SOFA only
            final List<UserData> defaultGroup = new ArrayList<UserData>();
            RegistryClientFactory.getRegistryClient("consumer").register(new SubscriberRegistration(transmitApp,
                new SubscriberDataObserver() {
                    @Override
                    public void handleData(String dataId, UserData userData) {
                        defaultGroup.add(userData);
                    }
                }));
            // get(0) throws if the observer was not called during register; empty zone data means
            // the default group holds nothing under transmitApp.
            assertEquals(alias, Collections.emptyMap(), defaultGroup.get(0).getZoneData());
        }
    }

    /**
     * No-op defaults for the other callback methods, so anonymous subclasses implement only
     * handleData; data delivered through these methods would go unrecorded and fail the assertion.
     */
    private abstract static class Callback implements TransmitRegistryCallback {
        @Override
        public void addData(String transmitDataId, String data) {
        }

        @Override
        public void deleteData(String transmitDataId, String data) {
        }

        @Override
        public void setData(String transmitDataId, List<String> data) {
        }
    }
}
