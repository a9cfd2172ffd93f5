/*
 * Names the system property and environment keys from which the local group, default group and
 * labels are read. Also names the key under which a group is registered on a provider and carried
 * in tracer baggage.
 */
package com.alipay.sofa.rpc.group.router.constant;

/**
 * 常量定义
 *
 */
public class Constants {

    /**
     * 获取研发组通过参数
     */
    public static final String DEV_GROUP_ENV_KEY                 = "SOFA_GROUP_NAME";
    /**
     * Checked before DEV_GROUP_ENV_KEY, which is read only when this property is absent.
     */
    public static final String                 DEV_GROUP_PROPERTY__KEY          = "com.alipay.sofa.group";
    public static final String                 DEFAULT_GROUP_ENV_KEY            = "SOFA_GROUP_DEFAULT";
    /**
     * Checked before DEFAULT_GROUP_ENV_KEY in the same way.
     */
    public static final String                 DEFAULT_GROUP_PROPERTY_KEY       = "com.alipay.sofa.group.default";
    public static final String                 DEV_GROUP_REGISTER_PROPERTY      = "group";
    public static final String                 GROUP_TRACER_KEY                 = "group";
    // 设置链路染色label
    public static final String                 ENV_LABEL_PREFIX                 = "SOFA_LABEL_";
    /**
     * Matching keys are kept whole, prefix included, as label names.
     */
    public static final String                 PROPERTIES_LABEL_PREFIX          = "com.alipay.sofa.label.";

}
