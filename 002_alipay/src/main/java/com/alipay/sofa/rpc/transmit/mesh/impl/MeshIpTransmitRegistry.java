/*
 * Registers the inherited DsrIpTransmitRegistry behaviour, unchanged, under the "mesh" extension
 * name.
 */
package com.alipay.sofa.rpc.transmit.mesh.impl;

import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.transmit.registry.impl.DsrIpTransmitRegistry;

@Extension("mesh")
public class MeshIpTransmitRegistry extends DsrIpTransmitRegistry {

}
