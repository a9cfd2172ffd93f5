/*
 * Carries the routing inputs and results for one request, from the uid key and headers to the
 * gray, beta and elastic markers that routing fills in. copyValue pushes this object's state into
 * another instance field by field, and getDrFlag reads one entry from the header map. Most fields
 * are plain properties with no checks, so null stays possible wherever no default is given.
 */
package com.alipay.routeclient;

import com.alipay.routeclient.api.RouteTarget;

import java.util.Map;

import org.springframework.util.CollectionUtils;

public class RouterValue {

    //流量分流的key值
    private String uidValue = "-1";

    //弹性下的eid
    private String eid;

    //路由信息，gw和rpc调用都可以使用
    private String logInfo = "";

    //链接池名字
    private String poolName = "default";

    //请求body数据
    private byte[] requestBody;

    //路由目标
    private RouteTarget routeTarget;
    /**
     * 分组信息
     */
    private String grayZone;

    private String grayKey;

    private String betaZone;

    private String targetAppName;

    /**
     * Boxed Boolean that stays null until set, so callers must check for null before unboxing it.
     */
    private Boolean rpcGrayZoneFlag;

    /**
     * 弹性标签
     */
    private Boolean isElastic;

    /**
     *  header键值对
     */
    private Map<String, String> headerMap;

    /**
     * 灰度中uid的标记
     */
    private int inGray;

    /**
     * 是否重新设置http cookie里面的路由信息
     */
    private boolean isSetCookie = true;

    /**
     * Keeps the field defaults: uid key "-1", pool name "default", empty log text, cookie flag
     * true and gray code 0.
     */
    public RouterValue() {
    }

    /**
     * The header map is stored by reference, so later changes the caller makes to that map show up
     * in getDrFlag.
     */
    public RouterValue(String uid, String eid, Map<String, String> headerMap) {
        this.uidValue = uid;
        this.eid = eid;
        this.headerMap = headerMap;
    }

    /**
     * Copies into the argument, not from it. The request body array and the header map are shared
     * by reference, so both instances see the same bytes and the same map.
     */
    public void copyValue(RouterValue routerValue) {

        routerValue.setLogInfo(logInfo);
        routerValue.setUidValue(uidValue);
        routerValue.setPoolName(poolName);
        routerValue.setRequestBody(requestBody);
        routerValue.setRouteTarget(routeTarget);
        routerValue.setGrayZone(grayZone);
        routerValue.setGrayKey(grayKey);
        routerValue.setBetaZone(betaZone);
        routerValue.setTargetAppName(targetAppName);
        routerValue.setRpcGrayZoneFlag(rpcGrayZoneFlag);
        routerValue.setEid(eid);
        // The boxed flag is passed through as is, so a null elastic flag is copied as null.
        routerValue.setElastic(isElastic);
        routerValue.setHeaderMap(headerMap);
        routerValue.setInGray(inGray);
        routerValue.setSetCookie(isSetCookie);

    }

    /**
     * Header key read by getDrFlag.
     */
    private static final String DR_FLAG = "drFlag";

    /**
     * 获取drFlag值
     * @return
     */
    public String getDrFlag(){
       // A null or empty header map, or one without drFlag, yields null; a drFlag key mapped to
       // null also yields null.
       if(!CollectionUtils.isEmpty(headerMap) && headerMap.containsKey(DR_FLAG)){
           return headerMap.get(DR_FLAG);
       }
       return null;
    }

    public String getUidValue() {
        return uidValue;
    }

    /**
     * Starts as "-1" with the no-arg constructor; the three-argument constructor may set it to
     * null.
     */
    public void setUidValue(String uidValue) {
        this.uidValue = uidValue;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public byte[] getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(byte[] requestBody) {
        this.requestBody = requestBody;
    }

    public RouteTarget getRouteTarget() {
        return routeTarget;
    }

    public void setRouteTarget(RouteTarget routeTarget) {
        this.routeTarget = routeTarget;
    }

    public String getGrayZone() {
        return grayZone;
    }

    public void setGrayZone(String grayZone) {
        this.grayZone = grayZone;
    }

    public String getGrayKey() {
        return grayKey;
    }

    public void setGrayKey(String grayKey) {
        this.grayKey = grayKey;
    }

    public String getBetaZone() {
        return betaZone;
    }

    public void setBetaZone(String betaZone) {
        this.betaZone = betaZone;
    }

    public String getTargetAppName() {
        return targetAppName;
    }

    public void setTargetAppName(String targetAppName) {
        this.targetAppName = targetAppName;
    }

    public Boolean getRpcGrayZoneFlag() {
        return rpcGrayZoneFlag;
    }

    public void setRpcGrayZoneFlag(Boolean rpcGrayZoneFlag) {
        this.rpcGrayZoneFlag = rpcGrayZoneFlag;
    }

    public Boolean isElastic() {
        return isElastic;
    }

    public void setElastic(Boolean isElastic) {
        this.isElastic = isElastic;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public int getInGray() {
        return inGray;
    }

    /**
     * Holds a gray state code; GroupMapHolder.getGroupMap(int) turns such a code into a map
     * choice: -1 for extra, 1 for gray, anything else for normal.
     */
    public void setInGray(int inGray) {
        this.inGray = inGray;
    }

    public boolean isSetCookie() {
        return isSetCookie;
    }

    /**
     * Starts as true; only this setter, including when copyValue calls it, changes it.
     */
    public void setSetCookie(boolean isSetCookie) {
        this.isSetCookie = isSetCookie;
    }
}
