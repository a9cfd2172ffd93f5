/*
 * Builds the shared test rule as JSON written with single quotes, then turns every single quote
 * into a double quote, so no value may itself contain a quote. Helper z writes an ldc zone, g
 * opens a flow group, and zone writes one zone of a group. Each group opened by g is closed by its
 * caller with "]}". Every group uses the same range for normal and marked (load-test) uids, and
 * every group names GZG1 as its default G group.
 */
package com.alipay.zoneclient;

/**
 * Zone rules for the tests (local zone RZ00A): uids 0~49 in RG1 (RZ00A), 50~99 in RG2 (RZ00B for
 * load test, RZ01A otherwise), elastic uids 60~69 in EG1 (RZ01B), default G and C zones GZ00A, CZ00A.
 */
public class ZoneRules {

    /**
     * The drRule entries make RG1 and RG2 each other's rdr group and give EG1 RG2 as its rdr
     * group; the failover and drFlag tests depend on these pairs.
     */
    public static final String RULE = ("[{'version':'1','ruleName':'UID','rule':'uid%100','enable':true,"
        + "'domain':{'RZ00A':'rz00a.example.com','RZ00B':'rz00b.example.com','RZ01A':'rz01a.example.com',"
        + "'RZ01B':'rz01b.example.com','GZ00A':'gz00a.example.com','CZ00A':'cz00a.example.com'},"
        + "'ldc':[{'name':'HZ','idcs':[{'name':'idc1','zones':[" + z("RZ00A", "RZ") + "," + z("RZ00B", "RZ") + ","
        + z("GZ00A", "GZ") + "," + z("CZ00A", "CZ") + "]}]},"
        + "{'name':'SH','idcs':[{'name':'idc2','zones':[" + z("RZ01A", "RZ") + "," + z("RZ01B", "RZ") + "]}]}],"
        + "'flowRuleGroupes':["
        + g("RG1", "RZG", "0~49", "") + zone("RZ00A", "RZ", 100, 100, "idc1") + "]},"
        + g("RG2", "RZG", "50~99", "") + zone("RZ00B", "RZ", 0, 100, "idc1") + "," + zone("RZ01A", "RZ", 100, 0, "idc2") + "]},"
        + g("EG1", "RZG", "-1~-1", ",'isElastic':true,'elasticUidStringMultiRange':'60~69','elasticMarkUidStringMultiRange':'60~69'")
        + zone("RZ01B", "RZ", 100, 100, "idc2") + "]},"
        + g("GZG1", "GZG", "-1~-1", "") + zone("GZ00A", "GZ", 100, 100, "idc1") + "]},"
        + g("CZG1", "CZG", "-2~-2", "") + zone("CZ00A", "CZ", 100, 100, "idc1") + "]}],"
        + "'drRule':[{'name':'RG1','type':'group','ldr':'RG1','rdr':'RG2','uidRange':'0~49','idcName':'idc1'},"
        + "{'name':'RG2','type':'group','ldr':'RG2','rdr':'RG1','uidRange':'50~99','idcName':'idc2'},"
        + "{'name':'EG1','type':'group','ldr':'EG1','rdr':'RG2','idcName':'idc2'}],"
        + "'elasticInfo':{'elasticValueMap':{'ONLINE':{'status':'ELASTIC','elasticValues':['e1']},'PRESS':{'status':'NORMAL'}}},"
        + "'disasterInfo':{'disasterItemMap':{'ONLINE':{'disasterValueMap':{'NORMAL':{'uidDisasterStatusMap':{'12':'REMOTE'}},"
        + "'ELASTIC':{'uidDisasterStatusMap':{'61':'LOCAL'}}}}}}}]").replace('\'', '"');

    private static String z(String name, String type) {
        // Every ldc zone gets status RUNNING.
        return "{'name':'" + name + "','type':'" + type + "','status':'RUNNING'}";
    }

    private static String g(String name, String type, String uids, String more) {
        // more is spliced in before the zones key and must start with a comma; the returned text
        // ends inside an open zones array.
        return "{'groupName':'" + name + "','groupType':'" + type + "','uidStringMultiRange':'" + uids
               + "','markUidStringMultiRange':'" + uids + "','defaultGzone':'GZG1'" + more + ",'zones':[";
    }

    private static String zone(String name, String type, int weight, int markWeight, String idc) {
        // weight is the normal route weight and markWeight the load-test weight; the keys keep the
        // rule's spelling "routeWeigth".
        return "{'zoneName':'" + name + "','zoneType':'" + type + "','routeWeigth':" + weight
               + ",'markRouteWeigth':" + markWeight + ",'idcName':'" + idc + "'}";
    }
}
