/*
 * Stand-in for the VIP/service-address client's settings.
 */
package com.alipay.antvip.client;

/**
 * Settings the VIP client is started with.
 */
public class AntVipConfigure {

    /** The stand-in client needs no app name, so it is not kept. */
    public void setAppName(String appName) {
    }
}
