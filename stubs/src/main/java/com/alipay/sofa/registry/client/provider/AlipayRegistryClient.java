/*
 * Stand-in for the registry client's provider class; callers use it as a logger name and for its
 * class loader, which finds registry_endpoint.conf on the class path.
 */
package com.alipay.sofa.registry.client.provider;

/**
 * Stand-in: the registry client's provider class.
 */
public class AlipayRegistryClient {
}
