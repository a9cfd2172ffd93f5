/*
 * Carries the unify-login request as a plain bean of thirty-seven String fields and one map of
 * extra parameters. Each field has a getter and a setter that store or return the value as given.
 * Nothing is set at construction and nothing is validated, so any field left unset stays null.
 * Anything that maps these values by name sees the accessor and field spellings exactly as
 * written, so renaming one changes the name it is known by.
 */
package com.alipay.mobilegw.rpcclient.unifylogin;

import java.util.Map;

/**
 * 统一登录请求（字段名即网关上的参数名）
 */
public class UnifyLoginReq {
    private String loginId;
    private String loginPwd;
    private String loginType;
    /**
     * Stored as given; nothing in this class derives it from other fields or checks it.
     */
    private String signData;
    private String imei;
    private String imsi;
    private String appId;
    private String appKey;
    private String apdid;
    private String cellId;
    private String productId;
    private String productVersion;
    private String channel;
    private String accessPoint;
    private String clientPostion;
    private String clientType;
    private String checkCode;
    /**
     * A String, not a boolean, so its getter is getIsPrisonBreak and the bean property keeps the
     * is prefix: isPrisonBreak.
     */
    private String isPrisonBreak;
    private String lacId;
    private String mobileBrand;
    private String mobileModel;
    private String scene;
    /**
     * screenHigh and screenWidth are Strings, not numbers, so callers pass text that is already
     * formatted.
     */
    private String screenHigh;
    private String screenWidth;
    private String systemType;
    private String systemVersion;
    private String taobaoEnvJson;
    private String tid;
    private String umidToken;
    private String userAgent;
    private String utdid;
    private String validateTpye;
    private String ssoToken;
    private String wifiMac;
    private String wifiNodeName;
    private String deviceId;
    private String alipayEnvJson;
    /**
     * The only field that is not a String; it stays null unless setExternParams is called, so
     * readers must allow for a null map.
     */
    private Map<String, String> externParams;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    /**
     * Stored exactly as passed in; this class does no hashing or encoding of it.
     */
    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    /**
     * The accessors say IMEI while the field is imei; JavaBeans introspection keeps a name whose
     * first two letters are upper case, so the bean property is IMEI, not imei.
     */
    public String getIMEI() {
        return imei;
    }

    public void setIMEI(String imei) {
        this.imei = imei;
    }

    /**
     * Same naming as IMEI: the bean property is IMSI, while the field is imsi.
     */
    public String getIMSI() {
        return imsi;
    }

    public void setIMSI(String imsi) {
        this.imsi = imsi;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getApdid() {
        return apdid;
    }

    public void setApdid(String apdid) {
        this.apdid = apdid;
    }

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    /**
     * Field, getter and setter all use the spelling clientPostion; a tool that matches fields to
     * properties by name relies on all three staying identical.
     */
    public String getClientPostion() {
        return clientPostion;
    }

    public void setClientPostion(String clientPostion) {
        this.clientPostion = clientPostion;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getIsPrisonBreak() {
        return isPrisonBreak;
    }

    public void setIsPrisonBreak(String isPrisonBreak) {
        this.isPrisonBreak = isPrisonBreak;
    }

    public String getLacId() {
        return lacId;
    }

    public void setLacId(String lacId) {
        this.lacId = lacId;
    }

    public String getMobileBrand() {
        return mobileBrand;
    }

    public void setMobileBrand(String mobileBrand) {
        this.mobileBrand = mobileBrand;
    }

    public String getMobileModel() {
        return mobileModel;
    }

    public void setMobileModel(String mobileModel) {
        this.mobileModel = mobileModel;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getScreenHigh() {
        return screenHigh;
    }

    public void setScreenHigh(String screenHigh) {
        this.screenHigh = screenHigh;
    }

    public String getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getTaobaoEnvJson() {
        return taobaoEnvJson;
    }

    public void setTaobaoEnvJson(String taobaoEnvJson) {
        this.taobaoEnvJson = taobaoEnvJson;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUmidToken() {
        return umidToken;
    }

    public void setUmidToken(String umidToken) {
        this.umidToken = umidToken;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUtdid() {
        return utdid;
    }

    public void setUtdid(String utdid) {
        this.utdid = utdid;
    }

    /**
     * As with clientPostion, the field and both accessors share the spelling validateTpye and must
     * change together.
     */
    public String getValidateTpye() {
        return validateTpye;
    }

    public void setValidateTpye(String validateTpye) {
        this.validateTpye = validateTpye;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public String getWifiNodeName() {
        return wifiNodeName;
    }

    public void setWifiNodeName(String wifiNodeName) {
        this.wifiNodeName = wifiNodeName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAlipayEnvJson() {
        return alipayEnvJson;
    }

    public void setAlipayEnvJson(String alipayEnvJson) {
        this.alipayEnvJson = alipayEnvJson;
    }

    public Map<String, String> getExternParams() {
        return externParams;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show through
     * getExternParams; null is accepted.
     */
    public void setExternParams(Map<String, String> externParams) {
        this.externParams = externParams;
    }
}
