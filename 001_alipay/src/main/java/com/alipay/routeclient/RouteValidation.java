package com.alipay.routeclient;

/**
 * 灰度环境的流量验证
 */
public  interface RouteValidation {

    /**
     * 根据规则获取对应到的路由信息
     * 中间件规则验证
     * @param uid
     * @return
     */
    String getZoneNameFromKey(String uid);

    /**
     * The gray value is held as a plain string, and the setter replaces it.
     */
    String getGrayValue();

    void  setGrayValue(String grayValue);

}
