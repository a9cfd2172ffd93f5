/*
 * Holds one downgrade rule, read only through getters: an enabled switch, the conditions to match,
 * the actions to take and the log config. Nothing here supplies defaults, so an absent list or log
 * config comes back as null, and an absent enabled flag reads as false.
 */
package com.alipay.sofa.rpc.servcegovern.downgrade.model;

import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.alipay.sofa.rpc.servcegovern.model.LogConfig;

import java.util.List;

/**
 * 降级规则：匹配条件、动作和日志配置
 *
 */
public class DowngradeRule {

    // 开关
    private boolean             enabled;

    // 匹配条件
    private List<BaseCondition> conditions;

    // 动作
    private List<Action>        actions;

    // 日志配置
    private LogConfig           logConfig;

    public boolean isEnabled() {
        return enabled;
    }

    public List<BaseCondition> getConditions() {
        return conditions;
    }

    public List<Action> getActions() {
        return actions;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
