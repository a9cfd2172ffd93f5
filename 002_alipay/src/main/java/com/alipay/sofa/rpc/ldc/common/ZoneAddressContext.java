/*
 * Carries one call's zone-addressing data as a plain mutable holder. Each setter stores its value
 * without checks, so string fields stay null and ldcSwitch stays false until set.
 */
package com.alipay.sofa.rpc.ldc.common;

/**
 * 一次调用的单元化寻址上下文：应用名、uid、目标单元/机房/地域、LDC 开关和弹性标记。
 */
public class ZoneAddressContext {

    private String  appName;

    private String  targetZone;

    private String  uid;

    private String  targetDataCenter;

    private String  targetRegion;

    /**
     * Primitive, so an unset switch reads as false rather than null.
     */
    private boolean ldcSwitch;

    private String  isElastic;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTargetZone() {
        return targetZone;
    }

    public void setTargetZone(String targetZone) {
        this.targetZone = targetZone;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTargetDataCenter() {
        return targetDataCenter;
    }

    public void setTargetDataCenter(String targetDataCenter) {
        this.targetDataCenter = targetDataCenter;
    }

    public String getTargetRegion() {
        return targetRegion;
    }

    public void setTargetRegion(String targetRegion) {
        this.targetRegion = targetRegion;
    }

    public boolean isLdcSwitch() {
        return ldcSwitch;
    }

    public void setLdcSwitch(boolean ldcSwitch) {
        this.ldcSwitch = ldcSwitch;
    }

    public String getIsElastic() {
        return isElastic;
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes and ldcSwitch without quotes, so an unset uid
        // shows as uid='null'.
        return "ZoneAddressContext{" + "appName='" + appName + '\'' + ", targetZone='" + targetZone + '\''
            + ", uid='" + uid + '\'' + ", targetDataCenter='" + targetDataCenter + '\'' + ", targetRegion='"
            + targetRegion + '\'' + ", ldcSwitch=" + ldcSwitch + ", isElastic='" + isElastic + '\'' + '}';
    }
}
