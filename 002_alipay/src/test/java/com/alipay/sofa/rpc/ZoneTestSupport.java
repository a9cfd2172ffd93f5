/*
 * Loads the zone rule into the zone client once, in a static block that runs the first time the
 * class is used. It then gives tests helpers to switch zone mode, push LDC DRM settings, build
 * grouped provider addresses, and create consumers and requests for APP. The route strategy is
 * registered for APP, so lookups in tests use that app name. The holder's zone fields are static,
 * so zoneMode changes them for every later test in the JVM until it is called again.
 */
package com.alipay.sofa.rpc;

import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.AddressHolder;
import com.alipay.sofa.rpc.client.Cluster;
import com.alipay.sofa.rpc.client.MultipleGroupAddressHolder;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.config.ApplicationConfig;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ldc.LdcProviderDrmHolder;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts 001's zone client from a rule in memory (local zone RZ00A in idc1/HZ; uids 0~49 go to
 * RZ00A, 50~99 to RZ01A in idc2/SH, others to GZ00A in idc1) and builds consumers whose providers sit in groups.
 */
public final class ZoneTestSupport {

    public static final String APP  = "ldcApp";

    /**
     * Written with single quotes and turned into JSON by replacing each ' with a double quote. The
     * three flow groups come from group(), and each of them names GZG1 as its default GZ group.
     */
    public static final String RULE = ("[{'version':'1','ruleName':'UID','rule':'uid%100','enable':true,"
        + "'ldc':[{'name':'HZ','idcs':[{'name':'idc1','zones':[{'name':'RZ00A','type':'RZ','status':'RUNNING'},"
        + "{'name':'GZ00A','type':'GZ','status':'RUNNING'}]}]},"
        + "{'name':'SH','idcs':[{'name':'idc2','zones':[{'name':'RZ01A','type':'RZ','status':'RUNNING'}]}]}],"
        + "'flowRuleGroupes':[" + group("RG1", "RZG", "0~49", "RZ00A", "idc1") + ","
        + group("RG2", "RZG", "50~99", "RZ01A", "idc2") + "," + group("GZG1", "GZG", "-1~-1", "GZ00A", "idc1")
        + "],'drRule':[]}]").replace('\'', '"');

    static {
        // The local zone is set before the strategy is created.
        System.setProperty("com.alipay.ldc.zone", "RZ00A");
        // Points at port 1 on the loopback address, where no zone manager server is expected.
        System.setProperty("zonemng_zone_url", "http://127.0.0.1:1");
        RouteStrategyConfig config = new RouteStrategyConfig();
        config.setAppName(APP);
        config.setVipList(RULE);
        // Registers the route strategy for APP from RULE, passed as the VIP list.
        DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(config);
    }

    private ZoneTestSupport() {
    }

    private static String group(String name, String type, String uids, String zone, String idc) {
        // zoneType is the first two letters of the group type, so RZG gives RZ and GZG gives GZ.
        // The same uid range fills both the plain and the mark range fields, and the group's
        // single zone gets both weights at 100.
        return "{'groupName':'" + name + "','groupType':'" + type + "','uidStringMultiRange':'" + uids
               + "','markUidStringMultiRange':'" + uids + "','defaultGzone':'GZG1','zones':[{'zoneName':'" + zone
               + "','zoneType':'" + type.substring(0, 2) + "','routeWeigth':100,'markRouteWeigth':100,'idcName':'" + idc + "'}]}";
    }

    /** Zone mode on or off, with this JVM in zone RZ00A, region HZ. */
    public static void zoneMode(boolean on) {
        // Writes the holder's static state directly; nothing here restores earlier values.
        EnterpriseZoneClientHolder.setZoneMode(on);
        EnterpriseZoneClientHolder.self_zone = "RZ00A";
        EnterpriseZoneClientHolder.self_region = "HZ";
    }

    /** Pushes the DRM "routeConfig" and "publishConfig" of the LDC providers. */
    public static void pushLdcConfig(String routeConfig, String publishConfig) {
        LdcProviderDrmHolder.getInstance().getResourceObject().setRouteConfig(routeConfig);
        LdcProviderDrmHolder.getInstance().getResourceObject().setPublishConfig(publishConfig);
    }

    /** "group=url,url;group=url" as provider groups. */
    public static AddressHolder addresses(String groups) {
        AddressHolder holder = new MultipleGroupAddressHolder();
        for (String group : groups.split(";")) {
            String[] nameAndUrls = group.split("=", 2);
            List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
            for (String url : nameAndUrls[1].split(",")) {
                providers.add(ProviderHelper.toProviderInfo(url));
            }
            holder.getProviderGroups().add(new ProviderGroup(nameAndUrls[0], providers));
        }
        return holder;
    }

    public static ConsumerBootstrap<Object> consumer(String interfaceId, AddressHolder holder) {
        ConsumerConfig<Object> config = new ConsumerConfig<Object>().setInterfaceId(interfaceId)
            .setApplication(new ApplicationConfig().setAppName(APP));
        // The cluster is built over the given holder, and the next line points the config back at
        // this bootstrap so code that starts from the config can reach it.
        ConsumerBootstrap<Object> bootstrap = new ConsumerBootstrap<Object>(config, new Cluster(holder));
        config.setConsumerBootstrap(bootstrap);
        return bootstrap;
    }

    public static SofaRequest request(String method, Object... args) {
        // Only the method name and arguments are set; the interface and every other field stay
        // unset.
        SofaRequest request = new SofaRequest();
        request.setMethodName(method);
        request.setMethodArgs(args);
        return request;
    }
}
