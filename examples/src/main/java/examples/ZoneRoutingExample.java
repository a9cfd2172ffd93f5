package examples;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alipay.routeclient.IdcZoneInfo;
import com.alipay.zoneclient.util.ZoneClientUtil;
import com.alipay.zoneclient.zoneapi.ZoneBatchAspect;
import com.alipay.zoneclient.zoneapi.ZoneBatchHandler;
import com.alipay.zoneclient.zoneapi.ZoneBatchResult;
import com.alipay.zoneclient.zoneapi.ZoneBatchThreadLocal;
import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;

import stubs.servers.ZoneRuleServer;

/**
 * 001 example: the zone client takes its rule from the rule-server stand-in, then routes uids,
 * lists the zones by city, rewrites a VIP URL and fans a batch call out per zone.
 */
public class ZoneRoutingExample {

    /** A service whose batch call is split by the zones of its uids. */
    public interface Balances {
        /**
         * The handler is given by binary class name, so the nested class is written with $ rather
         * than a dot.
         */
        @ZoneRoute(zoneBatchHandler = "examples.ZoneRoutingExample$ByUidZone")
        String query(String uids);
    }

    /** Splits the comma-separated uids by the zone each routes to; joins the zone results. */
    public static class ByUidZone implements ZoneBatchHandler {
        public Map<String, Object[]> generateZoneArgs(Method method, Object[] args) {
            Map<String, Object[]> zoneArgs = new TreeMap<String, Object[]>();
            // For "12,62,30,75" the rule's ranges send 12 and 30 to RZ00A and 62 and 75 to RZ01A,
            // giving {RZ00A: ["12,30"], RZ01A: ["62,75"]}. Each value is a single argument holding
            // that zone's uids joined by commas, and the TreeMap keeps the zones in name order.
            for (String uid : ((String) args[0]).split(",")) {
                String zone = ZoneClientUtil.route(uid).getZoneName();
                Object[] zoneUids = zoneArgs.get(zone);
                zoneArgs.put(zone, new Object[] { zoneUids == null ? uid : zoneUids[0] + "," + uid });
            }
            return zoneArgs;
        }

        public void merge(Method method, ZoneBatchResult result, Object newRet) {
            // The first zone result is kept as it is, and later ones are appended after "; ".
            result.setResultValue((result.getResultValue() == null ? "" : result.getResultValue() + "; ") + newRet);
        }
    }

    /**
     * uid%100 selects the group: 0~49 is RG1 with RZ00A, and 50~99 is RG2, whose route weights
     * favour RZ01A and whose mark weights favour RZ00B. GZG1 with GZ00A covers -1~-1 and is every
     * group's defaultGzone. Single quotes are turned into double quotes to make the string JSON.
     */
    static final String RULE = ("[{'version':'1','ruleName':'UID','rule':'uid%100','enable':true,'drRule':[],"
        + "'domain':{'RZ00A':'rz00a.example.com','RZ00B':'rz00b.example.com','RZ01A':'rz01a.example.com','GZ00A':'gz00a.example.com'},"
        + "'ldc':[{'name':'HZ','idcs':[{'name':'IDC1','zones':[{'name':'RZ00A','type':'RZ','status':'RUNNING'},"
        + "{'name':'RZ00B','type':'RZ','status':'RUNNING'},{'name':'GZ00A','type':'GZ','status':'RUNNING'}]}]},"
        + "{'name':'SH','idcs':[{'name':'IDC2','zones':[{'name':'RZ01A','type':'RZ','status':'RUNNING'}]}]}],"
        + "'flowRuleGroupes':["
        + "{'groupName':'RG1','groupType':'RZG','uidStringMultiRange':'0~49','markUidStringMultiRange':'0~49','defaultGzone':'GZG1',"
        + "'zones':[{'zoneName':'RZ00A','zoneType':'RZ','routeWeigth':100,'markRouteWeigth':100,'idcName':'IDC1'}]},"
        + "{'groupName':'RG2','groupType':'RZG','uidStringMultiRange':'50~99','markUidStringMultiRange':'50~99','defaultGzone':'GZG1',"
        + "'zones':[{'zoneName':'RZ00B','zoneType':'RZ','routeWeigth':0,'markRouteWeigth':100,'idcName':'IDC1'},"
        + "{'zoneName':'RZ01A','zoneType':'RZ','routeWeigth':100,'markRouteWeigth':0,'idcName':'IDC2'}]},"
        + "{'groupName':'GZG1','groupType':'GZG','uidStringMultiRange':'-1~-1','defaultGzone':'GZG1',"
        + "'zones':[{'zoneName':'GZ00A','zoneType':'GZ','routeWeigth':100,'idcName':'IDC1'}]}]}]").replace('\'', '"');

    public static void main(String[] args) throws Exception {
        // Kept if already set, so a caller's local zone wins over the default RZ00A.
        if (System.getProperty("com.alipay.ldc.zone") == null) {
            System.setProperty("com.alipay.ldc.zone", "RZ00A");
        }
        ZoneRuleServer server = new ZoneRuleServer(0).putZoneInfo("RZ00A", RULE);
        try {
            new ZoneClientUtil().init("exampleApp", server.getUrl());
            // Besides 12 and 62, which fall in the two RZ ranges, the list routes the mark form of
            // 62 and -1, which only GZG1's -1~-1 range covers.
            for (String uid : new String[] { "12", "62", ZoneClientUtil.convertToMarkUid("62"), "-1" }) {
                System.out.println("uid " + uid + " -> " + ZoneClientUtil.route(uid).getZoneName());
            }
            for (Map.Entry<String, List<IdcZoneInfo>> city : ZoneClientUtil.getCityAllZones("RZ").entrySet()) {
                StringBuilder zones = new StringBuilder();
                for (IdcZoneInfo zone : city.getValue()) {
                    zones.append(' ').append(zone.getName());
                }
                System.out.println("city " + city.getKey() + ":" + zones);
            }
            System.out.println("VIP url of uid 62: "
                               + ZoneClientUtil.getVipUrl("", "http://app-pool:8080/p", "62", false, false));
            // The lambda is the plain service: it reports the zone it finds in
            // ZoneBatchThreadLocal together with the uids it was given.
            Balances balances = ZoneBatchAspect.creatProxy((Balances) uids -> "zone "
                + ZoneBatchThreadLocal.getZone() + " served uids " + uids);
            System.out.println("batch: " + balances.query("12,62,30,75"));
        } finally {
            server.stop();
        }
    }
}
