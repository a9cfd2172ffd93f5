/*
 * Receives transmit data keyed by a data id. DsrIpTransmitRegistry calls only handleData, passing
 * the whole flattened list.
 */
package com.alipay.sofa.rpc.transmit.registry;

import java.util.List;

public interface TransmitRegistryCallback {

    public void handleData(String transmitDataId, List<String> data);

    public void addData(String transmitDataId, String data);

    public void deleteData(String transmitDataId, String data);

    public void setData(String transmitDataId, List<String> data);
}
