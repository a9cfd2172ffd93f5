/*
 * Keeps a key-to-zone map parsed from a JSON object string and answers zone lookups from it.
 * setGrayValue replaces the whole map, and blank input yields an empty map. getGrayValue
 * serializes the map back to JSON. Before the first set, every lookup returns null.
 */
package com.alipay.zoneclient.internal;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alipay.routeclient.RouteValidation;

import java.util.HashMap;
import java.util.Map;

/**
 * 版本发布路由验证
 */
public class DefaultRouteValidation implements RouteValidation {
    
    private Map<String, String> grayMap;

    @Override
    public void setGrayValue(String value) {
        Map<String, String> drmGrayMap = null;
        if (!StringUtil.isBlank(value)) {
            drmGrayMap = JSON.parseObject(value, HashMap.class);
        } else {
            drmGrayMap = new HashMap<String, String>();
        }
        grayMap = drmGrayMap;
    }

    @Override
    public String getGrayValue() {
        return JSON.toJSONString(grayMap);
    }

    @Override
    public String getZoneNameFromKey(String key) {
        String zone = null;
        if (grayMap != null) {
            zone = grayMap.get(key);
        }
        return zone;
    }
}
