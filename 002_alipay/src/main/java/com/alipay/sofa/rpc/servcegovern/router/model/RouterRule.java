/*
 * Holds one routing rule, read through getters: the conditions to match, the weighted
 * destinations, and two int flags whose meanings the field comments give. toString prints all four
 * fields, and each list prints through its elements' own toString.
 */
package com.alipay.sofa.rpc.servcegovern.router.model;

import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;

import java.util.List;

/**
 * 路由规则：请求匹配条件和带权重的路由目标
 *
 */
public class RouterRule {

    // 匹配条件
    private List<BaseCondition> conditions;

    // 路由目标
    private List<Destination>   destinations;

    // 故障保护：1 表示目标无地址时尝试其余目标
    private int                 faultProtection;

    // 兜底：0 表示所有目标无地址时使用全部地址，其余值表示继续匹配下一条规则
    private int                 fallback;

    public List<BaseCondition> getConditions() {
        return conditions;
    }

    public List<Destination> getDestinations() {
        return destinations;
    }

    public int getFaultProtection() {
        return faultProtection;
    }

    /**
     * An absent fallback reads as 0, because an int field defaults to 0. That is the value meaning
     * "use all addresses", not "go on to the next rule".
     */
    public int getFallback() {
        return fallback;
    }

    @Override
    public String toString() {
        return "RouterRule{" +
                "conditions=" + conditions +
                ", destinations=" + destinations +
                ", faultProtection=" + faultProtection +
                ", fallback=" + fallback +
                '}';
    }
}
