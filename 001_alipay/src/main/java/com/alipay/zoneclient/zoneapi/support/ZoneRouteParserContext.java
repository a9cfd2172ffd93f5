/*
 * Collects what routing resolved for one call. That is the target zone, uid and eid written by the
 * generator parsers in the core package, plus the batch flag, the batch uid list and the name of a
 * batch uid handler. Setters store values without checks, and the two has-text helpers let callers
 * test zone and uid.
 */
package com.alipay.zoneclient.zoneapi.support;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * zoneroute上下文对象
 */
public class ZoneRouteParserContext {

    /**
     * 要调用的zone
     */
    private String  targetZone;

    /**
     * 要调用服务的生成的uid
     */
    private String  uid;

    /**
     * 要调用服务的生成的eid
     */
    private String  eid;

    /**
     * 是否是批量服务
     */
    private boolean isBatch = false;

    /**
     * 批量服务的uid集合
     */
    private List<String> batchUid;

    /**
     * 批量服务uid拆分器
     */
    private String uidBatchHandler;

    /**
     * This is a Boolean, so it stays null until set, unlike isBatch, which defaults to false.
     */
    private Boolean isElastic;

    /**
     * Prints one field per line, and unset fields print as null.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("uid:" + uid).append("\n");
        sb.append("eid:" + eid).append("\n");
        sb.append("targetZone:" + targetZone).append("\n");
        sb.append("isBatch:" + isBatch).append("\n");
        sb.append("batchUid:" + batchUid).append("\n");
        sb.append("uidBatchHandler:" + uidBatchHandler).append("\n");
        sb.append("isElastic:" + isElastic).append("\n");
        return sb.toString();
    }

    /**
     * StringUtils.hasText returns false for null, empty or whitespace-only values, which covers
     * the empty zones that the zone parser lets through.
     */
    public boolean isTargetZoneNotEmpty() {
        return StringUtils.hasText(targetZone);
    }

    /**
     * Same test for the uid, which the uid parser also stores when it is empty.
     */
    public boolean isUidNotEmpty() {
        return StringUtils.hasText(this.uid);
    }

    public String getTargetZone() {
        return targetZone;
    }

    public void setTargetZone(String targetZone) {
        this.targetZone = targetZone;
    }

    public boolean isBatch() {
        return isBatch;
    }

    public void setBatch(boolean isBatch) {
        this.isBatch = isBatch;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public void setUidBatchHandler(String uidBatchHandler) {
        this.uidBatchHandler = uidBatchHandler;
    }

    public String getUidBatchHandler() {
        return uidBatchHandler;
    }

    public void setBatchUid(List<String> batchUid) {
        this.batchUid = batchUid;
    }

    public List<String> getBatchUid() {
        return batchUid;
    }

    public Boolean getIsElastic() {
        return isElastic;
    }

    public void setIsElastic(Boolean isElastic) {
        this.isElastic = isElastic;
    }

}
