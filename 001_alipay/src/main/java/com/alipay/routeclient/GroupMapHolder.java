/*
 * Keeps three maps from group name to FlowRuleGroup, for normal, gray and extra groups, and hands
 * out one of them according to gray state. The int lookup sends GrayConstant's -1 to the extra
 * map, 1 to the gray map and every other value, 0 included, to the normal map. The older boolean
 * lookup only chooses between gray and normal.
 */
package com.alipay.routeclient;

import java.util.HashMap;
import java.util.Map;

public class GroupMapHolder {

    private Map<String, FlowRuleGroup> groupMap = new HashMap<String, FlowRuleGroup>();

    private Map<String, FlowRuleGroup> grayGroupMap = new HashMap<String, FlowRuleGroup>();

    private Map<String, FlowRuleGroup> extraGroupMap = new HashMap<String, FlowRuleGroup>();

    /**
     * 根据是否灰度返回对应的分组映射
     *
     * @param isGray
     * @return
     */
    @Deprecated
    public Map<String, FlowRuleGroup> getGroupMap(boolean isGray) {

        return isGray ? grayGroupMap : groupMap;

    }

    /**
     * Example: an inGray of 2 is neither -1 nor 1, so the call returns groupMap.
     */
    public Map<String, FlowRuleGroup> getGroupMap(int inGray) {

        if (GrayConstant.isOutGray(inGray)) {

            return extraGroupMap;

        } else if (GrayConstant.isInGray(inGray)) {

            return grayGroupMap;

        } else {

            return groupMap;

        }

    }

    public Map<String, FlowRuleGroup> getGroupMap() {
        return groupMap;
    }

    public void setGroupMap(Map<String, FlowRuleGroup> groupMap) {
        this.groupMap = groupMap;
    }

    public Map<String, FlowRuleGroup> getGrayGroupMap() {
        return grayGroupMap;
    }

    public void setGrayGroupMap(Map<String, FlowRuleGroup> grayGroupMap) {
        this.grayGroupMap = grayGroupMap;
    }

    public Map<String, FlowRuleGroup> getExtraGroupMap() {
        return extraGroupMap;
    }

    public void setExtraGroupMap(Map<String, FlowRuleGroup> extraGroupMap) {
        this.extraGroupMap = extraGroupMap;
    }
}
