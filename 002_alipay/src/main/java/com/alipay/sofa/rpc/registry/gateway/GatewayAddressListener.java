/*
 * Reacts to server-list changes from the VIP client. It filters the servers to the configured data
 * center, turns each into a bolt Url and hands the list to
 * GatewayAddressManager.changeNewAddresses. GatewayAddressManager also calls the same two helpers
 * for its initial fetch, so both paths pick addresses the same way.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.remoting.Url;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.telnonor.antvip.client.AntVipListener;
import com.telnonor.antvip.client.RealServer;

import java.util.ArrayList;
import java.util.List;

public class GatewayAddressListener implements AntVipListener {
    private GatewayAddressManager gatewayAddressManager;
    private String                dataCenter;

    public GatewayAddressListener(GatewayAddressManager gatewayAddressManager, String dataCenter) {
        this.gatewayAddressManager = gatewayAddressManager;
        this.dataCenter = dataCenter;
    }

    @Override
    public void onChanged(List<RealServer> realServers) {
        List<RealServer> realServerList = filterServersByDataCenter(realServers, dataCenter);
        List<Url> result = convertRealServerToUrl(realServerList);
        gatewayAddressManager.changeNewAddresses(result);
    }

    public List<RealServer> filterServersByDataCenter(List<RealServer> realServers, String dataCenter) {
        // With no data center set or nothing to filter, the input list is returned as is.
        if (StringUtils.isBlank(dataCenter) || CommonUtils.isEmpty(realServers)) {
            return realServers;
        }

        List<RealServer> filterRealServers = new ArrayList<RealServer>();
        for (RealServer realServer : realServers) {
            if (dataCenter.equalsIgnoreCase(realServer.getDataCenter())) {
                filterRealServers.add(realServer);
            }
        }
        // No match falls back to every server. With data center "A", servers in "a" and "B" give
        // only the "a" one, but servers in "B" and "C" give both.
        if (filterRealServers.isEmpty()) {
            return realServers;
        } else {
            return filterRealServers;
        }
    }

    public List<Url> convertRealServerToUrl(List<RealServer> realServerList) {
        List<Url> result = new ArrayList<Url>();
        if (CommonUtils.isEmpty(realServerList)) {
            return result;
        }
        for (RealServer realServer : realServerList) {
            // The health check port is used as the connection port, and each Url asks for a single
            // connection; an empty input gives a new empty list.
            Url url = new Url(realServer.getIp(), realServer.getHealthCheckPort());
            // bolt RPC protocol code
            url.setProtocol((byte) 1);
            url.setConnNum(1);
            result.add(url);
        }
        return result;
    }
}
