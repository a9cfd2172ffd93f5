package com.alipay.sofa.rpc.auth;

/**
 * auth 运算符
 *
 */
public class AuthOperation {

    /**
     * 在...中
     */
    public static final String IN        = "IN";

    /**
     * 不在...中
     */
    public static final String NOT_IN    = "NOT_IN";

    /**
     * 正则匹配
     */
    public static final String REGEX     = "REGEX";

    /**
     * 不等于
     */
    public static final String NOT_EQUAL = "NOT_EQUAL";

    /**
     * 等于
     */
    public static final String EQUAL     = "EQUAL";
}
