/*
 * DRM resource holding the publish and route configs both as raw JSON strings and as parsed lookup
 * maps. Each setter parses a JSON array of objects into a map from serviceName to cell (publish)
 * or to rule (route). That map replaces the old one whole; an empty string clears it.
 */
package com.alipay.sofa.rpc.ldc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.common.FastJsonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * LdcProviderDrmHolder registers this object with the DRM client under this id.
 */
@DResource(id="com.alipay.sofa.rpc.ldc.route.drm.config")
public class LdcPublishDrmConfig {

    /**
     * Service unique name to a comma-separated cell list, as read by LdcProviderManager.
     */
    private Map<String,String> pubContents = new HashMap<String, String>();

    /**
     * Keys are a service name or "service:method", as looked up by DrmLdcRouteProvider.
     */
    private Map<String,String> routeContents = new HashMap<String, String>();

    @DAttribute
    private String publishConfig;

    @DAttribute
    private String routeConfig;



    public String getPublishConfig() {
        return publishConfig;
    }

    public void setPublishConfig(String publishConfig) {
        if (StringUtils.isEmpty(publishConfig)){
            this.pubContents = new HashMap<String, String>();
        }else{
            // The map is built aside and swapped in at the end; if parsing throws, the old map and
            // old raw string stay.
            Map<String,String> temp = new HashMap<String, String>();
            JSONArray jsonArray = FastJsonUtils.parseArray(publishConfig);
            for(int i=0;i<jsonArray.size();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A repeated serviceName keeps its last entry, e.g. cells "GZ00" then "all" for
                // the same service leave "all".
                temp.put(jsonObject.getString(LdcPublishDrmConfigConstants.SERVICE_NAME),jsonObject.getString(LdcPublishDrmConfigConstants.CELL));
            }
            this.pubContents = temp;
        }
        // The raw string is stored only after parsing succeeds.
        this.publishConfig = publishConfig;
    }

    public String getRouteConfig() {
        return routeConfig;
    }

    public void setRouteConfig(String routeConfig) {
        if(StringUtils.isEmpty(routeConfig)){
            this.routeContents = new HashMap<String, String>();
        }else{
            Map<String,String> temp = new HashMap<String, String>();
            JSONArray jsonArray = FastJsonUtils.parseArray(routeConfig);
            for(int i=0;i<jsonArray.size();i++){
                JSONObject jsonObject =jsonArray.getJSONObject(i);
                // A repeated serviceName keeps its last rule, as for publish entries.
                temp.put(jsonObject.getString(LdcPublishDrmConfigConstants.SERVICE_NAME),jsonObject.getString(LdcPublishDrmConfigConstants.RULE));
            }
            this.routeContents = temp;
        }
        this.routeConfig = routeConfig;
    }

    public Map<String, String> getPubContents() {
        return pubContents;
    }

    public Map<String, String> getRouteContents() {
        return routeContents;
    }
}
