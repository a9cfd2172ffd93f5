/*
 * A trie of service keys built by RuleInfoParser, where leaves hold a RuleStatusEnum, a
 * default-eid flag and the RouteInfo of the rule that made them. contains follows a key path to a
 * leaf. It then picks the PRESS or ONLINE entry from that route's details, according to the leaf
 * status and whether the traffic is marked, and returns it as a String-to-DrStatusEnum map.
 */
package com.alipay.zoneclient.internal.parser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 规则信息
 */
public class RuleInfoTree {

    /**
     * "*" matches any key at its level; ONLINE and PRESS are the keys looked up in RouteInfo
     * details.
     */
    private static final String                  ALL = "*";
    private static final String                  ONLINE="ONLINE";
    private static final String                  PRESS="PRESS";

    private Map<String, RuleInfoTree>            ruleInfoMap;

    private RuleStatusEnum                       status;

    private boolean                              isUseDefaultEid = false;

    private RouteInfo                            routeInfo;

    public RuleInfoTree() {

        this.ruleInfoMap = new HashMap<String, RuleInfoTree>();
    }

    /**
     * Leaf constructor: ruleInfoMap stays null, which isEmpty reports as empty, so the node counts
     * as a leaf.
     */
    public RuleInfoTree(RuleStatusEnum status, boolean isUseDefaultEid, RouteInfo routeInfo) {
        this.status = status;
        this.isUseDefaultEid = isUseDefaultEid;
        this.routeInfo = routeInfo;
    }

    public static RuleInfoTree emptyTree(RuleStatusEnum status, boolean isUseDefaultEid,
                                         RouteInfo routeInfo) {
        return new RuleInfoTree(status, isUseDefaultEid, routeInfo);
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(ruleInfoMap);
    }

    public Map<String, DrStatusEnum> contains(String[] keyStrs, boolean isMark) {

        Map<String, RuleInfoTree> map = ruleInfoMap;

        RuleStatusEnum status = null;
        Map<String, Map<String, DrStatusEnum>> details = null;

        // Keys are trimmed and matched one level at a time. A "*" child is checked first and ends
        // the walk, taking its status and route details.
        for (String keyStr : keyStrs) {
            if (map.containsKey(ALL)) {//通配符匹配
                RuleInfoTree all = map.get(ALL);
                status = all.getStatus();
                details = all.getRouteInfo().getDetails();
                break;
            }
            String key = StringUtils.trim(keyStr);
            if (!map.containsKey(key)) {//未匹配到key
                return new HashMap<String, DrStatusEnum>();
            }
            RuleInfoTree ruleTree = map.get(key);
            if (!ruleTree.isEmpty()) {//不是空树接上继续筛选
                map = ruleTree.getRuleInfoMap();
            } else {
                status = ruleTree.getStatus();
                RouteInfo routeInfo = ruleTree.getRouteInfo();
                details = routeInfo.getDetails();
            }
        }

        // Keys that stop on an inner node leave both status and details null, so this check must
        // come before details is read.
        if (status == null) {//未匹配到叶子节点
            return new HashMap<String, DrStatusEnum>();
        }
        
        // Example: a VALID leaf returns the PRESS details entry when isMark is true and the ONLINE
        // entry otherwise. A PRESS leaf serves only marked traffic, and INVALID returns an empty
        // map. A missing details entry also becomes an empty map.
        switch (status) {
            case VALID:{
                if(isMark){
                    Map<String, DrStatusEnum> pressMap = details.get(PRESS);
                    return pressMap!=null?pressMap:(new HashMap<String, DrStatusEnum>());
                }else{
                    Map<String, DrStatusEnum> onlineMap = details.get(ONLINE);
                    return onlineMap!=null?onlineMap:(new HashMap<String, DrStatusEnum>());
                }
            }
            case PRESS:{
                if(isMark){
                    Map<String, DrStatusEnum> pressMap = details.get(PRESS);
                    return pressMap!=null?pressMap:(new HashMap<String, DrStatusEnum>());
                }else{
                    return new HashMap<String, DrStatusEnum>();
                }
            }
            default:{
                return new HashMap<String, DrStatusEnum>();
            }
        }
    }

    /**
     * add sub ruleInfo
     * @param key
     * @param ruleInfoTree
     */
    public void put(String key, RuleInfoTree ruleInfoTree) {
        this.ruleInfoMap.put(key, ruleInfoTree);
    }

    public Map<String, RuleInfoTree> getRuleInfoMap() {
        return ruleInfoMap;
    }

    public RuleStatusEnum getStatus() {
        return status;
    }

    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    public void setRouteInfo(RouteInfo routeInfo) {
        this.routeInfo = routeInfo;
    }

}
