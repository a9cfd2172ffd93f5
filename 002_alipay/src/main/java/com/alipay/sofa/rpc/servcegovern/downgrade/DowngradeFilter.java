/*
 * Consumer-side filter that can stop an outgoing call before it runs, based on downgrade rules
 * held per app. needToLoad records the app name and that app's rule resource, so it must run
 * before invoke; a blank app name keeps the filter from loading. invoke checks the downgrade
 * switch and picks the first rule whose conditions match the outbound request. It then either
 * throws a downgrade exception for a REJECT action or passes the call on. A match is logged with
 * its action types at the moment it is found.
 */
package com.alipay.sofa.rpc.servcegovern.downgrade;

import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.servcegovern.downgrade.model.DowngradeRule;
import com.alipay.sofa.rpc.servcegovern.downgrade.model.DowngradeRuleGroup;
import com.alipay.sofa.rpc.servcegovern.drm.AppGovernanceDrmResource;
import com.alipay.sofa.rpc.servcegovern.drm.GovernanceDrmConfig;
import com.alipay.sofa.rpc.servcegovern.enums.ActionType;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.exception.ServiceGovExceptionCode;
import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.KVPair;
import com.alipay.sofa.rpc.servcegovern.model.LogConfig;
import com.alipay.sofa.rpc.servcegovern.utils.ServiceGovLogUtils;
import com.alipay.sofa.rpc.servcegovern.utils.TrafficConditionUtils;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * 处理降级
 *
 */
@Extension(value = "downgrade", order = -5000)
@AutoActive(consumerSide = true)
public class DowngradeFilter extends Filter {

    private static final Logger       logger                   = LoggerFactory
                                                                   .getLogger(DowngradeFilter.class);
    /**
     * Prefix of every reject message; any custom text from the action is appended directly after
     * it.
     */
    private static final String       DEFAULT_EXCEPTION_MSG    = "Downgrade by downgrade rules. ";
    private static final String       EXCEPTION_MSG_KEY        = "exceptionMsg";

    /** appName */
    private String                    appName;
    /** app对应的DRM资源 */
    private AppGovernanceDrmResource  appGovernanceDrmResource;

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        // Both fields are set here because invoke reads appName and the rule resource on every
        // call and never looks them up again.
        appName = invoker.getConfig().getAppName();
        if (StringUtils.isBlank(appName)) {
            return false;
        }
        appGovernanceDrmResource = AppGovernanceDrmResource.getInstance(appName);
        return true;
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        // The switch is read on every call, so changing it affects the next request without
        // reloading the filter.
        if (!GovernanceDrmConfig.getInstance(appName).isDowngradeSwitch()) {
            return invoker.invoke(request);
        }

        DowngradeRuleGroup downgradeRuleGroup = appGovernanceDrmResource.getDowngradeRuleGroup();
        DowngradeRule matchedDowngradeRule = getMatchedDowngradeRule(request, downgradeRuleGroup);
        // Matching and logging have already happened in getMatchedDowngradeRule, so a rule that
        // matches but is disabled is logged yet still lets the call through here.
        if (matchedDowngradeRule == null || !matchedDowngradeRule.isEnabled()) {
            return invoker.invoke(request);
        }

        List<Action> actions = matchedDowngradeRule.getActions();
        if (actions == null || actions.isEmpty()) { // ignore
            return invoker.invoke(request);
        }

        // Actions are tried in list order, and the first REJECT or NONE ends the loop. Unknown
        // codes are skipped with a warning, and other known types fall to the default branch, so a
        // list with neither ends in a normal call.
        for (Action action : actions) {
            ActionType actionType = ActionType.valueOfCode(action.getType());
            if (actionType == null) {
                logger.warn("Unsupported action type. type = " + action.getType());
                continue;
            }
            switch (actionType) {
                case REJECT:
                    String exceptionMsg = DEFAULT_EXCEPTION_MSG;
                    // Example: an exceptionMsg extension of "busy" gives the message "Downgrade by
                    // downgrade rules. busy"; a blank value leaves only the prefix.
                    String customExceptionMsg = action.getExtensionValue(EXCEPTION_MSG_KEY);
                    if (StringUtils.isNotBlank(customExceptionMsg)) {
                        exceptionMsg += customExceptionMsg;
                    }
                    throw new SofaRpcException(ServiceGovExceptionCode.DowngradeCode, exceptionMsg);
                case NONE:
                    return invoker.invoke(request);
                default:
            }
        }
        return invoker.invoke(request);
    }

    /**
     * 获取请求匹配的降级规则
     *
     * @param sofaRequest 请求
     * @return 请求匹配的降级规则
     */
    public DowngradeRule getMatchedDowngradeRule(SofaRequest sofaRequest,
                                                 DowngradeRuleGroup downgradeRuleGroup) {
        // A null group occurs before any rules arrive, or when the received JSON parsed to null;
        // in both cases every call passes through.
        if (downgradeRuleGroup == null) {
            return null;
        }

        if (!downgradeRuleGroup.isEnabled()) { // the group switch is off.
            return null;
        }

        return matchDowngradeRule(sofaRequest, downgradeRuleGroup);
    }

    private DowngradeRule matchDowngradeRule(SofaRequest request, DowngradeRuleGroup downgradeRuleGroup) {
        List<DowngradeRule> downgradeRules = downgradeRuleGroup.getDowngradeRules();
        if (downgradeRules == null || downgradeRules.isEmpty()) {
            return null;
        }

        // Rules are tried in list order, and the first one whose conditions match the request as
        // outbound traffic wins, so earlier rules shadow later overlapping ones. Each rule gets a
        // new context list, so entries recorded while testing one rule do not carry into the next.
        for (DowngradeRule rule : downgradeRules) {
            List<KVPair> logContext = Lists.newArrayList();
            if (TrafficConditionUtils.isMatched(rule.getConditions(), logContext,
                    request, TrafficType.OUTBOUND)) {
                logDowngradeEvent(logContext, rule);
                return rule;
            }
        }
        return null;
    }

    /**
     * Appends one "action" entry per action type to the match context, then passes it with the
     * rule's own log settings to the shared log utility.
     */
    private void logDowngradeEvent(List<KVPair> logContext, DowngradeRule rule) {
        LogConfig logConfig = rule.getLogConfig();
        List<Action> actions = rule.getActions();
        if (actions != null && !actions.isEmpty()) {
            for (Action action : actions) {
                logContext.add(new KVPair("action", action.getType()));
            }
        }
        ServiceGovLogUtils.logDowngradeEvent(logContext, logConfig);
    }
}
