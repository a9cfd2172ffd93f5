/*
 * Parses JSON array text through fastjson's JSON.parseArray and returns its JSONArray unchanged.
 */
package com.alipay.sofa.rpc.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * fastjson 的简单封装
 */
public class FastJsonUtils {

    public static JSONArray parseArray(String text) {
        return JSON.parseArray(text);
    }
}
