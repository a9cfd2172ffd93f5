/*
 * Holds gray-routing state: the ElasticInfo for the switch in progress, a default zone, and four
 * uid-to-domain maps for normal, mark, elastic and elastic mark traffic. The maps are created
 * empty and have no setters, so callers fill and read them through the getters. The ElasticInfo
 * and the default zone stay null until they are set.
 */
package com.alipay.routeclient;

import com.alipay.zoneclient.internal.DefaultZone;

import java.util.HashMap;
import java.util.Map;

/**
 * 灰度流量规则对象
 *
 */
public class GrayRouteInfo {

    /**
     * 灰度处于流量切换阶段的 elastic 对象
     */
    private ElasticInfo grayElasticInfo;

    /**
     * 灰度默认 gzone key: uid,value:domain
     */
    private Map<Integer, String> grayUidMap = new HashMap<Integer, String>();

    /**
     * 标记uid的路由信息
     */
    private Map<Integer, String> grayMarkUidMap = new HashMap<Integer, String>();

    /**
     * 弹性切换中的目标单元信息
     */
    private Map<Integer, String> grayElasticUidMap = new HashMap<Integer, String>();

    /**
     * 弹性切换中的目标单元标记信息
     */
    private Map<Integer, String> grayMarkElasticUidMap = new HashMap<Integer, String>();

    /**
     * 灰度的默认gzone
     */
    private DefaultZone grayDefaultGzone;

    /**
     * Returns the map itself rather than a copy, so callers fill this object's state by writing
     * into the returned map.
     */
    public Map<Integer, String> getGrayUidMap() {
        return grayUidMap;
    }

    public Map<Integer, String> getGrayMarkUidMap() {
        return grayMarkUidMap;
    }

    public Map<Integer, String> getGrayElasticUidMap() {
        return grayElasticUidMap;
    }

    public Map<Integer, String> getGrayMarkElasticUidMap() {
        return grayMarkElasticUidMap;
    }

    public DefaultZone getGrayDefaultGzone() {
        return grayDefaultGzone;
    }

    public void setGrayDefaultGzone(DefaultZone grayDefaultGzone) {
        this.grayDefaultGzone = grayDefaultGzone;
    }

    public ElasticInfo getGrayElasticInfo() {
        return grayElasticInfo;
    }

    public void setGrayElasticInfo(ElasticInfo grayElasticInfo) {
        this.grayElasticInfo = grayElasticInfo;
    }
}
