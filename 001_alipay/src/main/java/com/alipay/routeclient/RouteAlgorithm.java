package com.alipay.routeclient;

/**
 * One overload takes a mod value and the other picks with no input.
 */
public interface RouteAlgorithm {

    /*
    * 获取域名信息
    */
    public String getServerAsPerAlgo(int mod);


    /**
     * This function gives you the server to route request based on Algorithm.
     */
    public String getServerAsPerAlgo();

}
