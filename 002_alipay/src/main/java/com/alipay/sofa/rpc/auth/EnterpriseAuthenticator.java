/*
 * Decides whether an incoming RPC request may proceed by matching it against a blacklist or
 * whitelist rule group and logging denials. authenticate drives the flow: it may verify the
 * caller's identity, resolves the interface name and rule dataId, and loads the service-level
 * group or falls back to the application-level one. It then keeps the enabled rules and stops at
 * the first rule whose items all match. getMode then picks REJECT or OBSERVER, where OBSERVER logs
 * a denial but still lets the request through. Values compared by rules come from request
 * properties, the current tracer span's string tags and the identity result.
 */
package com.alipay.sofa.rpc.auth;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.remoting.util.StringUtils;
import com.alipay.sofa.rpc.common.AppAuthRuleGroupManager;
import com.alipay.sofa.rpc.common.AuthConstants;
import com.alipay.sofa.rpc.config.DrmProviderAuthConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManager;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.model.provider.AuthLogModel;
import com.alipay.sofa.rpc.model.provider.IdentifyResult;
import com.alipay.sofa.rpc.model.provider.IdentifyStatusEnum;
import com.alipay.sofa.rpc.utils.AuthConfigUtils;
import com.alipay.sofa.rpc.utils.AuthDrmDataIdUtils;
import com.alipay.sofa.rpc.utils.AuthLogUtils;
import com.alipay.sofa.rpc.utils.DrmRegisterUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 企业版授权校验实现
 *
 */
public class EnterpriseAuthenticator implements Authenticator {

    private static final Logger        LOGGER                 = LoggerFactory
                                                                  .getLogger(EnterpriseAuthenticator.class);

    /**
     * Read once when the class loads; when false, authVerification stays null and every identity
     * step in authenticate is skipped.
     */
    protected static final boolean     MIST_ENABLED           = AuthConstants.enabledMist();

    /**
     * 规则管理器
     */
    protected final DynamicConfigManager     dynamicConfigManager;

    /**
     * Set only when MIST_ENABLED is true and null otherwise, which is why each use checks it for
     * null first.
     */
    protected AuthVerification               authVerification;

    protected AuthDrmDataIdUtils             authDrmDataIdUtils;

    protected AuthLogUtils                   authLogUtils;

    protected AuthConfigUtils                authConfigUtils;

    /**
     * Registered as a DRM resource in the constructor; supplies the no-rule rejection switch and
     * the fallback value for the log switch.
     */
    protected DrmProviderAuthConfig          drmProviderAuthConfig;

    /**
     * Builds the helper objects and registers the provider config before any request is handled;
     * dynamicConfigManager may be null, in which case authenticate lets requests through after the
     * forced identity check.
     */
    public EnterpriseAuthenticator(DynamicConfigManager dynamicConfigManager) {
        this.dynamicConfigManager = dynamicConfigManager;
        authDrmDataIdUtils = new AuthDrmDataIdUtils();
        authLogUtils = new AuthLogUtils();
        authConfigUtils = new AuthConfigUtils();
        drmProviderAuthConfig = new DrmProviderAuthConfig();
        DrmRegisterUtils.registerDrmResource(drmProviderAuthConfig);
        if (MIST_ENABLED) {
            authVerification = AuthVerification.getInstance();
        }
    }

    @Override
    public boolean authenticate(SofaRequest request) {

        // 检查授权配置
        if (!enableAuthRule()) {
            return true;
        }

        // Identity is checked up front only when forced; otherwise identifyResult stays null until
        // the rules show that an application name is needed.
        IdentifyResult identifyResult = forceAuthIdentify(request);

        String interfaceName = getInterfaceName(request);
        // step0 真实性校验失败，直接拒绝
        if (verifyFailed(identifyResult)) {
            // A REJECT identity status denies the request here regardless of any rule, and the log
            // entry uses the fixed mode FORCE.
            AuthLogModel authLogModel = parseAuthLogModel(request, "FORCE", interfaceName, identifyResult)
                .setType("IDENTITYVERIFY")
                .setResult("FORBIDDEN")
                .setToken(request.getRequestProp("auth_identity_token"))
                .setVerifiedRpcConsumerApp(request.getRequestProp("rpc_auth_verify_app_name"));
            authLogUtils.logForAuth(authLogModel);
            return false;
        }

        if (dynamicConfigManager == null) {
            LOGGER.warn("dynamicConfigManager is null, auth will return true");
            return true;
        }

        // 获取鉴权规则的 DRM dataId
        String authDrmDataId = authDrmDataIdUtils.getBoltDrmDataId(interfaceName, request);
        if (Strings.isNullOrEmpty(authDrmDataId)) {
            LOGGER.warn("targetServiceUniqueName is null, auth will return true");
            return true;
        }

        AuthRuleGroup authRuleGroup = getAuthRuleGroup(authDrmDataId);

        if (authRuleGroup == null || !authRuleGroup.enable()) {
            // A missing or disabled group passes unless the provider config asks to reject
            // requests that have no rule.
            return drmProviderAuthConfig.isRejectRequestWhenNoAuthRule() ? false : true;
        }

        List<AuthRule> allEnabledAuthRules = filterAuthRules(authRuleGroup);
        // An empty list means every rule in the group is disabled, so nothing can deny the
        // request.
        if (allEnabledAuthRules == null || allEnabledAuthRules.isEmpty()) {
            return true;
        }
        // 判断黑名单
        boolean isBlackList = false;
        if (StringUtils.equals("BLACKLIST", authRuleGroup.getType())) {
            isBlackList = true;
        } else if (StringUtils.equals("WHITELIST", authRuleGroup.getType())) {
            isBlackList = false;
        } else {
            // A group type other than BLACKLIST or WHITELIST is treated as no restriction.
            return true;
        }

        // 如果规则包含应用名条件，且身份未校验，需要校验身份
        if (identifyResult == null && authVerification != null
            && isAuthRuleContainAppName(allEnabledAuthRules)) {
            // Lazy identification runs only when some rule compares source.application.id, so
            // getRemoteAppName can prefer the verified app name over the tracer's claimed one.
            identifyResult = authVerification.identify(request);
        }

        // 是否规则命中
        boolean matched = false;
        // 命中的规则
        AuthRule hitAuthRule = null;
        // Rules are tried in the group's order and the first fully matching one wins; later rules
        // are not evaluated.
        for (AuthRule authRule : allEnabledAuthRules) {
            if (matchAuthRule(request, authRule, identifyResult)) {
                matched = true;
                hitAuthRule = authRule;
                break;
            }
        }
        // 获取鉴权模式
        String mode = getMode(isBlackList, hitAuthRule, authRuleGroup);
        boolean isObserverMode = isObserverMode(mode);
        // step1 真实性校验失败，记录鉴权日志
        if (verifyFailed(identifyResult)) {
            // Repeated because the lazy identify above may have produced a REJECT status; here the
            // rule mode applies, so OBSERVER logs the failure but still passes.
            AuthLogModel authLogModel = parseAuthLogModel(request, mode, interfaceName, identifyResult)
                .setType("IDENTITYVERIFY")
                .setResult(isObserverMode ? "PASS" : "FORBIDDEN")
                .setToken(request.getRequestProp("auth_identity_token"))
                .setVerifiedRpcConsumerApp(request.getRequestProp("rpc_auth_verify_app_name"));
            authLogUtils.logForAuth(authLogModel);
            return isObserverMode;
        }

        // step2 规则校验通过，允许访问
        if (isPass(isBlackList, matched)) {
            // Reached when a blacklist has no hit or a whitelist has a hit, as decided by isPass.
            return true;
        }
        // step3 如果开关关闭，直接返回
        if (!isLogWhenAuthRuleHit()) {
            // With logging off the denial is silent: observer mode still returns true, REJECT mode
            // returns false.
            return isObserverMode;
        }

        Object refRules;
        // A blacklist denial is caused by the single hit rule, while a whitelist denial means no
        // rule matched, so all enabled rules are attached to the log.
        if (isBlackList) {
            refRules = hitAuthRule;
        } else {
            refRules = allEnabledAuthRules;
        }

        AuthLogModel authLogModel = parseAuthLogModel(request, mode, interfaceName, identifyResult)
            .setType(authRuleGroup.getType()).setRefRules(refRules)
            .setResult(isObserverMode ? "PASS" : "FORBIDDEN")
            .setVerifiedRpcConsumerApp(request.getRequestProp("rpc_auth_verify_app_name"));

        authLogUtils.logForAuth(authLogModel);
        return isObserverMode;
    }

    /**
     * Blacklist passes when no rule matched, whitelist passes only when one did; e.g.
     * isBlackList=true with matched=true gives false, isBlackList=false with matched=false also
     * gives false.
     */
    protected boolean isPass(boolean isBlackList, boolean matched) {
        return isBlackList && !matched || !isBlackList && matched;
    }

    /**
     * Protocol comes from the request property first and the tracer's protocol tag second; REST
     * services are keyed by the full service string normalised to include version 1.0, other
     * protocols by the text before the first colon.
     */
    protected String getInterfaceName(SofaRequest request) {
        Map<String, String> tagsWithStr = getTagsWithStr();
        //优先判断 SofaRequest 中的 protocol
        Object protocol = request.getRequestProp("protocol");
        if (protocol == null || Strings.isNullOrEmpty(protocol.toString())) {
            //SofaRequest 中获取不到 protocol，则尝试从tracer中获取
            protocol = tagsWithStr.get("protocol");
        }
        String serviceKey;
        if (protocol != null && "rest".equalsIgnoreCase(protocol.toString())) {
            String serviceInfo = request.getTargetServiceUniqueName();
            if (serviceInfo == null) {
                serviceInfo = tagsWithStr.get("service");
            }
            serviceKey = rebuildServiceInfo(serviceInfo);
        } else {
            serviceKey = getInterfaceName(request.getTargetServiceUniqueName());
        }
        return serviceKey;
    }

    /**
     * Reads string tags of the current tracer span; without a span it returns an empty map, so
     * every tag lookup yields null.
     */
    private Map<String, String> getTagsWithStr() {
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan tracerSpan = sofaTraceContext.getCurrentSpan();
        if (tracerSpan == null) {
            return new LinkedHashMap<>();
        }
        return tracerSpan.getTagsWithStr();
    }

    /**
     * Normalises a REST service string to interface:version[:suffix]: "com.foo.Svc" becomes
     * "com.foo.Svc:1.0", "com.foo.Svc:v2" becomes "com.foo.Svc:1.0:v2", while "com.foo.Svc:1.0"
     * and strings with three or more parts are returned unchanged.
     */
    private static String rebuildServiceInfo(String serviceInfo) {
        if (serviceInfo == null) {
            return null;
        }
        String[] info = serviceInfo.split(":");
        if (info.length == 1) {
            serviceInfo = serviceInfo + ":1.0";

        } else if ((info.length == 2) && (!"1.0".equalsIgnoreCase(info[1]))) {
            serviceInfo = info[0] + ":1.0:" + info[1];
        }
        return serviceInfo;
    }

    /**
     * 获取接口名
     * @param targetServiceUniqueName 目标服务唯一名
     * @return 接口名
     */
    protected String getInterfaceName(String targetServiceUniqueName) {
        if (com.alipay.sofa.rpc.common.utils.StringUtils.isEmpty(targetServiceUniqueName)) {
            return targetServiceUniqueName;
        }
        // Keeps the text before the first colon, e.g. "com.foo.Svc:1.0:uid" gives "com.foo.Svc";
        // null or empty input is returned as is.
        int index = targetServiceUniqueName.indexOf(':');
        return (index < 0 ? targetServiceUniqueName : targetServiceUniqueName.substring(0, index));
    }

    protected boolean matchAuthRule(SofaRequest request, AuthRule authRule,
                                    IdentifyResult identifyResult) {
        // Items are combined with AND: every item must match, and a rule without items never
        // matches.
        List<AuthRuleItem> ruleItems = authRule.getRuleItems();
        if (ruleItems == null || ruleItems.size() == 0) {
            return false;
        }
        for (AuthRuleItem ruleItem : ruleItems) {
            if (!matchAuthRuleItem(request, ruleItem, identifyResult)) {
                return false;
            }
        }
        return true;
    }

    protected boolean matchAuthRuleItem(SofaRequest request, AuthRuleItem ruleItem,
                                        IdentifyResult identifyResult) {
        String type = ruleItem.getType();
        String field = ruleItem.getField();
        String operation = ruleItem.getOperation();
        String value = ruleItem.getValue();
        String requestValue;
        // SYSTEM items, in any letter case, read values from the tracer tags or identity result;
        // every other type reads the request property named by field.
        if ("SYSTEM".equalsIgnoreCase(type)) {
            requestValue = getSystemRequestValue(field, identifyResult, request);
        } else {
            requestValue = getCustomRequestValue(request, field);
        }
        return doMatch(requestValue, operation, value);
    }

    /**
     * Maps a fixed set of system field names to request facts; an unknown field yields an empty
     * string rather than null, so EQUAL against a null rule value fails for it.
     */
    protected String getSystemRequestValue(String field, IdentifyResult identifyResult,SofaRequest request) {
        Map<String, String> tagsWithStr = getTagsWithStr();
        if (StringUtils.equals(field, "source.application.id")) {
            return getRemoteAppName(tagsWithStr, identifyResult, request);
        } else if (StringUtils.equals(field, "source.connection.ip")) {
            return tagsWithStr.get("remote.ip");
        } else if (StringUtils.equals(field, "destination.application.id")) {
            return tagsWithStr.get("local.app");
        } else if (StringUtils.equals(field, "destination.service.name")) {
            String serviceInfo = tagsWithStr.get("service");
            if (StringUtils.isBlank(serviceInfo)) {
                return serviceInfo;
            }
            // Drops only the last colon segment, e.g. "com.foo.Svc:1.0" gives "com.foo.Svc" but
            // "com.foo.Svc:1.0:uid" gives "com.foo.Svc:1.0".
            int index = serviceInfo.lastIndexOf(":");
            return index < 0 ? serviceInfo : serviceInfo.substring(0, index);
        } else if (StringUtils.equals(field, "destination.method.name")) {
            return tagsWithStr.get("method");
        } else {
            return "";
        }
    }

    protected String getCustomRequestValue(SofaRequest request, String field) {
        Object requestProp = request.getRequestProp(field);
        // A missing property stays null so it can be told apart from an empty value; other values
        // are converted with String.valueOf.
        if (requestProp == null) {
            return null;
        }
        return String.valueOf(requestProp);
    }

    /**
     * EQUAL and NOT_EQUAL compare directly, null included; REGEX needs the whole request value to
     * match the pattern. IN and NOT_IN split the rule value on commas without trimming, so
     * "appA,appB" with IN matches "appB" but "appA, appB" does not. A null request value is never
     * contained, so NOT_IN returns true for it; unknown operations and REGEX with a null request
     * value return false.
     */
    protected boolean doMatch(String requestValue, String operation, String ruleValue) {
        if (StringUtils.equals(operation, "EQUAL")) {
            return StringUtils.equals(requestValue, ruleValue);
        } else if (StringUtils.equals(operation, "NOT_EQUAL")) {
            return !StringUtils.equals(requestValue, ruleValue);
        } else if (StringUtils.equals(operation, "REGEX")) {
            if (requestValue != null) {
                return Pattern.matches(ruleValue, requestValue);
            }
        }
        if (ruleValue == null) {
            return false;
        }
        Set<String> ruleValueItems = Sets.newHashSet(ruleValue.split(","));
        if (StringUtils.equals(operation, "IN")) {
            return ruleValueItems.contains(requestValue);
        } else if (StringUtils.equals(operation, "NOT_IN")) {
            return !ruleValueItems.contains(requestValue);
        } else {
            return false;
        }
    }

    /**
     * The service-level group wins only when present and enabled; otherwise the application-wide
     * group from AppAuthRuleGroupManager is returned, which authenticate still checks for null and
     * enable().
     */
    protected AuthRuleGroup getAuthRuleGroup(String service) {
        AuthRuleGroup serviceAuthRuleGroup = dynamicConfigManager.getServiceAuthRule(service);
        if (serviceAuthRuleGroup != null && serviceAuthRuleGroup.enable()) {
            return serviceAuthRuleGroup;
        }
        return AppAuthRuleGroupManager.getInstance().getAuthRuleGroup();
    }

    /**
     * Looks for any SYSTEM item on source.application.id across the given rules; authenticate
     * passes only the enabled rules.
     */
    protected boolean isAuthRuleContainAppName(List<AuthRule> authRules) {
        for (AuthRule authRule : authRules) {
            List<AuthRuleItem> ruleItems = authRule.getRuleItems();
            if (ruleItems == null || ruleItems.size() == 0) {
                continue;
            }
            for (AuthRuleItem ruleItem : ruleItems) {
                if ("SYSTEM".equalsIgnoreCase(ruleItem.getType())
                    && StringUtils.equals(ruleItem.getField(),
                        "source.application.id")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获得调用的应用名
     * @param tagsWithStr tracer 中的 tag
     * @param identifyResult 调用方身份
     * @param request 请求
     * @return 调用方应用名
     */
    protected String getRemoteAppName(Map<String, String> tagsWithStr, IdentifyResult identifyResult,
                                          SofaRequest request) {
        // A successfully verified identity overrides the tracer's remote.app tag; with no identity
        // or any non-SUCCESS status the caller-supplied tag is used.
        if (identifyResult != null && identifyResult.getStatus() == IdentifyStatusEnum.SUCCESS) {
            return identifyResult.getAppName();
        }
        return tagsWithStr.get("remote.app");
    }

    protected boolean isObserverModeWhitelist(AuthRuleGroup authRuleGroup) {
        String authType = authRuleGroup.getType();
        if (!StringUtils.equals(authType, "WHITELIST")) {
            return false;
        }
        // Scans the group's full rule list, disabled rules included, so a single OBSERVER rule
        // puts the whole whitelist in observer mode.
        List<AuthRule> authRules = authRuleGroup.getRules();
        if (authRules == null || authRules.size() == 0) {
            return false;
        }
        for (AuthRule authRule : authRules) {
            if (StringUtils.equals("OBSERVER", authRule.getMode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blacklist with a hit: that rule's own mode. Whitelist: OBSERVER if any rule declares it.
     * Otherwise, or when the chosen mode is null or empty, REJECT; e.g. a blacklist with no hit
     * gives REJECT because isObserverModeWhitelist rejects non-WHITELIST groups.
     */
    protected String getMode(boolean isBlackList, AuthRule hitAuthRule,
                             AuthRuleGroup authRuleGroup) {
        String mode = null;
        if (isBlackList && hitAuthRule != null) {
            mode = hitAuthRule.getMode();
        } else if (isObserverModeWhitelist(authRuleGroup)) {
            mode = "OBSERVER";
        }
        if (Strings.isNullOrEmpty(mode)) {
            mode = "REJECT";
        }
        return mode;
    }

    protected boolean isObserverMode(String mode) {
        return StringUtils.equals("OBSERVER", mode);
    }

    /**
     * The per-app setting is a string: "true" or "false" in any case decides directly, anything
     * else including null or empty falls back to the DRM provider config.
     */
    protected boolean isLogWhenAuthRuleHit() {
        String isLogWhenAuthRuleHit = authConfigUtils.getIsLogWhenAuthRuleHit();
        if (Strings.isNullOrEmpty(isLogWhenAuthRuleHit)) {
            return drmProviderAuthConfig.isAuthLogEnabledBoolean();
        }
        if (Boolean.TRUE.toString().equalsIgnoreCase(isLogWhenAuthRuleHit)) {
            return true;
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(isLogWhenAuthRuleHit)) {
            return false;
        }
        return drmProviderAuthConfig.isAuthLogEnabledBoolean();
    }

    /**
     * Same three-way reading as isLogWhenAuthRuleHit, falling back to authVerification; it is only
     * reached from forceAuthIdentify after authVerification was checked non-null.
     */
    protected boolean isForceAuthIdentify() {
        String isForceAuthIdentify = authConfigUtils.getIsForceAuthIdentify();
        if (Strings.isNullOrEmpty(isForceAuthIdentify)) {
            return authVerification.isForceAuthIdentify();
        }
        if (Boolean.TRUE.toString().equalsIgnoreCase(isForceAuthIdentify)) {
            return true;
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(isForceAuthIdentify)) {
            return false;
        }
        return authVerification.isForceAuthIdentify();
    }

    protected IdentifyResult forceAuthIdentify(SofaRequest request) {
        IdentifyResult identifyResult = null;
        if (authVerification != null && isForceAuthIdentify()) {
            identifyResult = authVerification.identify(request);
        }
        return identifyResult;
    }

    /**
     * Always true here; a subclass can override it to switch all rule checks off, making
     * authenticate pass before any identity check.
     */
    protected boolean enableAuthRule() {
        return true;
    }

    protected List<AuthRule> filterAuthRules(AuthRuleGroup authRuleGroup) {
        if (authRuleGroup == null || !authRuleGroup.enable()) {
            return null;
        }
        List<AuthRule> authRules = authRuleGroup.getRules();
        if (authRules == null || authRules.size() == 0) {
            return null;
        }
        List<AuthRule> allEnabledAuthRules = Lists.newArrayList();
        for (AuthRule authRule : authRules) {
            if (!authRule.enable()) {
                continue;
            }
            allEnabledAuthRules.add(authRule);
        }
        return allEnabledAuthRules;
    }

    /**
     * Fills the fields shared by every log entry; logicResult is always FORBIDDEN because this
     * class writes logs only for denials, while the caller's setResult records PASS when observer
     * mode lets the request through.
     */
    protected AuthLogModel parseAuthLogModel(SofaRequest request, String mode,
                                             String interfaceName, IdentifyResult identifyResult) {
        return new AuthLogModel()
            .setServiceInfo(request.getTargetServiceUniqueName())
            .setMode(mode)
            .setInterfaceName(interfaceName)
            .setLogicResult("FORBIDDEN")
            .setVerifiedConsumerApp(identifyResult == null ? "" : identifyResult.getAppName())
            .setMethodName(request.getMethodName())
            .setProviderApp(request.getTargetAppName());
    }

    protected boolean verifyFailed(IdentifyResult identifyResult) {
        // Only an explicit REJECT status counts as failure; a null result, meaning identity was
        // not checked, or any other status does not.
        return identifyResult != null && identifyResult.getStatus() == IdentifyStatusEnum.REJECT;
    }

}
