/*
 * Three integer codes mark a uid's gray state: -1 for outside, 1 for inside and 0 for not in gray.
 * Two predicates test a code against the outside and inside values.
 */
package com.alipay.routeclient;

/**
 * 全量验证异地多活
 * 用于标记是否全量异地多活渐变中
 *
 */
public class GrayConstant {

    /**
     * 流量灰度中的default域名和190路由的流量无关的其他gzone
     */
    public static int OUT_GRAY = -1;

    /**
     * 流量灰度中的default的域名和190路由的流量相关的gzone
     */
    public static int IN_GRAY = 1;

    /**
     * 流量不灰度中
     */
    public static int NOT_IN_GRAY = 0;

    public static boolean isInGray(int inGray) {

        return inGray == IN_GRAY ? true : false;
    }

    public static boolean isOutGray(int inGray) {

        return inGray == OUT_GRAY ? true : false;
    }
}
