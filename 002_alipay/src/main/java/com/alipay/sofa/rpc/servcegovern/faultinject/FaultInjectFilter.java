/*
 * Injects faults into RPC calls on both the consumer and the provider side, following
 * per-application rules. needToLoad must run first: it caches the app name and its rule resource,
 * and declines loading when the name is blank. For each call, invoke checks the app's global
 * switch and works out the traffic direction. It then asks FaultInjectRuleItemMatcher for the
 * first matching rule item, and either throws, sleeps before forwarding, or forwards unchanged.
 * Missing or unrecognised rule data lets the call pass through untouched.
 */
package com.alipay.sofa.rpc.servcegovern.faultinject;

import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.servcegovern.drm.AppGovernanceDrmResource;
import com.alipay.sofa.rpc.servcegovern.drm.GovernanceDrmConfig;
import com.alipay.sofa.rpc.servcegovern.enums.ActionType;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.exception.ServiceGovExceptionCode;
import com.alipay.sofa.rpc.servcegovern.faultinject.model.FaultInjectRuleItem;
import com.alipay.sofa.rpc.servcegovern.faultinject.model.FaultInjectRuleItemType;
import com.alipay.sofa.rpc.servcegovern.model.Action;

import java.util.Random;
import java.util.concurrent.TimeUnit;

@Extension(value = "faultInject", order = -5100)
@AutoActive(consumerSide = true, providerSide = true)
public class FaultInjectFilter extends Filter {
    private static final Logger   logger                         = LoggerFactory
                                                                     .getLogger(FaultInjectFilter.class);

    public static final String   DEFAULT_EXCEPTION_MSG          = "Access reject by fault inject rules. ";
    private static final String   EXCEPTION_MSG_KEY               = "exceptionMsg";

    /**
     * Shared by every filter instance and every calling thread; java.util.Random is thread-safe.
     */
    private static final Random random = new Random();

    /**
     * Both are set by needToLoad and read on every invoke.
     */
    private String                 appName;
    private AppGovernanceDrmResource appGovernanceDrmResource;

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        this.appName = invoker.getConfig().getAppName();
        if (StringUtils.isBlank(appName)) {
            logger.warn("Do not load fault inject filter, because app name is blank.");
            return false;
        }

        this.appGovernanceDrmResource = AppGovernanceDrmResource
                .getInstance(appName);

        return true;
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        // The switch is read on every call, so turning it off takes effect without reloading the
        // filter.
        if (!GovernanceDrmConfig.getInstance(appName).isFaultInjectSwitch()) {
            // 总的故障注入开关未开启，放行
            return invoker.invoke(request);
        }

        TrafficType trafficType;
        // The consumer side sends the request, so its traffic is outbound; this choice selects
        // between the ":o:r" and ":i:r" rule keys.
        if (RpcInternalContext.getContext().isConsumerSide()) {
            trafficType = TrafficType.OUTBOUND;
        } else {
            trafficType = TrafficType.INBOUND;
        }

        FaultInjectRuleItem matchedFaultInjectRuleItem =
                FaultInjectRuleItemMatcher.match(request, appGovernanceDrmResource
                        .getFaultInjectRuleMap(), trafficType);
        if (matchedFaultInjectRuleItem == null) {
            // 无故障注入规则，放行
            return invoker.invoke(request);
        }

        FaultInjectRuleItemType faultInjectRuleItemType = FaultInjectRuleItemType
                .valueOfCode(matchedFaultInjectRuleItem.getRuleType());
        // An unknown rule type or action type is logged and the call passes through rather than
        // failing.
        if (faultInjectRuleItemType == null) {
            logger.warn("Unsupported fault inject item type. type = "
                    + matchedFaultInjectRuleItem.getRuleType());
            return invoker.invoke(request);
        }

        Action action = matchedFaultInjectRuleItem.getAction();
        if (action == null) {
            return invoker.invoke(request);
        }

        ActionType actionType = ActionType.valueOfCode(action.getType());
        if (actionType == null) {
            logger.warn("Unsupported action type. type = " + action.getType());
            return invoker.invoke(request);
        }

        // Read before the type is checked, so both ABORT and DELAY items take their percentage
        // from configs.
        int faultPercent = matchedFaultInjectRuleItem.getConfigs().getFaultPercent();
        int fixedDelay;

        switch (faultInjectRuleItemType) {
            case ABORT:
                switch (actionType) {
                    case REJECT:
                        if (hitFaultPercent(faultPercent)) {
                            // Custom text from the action's "exceptionMsg" extension is appended
                            // after the default prefix, e.g. "Access reject by fault inject rules.
                            // timeout test".
                            String exceptionMsg = DEFAULT_EXCEPTION_MSG;
                            String customExceptionMsg = action.getExtensionValue(EXCEPTION_MSG_KEY);
                            if (StringUtils.isNotBlank(customExceptionMsg)) {
                                exceptionMsg += customExceptionMsg;
                            }
                            // 直接拒绝
                            throw new SofaRpcException(ServiceGovExceptionCode.FaultInjectCode, exceptionMsg);
                        } else {
                            return invoker.invoke(request);
                        }

                    case PASS:
                    case NONE:
                        // 放行
                        return invoker.invoke(request);

                    default:
                        // no action type
                        break;
                }

                break;

            case DELAY:
                switch (actionType) {
                    case REJECT:
                        // Only REJECT delays the call; whether the roll hits or misses, the call
                        // is then forwarded below.
                        if (hitFaultPercent(faultPercent)) {
                           fixedDelay = matchedFaultInjectRuleItem.getConfigs().getFixedDelay();
                           fixDelay(fixedDelay);
                        }
                        break;

                    case PASS:
                    case NONE:
                        // 放行
                        break;

                    default:
                        // no action type
                        break;
                }

                return invoker.invoke(request);

            default:
                // no ruleType
                break;
        }

        return invoker.invoke(request);
    }

    /**
     * nextInt(100) yields 0 to 99, so percent 30 hits for 30 of the 100 values; 0 or less never
     * hits and 100 or more always hits.
     */
    private boolean hitFaultPercent(int percent) {
        return random.nextInt(100) < percent;
    }

    /**
     * If interrupted, the sleep ends early, the error is logged and the interrupt flag is restored
     * so later code can still see it; the caller then forwards the call anyway. Zero or negative
     * values do not sleep.
     */
    private void fixDelay(int millSeconds) {
        try {
            TimeUnit.MILLISECONDS.sleep(millSeconds);
        } catch (InterruptedException e) {
            logger.error("Delay error.", e);
            Thread.currentThread().interrupt();
        }
    }
}
