/*
 * Resolves the Consul tag name and service ids for a service. Values set as config parameters take
 * priority, and defaults are otherwise built through RegistryUtils and ConsulUtils.
 */
package com.alipay.sofa.rpc.registry.consul;

import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.registry.utils.RegistryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnterpriseConsulUtils {
    public static String getUniqueName(AbstractInterfaceConfig config, String protocol) {
        String consulServiceTagName = config
                .getParameter(EnterpriseConsulConstants.CONSUL_SERVICE_TAG_NAME_KEY);
        if (consulServiceTagName != null) {
            // Setting the tag parameter to the sentinel yields null in place of a built name; any
            // other set value is returned as given.
            if (EnterpriseConsulConstants.CONSUL_SERVICE_TAG_NULL_KEY.equals(consulServiceTagName)) {
                return null;
            }
            return consulServiceTagName;
        } else {
            return RegistryUtils.buildUniqueName(config, protocol);
        }
    }

    /**
     * Returns one id per server config, in server order. With no servers it returns
     * Collections.emptyList(), which is immutable, so callers must not add to it.
     */
    public static List<String> getServiceIds(ProviderConfig<?> config) {
        List<ServerConfig> servers = config.getServer();
        if (CommonUtils.isEmpty(servers)) {
            return Collections.emptyList();
        }
        final List<String> serviceIds = new ArrayList<String>();
        for (ServerConfig server : servers) {
            serviceIds.add(getServiceId(config, server));
        }

        return serviceIds;
    }

    public static String getServiceId(ProviderConfig config, ServerConfig server) {
        String consulServiceId = config.getParameter(
                EnterpriseConsulConstants.CONSUL_SERVICE_ID_KEY);
        // A configured id overrides the built one for every server, so a provider with two servers
        // gets the same id twice from getServiceIds.
        if (consulServiceId != null) {
            return consulServiceId;
        } else {
            return ConsulUtils.buildServiceId(config, server);
        }
    }
}
