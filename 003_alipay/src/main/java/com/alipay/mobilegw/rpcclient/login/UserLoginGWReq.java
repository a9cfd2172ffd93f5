/*
 * Mutable bean that carries every field of a login request, and it is the argument type of
 * LoginService.login. Each field is a String except externParams, and each has a plain getter and
 * setter with no validation, trimming or conversion. Two fields have defaults: loginType starts as
 * "alipay" and loginWthPwd as "withpwd", so a caller that never sets them still sends those
 * values. The rest stay null until set. Numeric-looking values such as screen sizes are kept as
 * strings, so the caller decides their format.
 */
package com.alipay.mobilegw.rpcclient.login;

import com.alipay.mobilegw.adapterservice.model.ToString;

import java.util.Map;

public class UserLoginGWReq extends ToString {

    /**
     * A fixed serialVersionUID keeps Java-serialized instances compatible when fields are added or
     * reordered.
     */
    private static final long serialVersionUID = 6258831399793931302L;

    /** 登录用户 */
    private String            loginId;

    /** 登录类型 */
    private String            loginType        = "alipay";

    /** 登录方式- 密码登录 */
    private String            loginWthPwd      = "withpwd";

    /** 登录密码 */
    private String            loginPassword;

    /**  网页上输入的校验码 */
    private String            loginCheckCode;

    /** 校验码ID */
    private String            tbCheckCodeId;

    /** 网页上输入的校验码 */
    private String            tbCheckCode;

    /** 产品ID */
    private String            productId;

    /** 产品版本号 */
    private String            productVersion;

    /** 操作系统版本 */
    private String            osVersion;

    /** User Agent */
    private String            userAgent;

    /** 渠道信息 */
    private String            channels;

    /** 客户端摘要 */
    private String            clientDigest;

    /** clientDigest的生成时间戳 */
    private String            secTS;

    /** 设备标识 */
    private String            deviceToken;

    /** 设备屏幕宽度 */
    private String            screenWidth;

    /** 设备屏幕高度 */
    private String            screenHigh;

    /** clientID */
    private String            clientId;

    private String            walletTid;

    private String            walletClientKey;

    private String            mspTid;

    private String            mspImsi;

    private String            mspImei;

    private String            mspClientKey;

    /** 来源ID */
    private String            sourceId;

    /** MAC地址 */
    private String            mac;

    /** 基站ID */
    private String            cellId;

    /** 位置信息 */
    private String            location;

    private String            vimsi;

    private String            vimei;

    /** 扩展参数 */
    private Map<String, String> externParams;
    
    /** 网络运营商类型 */
    private String operatorType;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /**
     * Returns the password exactly as it was set, because the bean does not encode or transform
     * it.
     */
    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    /**
     * Defaults to "withpwd" when no setter has run.
     */
    public String getLoginWthPwd() {
        return loginWthPwd;
    }

    /**
     * Replaces the "withpwd" default, and null is accepted as well.
     */
    public void setLoginWthPwd(String loginWthPwd) {
        this.loginWthPwd = loginWthPwd;
    }

    /**
     * Returns "alipay" unless a setter replaced it, and that includes replacing it with null.
     */
    public String getLoginType() {
        return loginType;
    }

    /**
     * Passing null here overrides the default, and the null is then sent as is.
     */
    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLoginCheckCode() {
        return loginCheckCode;
    }

    public void setLoginCheckCode(String loginCheckCode) {
        this.loginCheckCode = loginCheckCode;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTbCheckCodeId() {
        return tbCheckCodeId;
    }

    public void setTbCheckCodeId(String tbCheckCodeId) {
        this.tbCheckCodeId = tbCheckCodeId;
    }

    public String getTbCheckCode() {
        return tbCheckCode;
    }

    public void setTbCheckCode(String tbCheckCode) {
        this.tbCheckCode = tbCheckCode;
    }

    public String getClientDigest() {
        return clientDigest;
    }

    public void setClientDigest(String clientDigest) {
        this.clientDigest = clientDigest;
    }

    public String getSecTS() {
        return secTS;
    }

    /**
     * The bean does not check that this timestamp matches clientDigest, so callers must set both
     * together.
     */
    public void setSecTS(String secTS) {
        this.secTS = secTS;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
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

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getScreenWidth() {
        return screenWidth;
    }

    /**
     * Stored as given, with no numeric parsing or range check.
     */
    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    public String getScreenHigh() {
        return screenHigh;
    }

    /**
     * Same as screenWidth: any string is accepted.
     */
    public void setScreenHigh(String screenHigh) {
        this.screenHigh = screenHigh;
    }

    public String getChannels() {
        return channels;
    }

    public void setChannels(String channels) {
        this.channels = channels;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getWalletTid() {
        return walletTid;
    }

    public void setWalletTid(String walletTid) {
        this.walletTid = walletTid;
    }

    public String getMspTid() {
        return mspTid;
    }

    public void setMspTid(String mspTid) {
        this.mspTid = mspTid;
    }

    public String getMspImsi() {
        return mspImsi;
    }

    public void setMspImsi(String mspImsi) {
        this.mspImsi = mspImsi;
    }

    public String getMspImei() {
        return mspImei;
    }

    public void setMspImei(String mspImei) {
        this.mspImei = mspImei;
    }

    public String getMspClientKey() {
        return mspClientKey;
    }

    public void setMspClientKey(String mspClientKey) {
        this.mspClientKey = mspClientKey;
    }

    public String getWalletClientKey() {
        return walletClientKey;
    }

    public void setWalletClientKey(String walletClientKey) {
        this.walletClientKey = walletClientKey;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the stored map itself with no copy, so changes made through it alter this request.
     */
    public Map<String, String> getExternParams() {
        return externParams;
    }

    /**
     * Keeps the caller's map by reference, so later edits to that map show up in the request.
     */
    public void setExternParams(Map<String, String> externParams) {
        this.externParams = externParams;
    }

    public String getVimsi() {
        return vimsi;
    }

    public void setVimsi(String vimsi) {
        this.vimsi = vimsi;
    }

    public String getOperatorType() {
        return operatorType;
    }

    /**
     * Stored verbatim, and null is allowed.
     */
    public void setOperatorType(String operatorType) {
        this.operatorType = operatorType;
    }

    public String getVimei() {
        return vimei;
    }

    /**
     * Like every setter here, this only assigns the field and does no validation.
     */
    public void setVimei(String vimei) {
        this.vimei = vimei;
    }

}
