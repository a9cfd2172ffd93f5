/*
 * Static pass-through that returns the registry client RegistryClientFactory supplies for an
 * application name.
 */
package com.alipay.sofa.rpc.registry.dsr;

import com.alipay.sofa.registry.client.api.RegistryClient;
import com.alipay.sofa.registry.client.factory.RegistryClientFactory;

public class ConfregClient {
    public static RegistryClient getRegistryClient(String appName) {
        return RegistryClientFactory.getRegistryClient(appName);
    }
}
