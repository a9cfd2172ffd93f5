/*
 * Stand-in for the VIP/service-address client's settings.
 */
package com.alipay.antvip.client;

/**
 * Settings the VIP client is started with.
 */
public class AntVipConfigure {

    private String appName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
