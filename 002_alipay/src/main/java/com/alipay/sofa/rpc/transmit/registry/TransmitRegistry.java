/*
 * Pluggable registry contract that publishes and subscribes transmit data. Each call takes an
 * origin app name and a transmit app name, and init and destroy bracket the registry's use.
 */
package com.alipay.sofa.rpc.transmit.registry;

import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.ext.Extensible;

@Extensible
public interface TransmitRegistry {

    public void init(RegistryConfig registryConfig);

    public void register(String originAppName, String transmitAppName);

    public void subscribe(String originAppName, String transmitAppName, TransmitRegistryCallback callback);

    public void destroy();
}
