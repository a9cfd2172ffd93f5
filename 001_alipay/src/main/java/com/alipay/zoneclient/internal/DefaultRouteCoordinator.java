/*
 * Keeps DRM-managed routing settings for one application and passes each pushed value on to the
 * routing collaborators. Each @DAttribute field has a setter that logs the push, hands the value
 * to ZoneRouteStrategy, RouteValidation or DomainConvertStrategy, and sometimes caches the raw
 * string. Several getters read the live state back from those collaborators instead of the field.
 * The three collaborators must be injected before init or any setter runs, because those methods
 * dereference them. The current unCompress value is read whenever an elastic or decision rule
 * version arrives.
 */
package com.alipay.zoneclient.internal;

import com.alibaba.common.lang.StringUtil;
import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.policy.constants.DrmPolicyEnum;
import com.alipay.routeclient.DomainConvertStrategy;
import com.alipay.routeclient.RouteCoordinator;
import com.alipay.routeclient.RouteValidation;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.zoneclient.internal.parser.DecisionRuleInfo;
import com.alipay.zoneclient.internal.parser.ElasticRuleInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API类,协调路由决策与DRM交互
 */
@DResource(id = DefaultRouteCoordinator.RESOURCE_ID)
public class DefaultRouteCoordinator implements RouteCoordinator {

    /**  ログユーティリティ  */
    private static final Logger logger = LoggerFactory.getLogger("ROUTE_CLIENT_DRM");

    /**
     * 资源id
     */
    final static String RESOURCE_ID = "com.alipay.routeclient.DefaultRouteCoordinator";

    /**路由决策 */
    private RouteValidation routeValidation;
    /**
     * Nearly every method calls this strategy, at least for the app name used in logs, so a null
     * here fails on the first init or push.
     */
    private ZoneRouteStrategy zoneRouteStrategy;
    /**
     * Backs both IDC settings: their setters write to it and their getters read from it.
     */
    private DomainConvertStrategy domainConvertStrategy;


    /**
     * ZONE的VIP信息
     */
    @DAttribute(globalScope = "routeClient", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String zoneInfo;

    /**
     * 弹性规则版本
     */
    @DAttribute(globalScope = "routeClient", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String elasticRuleVersion;

    /**
     * zone着色规则，格式为COLOR_A:zone1,zone2;COLOR_B:zone3
     */
    @DAttribute(globalScope = "zoneColor", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String zoneColor;

    /** 是否开启基于分组权重的rpc路由 */
    @DAttribute(globalScope = "rpcRouteByGroupWeight", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String rpcRouteByGroupWeight;

    /**
     * setGrayKey stores the pushed value in routeValidation rather than in this field, and
     * getGrayKey reads it back from there.
     */
    @DAttribute
    private String grayKey;
    /**
     * 是否启用按机房IDC就近调用机制
     */
    @DAttribute(globalScope = "idcDomainSwitch", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String idcDomainSwitch;
    /**
     * 按机房IDC就近调用机制作用域
     */
    @DAttribute(globalScope = "idcDomainScope", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String idcDomainScope;
    /**
     * RPC压测白名单
     */
    @DAttribute(globalScope = "whiteListRPCLoadTest", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String whiteListRPCLoadTest;

    /**
     * DR标记开关
     */
    @DAttribute(globalScope = "routeClient", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String drFlagEnable;
    /**
     * 更新弹性规则和路由决策规则时使用的unCompress标志，默认为true
     */
    @DAttribute(globalScope = "routeClient", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String unCompress = "true";
    /**
     * 灰度控制开关
     */
    @DAttribute(globalScope = "routeClient", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String grayEnable;

    /**
     * 路由决策规则开关
     */
    @DAttribute(globalScope = "routeClient", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String decisionRuleSwitchEnable;

    /**
     * 路由决策规则版本
     */
    @DAttribute(globalScope = "routeClient", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String decisionRuleVersion;

    /**
     * Forwarded to zoneRouteStrategy.setPlannedInfo and also cached here for getPlanInfo.
     */
    @DAttribute(globalScope = "routeClient", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String planInfo;

    /**
     * 初始化操作，以ZoneRouteStrategy的appName注册DRM资源，需在设置ZoneRouteStrategy之后调用
     */
    @Override
    public void init() {
        // Registers under the fixed RESOURCE_ID, using the strategy's app name as the DRM scope.
        DRMClient.getInstance().register(this, zoneRouteStrategy.getAppName());
        LogUtil.info(logger, "app:" + zoneRouteStrategy.getAppName() + " 初始化DefaultRouteCoordinator完成！！！");
    }

    /**
     * Builds a per-instance resource id so several coordinators in one app register separately;
     * for example, instanceId "a1" gives RESOURCE_ID + "-a1".
     */
    @Override
    public void init(String instanceId) {
        String resourceId = RESOURCE_ID + "-" + instanceId;
        DistributedResource resource = DRMClient.getInstance().register(this, zoneRouteStrategy.getAppName(), resourceId);
        // A null registration result means DRM did not bind this object, so startup is stopped
        // with an exception instead of running without pushes.
        if (resource == null) {
            logger.error("[zoneClient] init drm failed, instanceId = {}, appName = {}", instanceId, zoneRouteStrategy.getAppName());
            throw new RuntimeException("init drm resource failed");
        }

        if (logger.isInfoEnabled()) {
            logger.info("[zoneClient] init drm success, instanceId = {}", instanceId);
        }
    }

    /**
     * Reports the flag the strategy currently holds as "true" or "false", not the last raw string
     * pushed.
     */
    public String getIdcDomainSwitch() {
        boolean status = domainConvertStrategy.ifIdcDomainSwitch();
        if (status) {
            return "true";
        } else {
            return "false";
        }
    }

    @Override
    public void setIdcDomainSwitch(String idcDomainSwitch) {
        LogUtil.info(logger, "app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! idcDomainSwitch=" + idcDomainSwitch);
        // The raw string is passed on unparsed, so domainConvertStrategy decides how it is read.
        domainConvertStrategy.updateIdcDomainFlag(idcDomainSwitch);
    }

    public String getGrayKey() {
        return routeValidation.getGrayValue();
    }

    @Override
    public void setGrayKey(String grayKey) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收到DRM更新请求！key=grayKey ,value=" + grayKey);
        routeValidation.setGrayValue(grayKey);
        // Reads the value back through routeValidation, so the log shows what was actually stored.
        LogUtil.info(logger, "app:" + zoneRouteStrategy.getAppName() + " 更新灰度发布key为:[" + getGrayKey() + "]");
    }

    public String getZoneInfo() {
        // Gives the strategy's current VIP list as a string, which can differ from the last raw
        // push.
        return zoneRouteStrategy.vipListToString();
    }

    @Override
    public void setZoneInfo(String zoneInfo) {
        String appName = zoneRouteStrategy.getAppName();
        logger.warn("app:" + appName + " 接收到DRM更新请求!zoneInfo=" + zoneInfo);
        // A blank push is ignored, so an empty value never clears the existing zone routes.
        if (StringUtil.isNotBlank(zoneInfo)) {
            zoneRouteStrategy.updateZoneRoute(zoneInfo);
            LogUtil.info(logger, "app:" + appName + " 更新[" + zoneInfo + "]的路由权值为:[" + getZoneInfo() + "]");
        } else {
            logger.warn("app:" + appName + " 接收到的规则为空, 不更新");
        }
    }

    public String getElasticRuleVersion() {
        return elasticRuleVersion;
    }

    @Override
    public void setElasticRuleVersion(String elasticRuleVersion) {
        String appName = zoneRouteStrategy.getAppName();
        // "0" is only a log label used when no elastic rule has been loaded yet.
        String version = "0";
        ElasticRuleInfo elasticRuleInfo = zoneRouteStrategy.getElasticRuleInfo();
        if (elasticRuleInfo != null) {
            version = elasticRuleInfo.getVersion();
        }
        logger.warn("app:" + appName + " 接收到DRM更新弹性规则请求, 当前版本:" + version +", unCompress:"+unCompress);
        // The decompression flag is whatever unCompress holds right now; any value other than
        // "true" (case-insensitive) passes false.
        zoneRouteStrategy.updateElasticRule(elasticRuleVersion, Boolean.valueOf(unCompress));
        // Set only after updateElasticRule returns, so if the update throws, the cached version
        // stays at the previous value.
        this.elasticRuleVersion = elasticRuleVersion;
        LogUtil.info(logger, "app:" + appName + " 弹性规则版本从" + version + "更新为:" + elasticRuleVersion);
    }

    public String getIdcDomainScope() {
        return domainConvertStrategy.getIdcDomainScope();
    }

    @Override
    public void setIdcDomainScope(String idcDomainScope) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! idcDomainScope=" + idcDomainScope);
        domainConvertStrategy.setIdcDomainScope(idcDomainScope);
        LogUtil.info(logger, "app:" + zoneRouteStrategy.getAppName() + " 更新idcDomainScope为:["+idcDomainScope);
    }

    public String getZoneColor() {
        return zoneColor;
    }

    @Override
    public void setZoneColor(String zoneColor) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! zoneColor=" + zoneColor);
        // Success is logged only when the rule string is accepted; a rejected string leaves the
        // old coloring in place.
        boolean updated = updateZoneColor(zoneColor);
        if (updated) {
            LogUtil.info(logger, "app:" + zoneRouteStrategy.getAppName() + " 更新zonecolor为:[" + zoneColor + "]");
        }
    }

    /**
     * Parses "COLOR:zone,zone;COLOR:zone" into a color-to-zones map and returns false, changing
     * nothing, if the string is malformed. For example, " a:z1,z2;b:z3 " becomes {A:[Z1,Z2],
     * B:[Z3]}. Zone names are upper-cased too.
     */
    private boolean updateZoneColor(String zoneColorStrategy) {
        ConcurrentMap<String, List<String>> tempColorZoneListMap = new ConcurrentHashMap<String, List<String>>();
        // A null or empty string skips parsing and applies an empty map, which leaves every zone
        // uncolored. A whitespace-only string passes this check, trims to "", and is then rejected
        // as malformed.
        if (!StringUtil.isEmpty(zoneColorStrategy)) {
            // 统一转换成大写
            zoneColorStrategy = zoneColorStrategy.trim().toUpperCase();
            // 将字符串按照分号切分
            String[] colorString = zoneColorStrategy.split(";");
            // 检查有没有重复配色的zone
            List<String> all = new ArrayList<String>();
            for (String color : colorString) {
                // 将每一个颜色配置按照冒号切分
                String[] colorZoneString = color.split(":");
                // Each entry needs exactly one colon with text on both sides. "A", "A:" and
                // "A:Z1:Z2" are all rejected.
                if (colorZoneString.length != 2) {
                    logger.error("drm推送着色规则有误!");
                    return false;
                }
                // 不允许重复配色
                if (tempColorZoneListMap.containsKey(colorZoneString[0])) {
                    logger.error("drm推送着色规则有误, 有重复配色!");
                    return false;
                }
                // 将zone按照逗号切分存于List
                List<String> colorZones = Arrays.asList(colorZoneString[1].split(","));
                tempColorZoneListMap.put(colorZoneString[0], colorZones);
                all.addAll(colorZones);
            }
            // 检查有没有重复的zone存在
            Set<String> distinctZones = new HashSet<String>();
            distinctZones.addAll(all);
            // Catches a zone listed twice in any entry. For "A:Z1;B:Z1", all has 2 items but the
            // set has 1, so the string is rejected. "A:Z1,Z1" is also rejected.
            if (distinctZones.size() != all.size()) {
                logger.error("drm推送着色规则有误, 同一个zone有多种颜色!");
                return false;
            }
        } else {
            LogUtil.info(logger, "着色规则推送为空, 所有zone为无色状态!");
        }
        // The map is complete before it is handed over, so a string rejected part way through
        // never applies a partial coloring.
        zoneRouteStrategy.updateZoneColor(tempColorZoneListMap);
        // Caches the trimmed, upper-cased form, so getZoneColor returns that rather than the raw
        // push.
        zoneColor = zoneColorStrategy;
        return true;
    }

    public String getWhiteListRPCLoadTest() {
        return zoneRouteStrategy.getWhiteListRPCLoadTest();
    }

    @Override
    public void setWhiteListRPCLoadTest(String whiteListRPCLoadTest) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! whiteListRPCLoadTest=" + whiteListRPCLoadTest);
        zoneRouteStrategy.setWhiteListRPCLoadTest(whiteListRPCLoadTest);
        this.whiteListRPCLoadTest = whiteListRPCLoadTest;
        // Reads the value back from the strategy, so the log shows what it actually holds.
        LogUtil.info(logger, "app:" + zoneRouteStrategy.getAppName() + " 更新whiteListRPCLoadTest为:["+ getWhiteListRPCLoadTest() + "]");
    }

    public String getRpcRouteByGroupWeight() {
        return zoneRouteStrategy.isRpcRouteByGroupWeight() ? "true" : "false";
    }

    @Override
    public void setRpcRouteByGroupWeight(String rpcRouteByGroupWeight) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! rpcRouteByGroupWeight=" + rpcRouteByGroupWeight);
        // An empty push is ignored. Otherwise, any value other than "true" (case-insensitive)
        // disables group-weight routing; for example, "yes" disables it.
        if (!StringUtil.isEmpty(rpcRouteByGroupWeight)) {
            zoneRouteStrategy.updateRpcRouteByGroupWeight(Boolean.valueOf(rpcRouteByGroupWeight));
            this.rpcRouteByGroupWeight = rpcRouteByGroupWeight;
            LogUtil.info(logger, "app:" + zoneRouteStrategy.getAppName() + " 更新rpcRouteByGroupWeight为:[" + rpcRouteByGroupWeight + "]");
        }

    }

    public String getDrFlagEnable() {
        return drFlagEnable;
    }

    public void setDrFlagEnable(String drFlagEnable) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! drFlagEnable=" + drFlagEnable);
        // A null or unrecognized value disables the DR flag, because Boolean.valueOf returns
        // false.
        zoneRouteStrategy.updateDrFlagEnable(Boolean.valueOf(drFlagEnable));
        // Keeps the raw string even when it was read as false.
        this.drFlagEnable = drFlagEnable;
    }

    public String getUnCompress() {
        return unCompress;
    }

    /**
     * Only stores the value; it takes effect on the next setElasticRuleVersion or
     * setDecisionRuleVersion call.
     */
    public void setUnCompress(String unCompress) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! unCompress=" + unCompress);
        this.unCompress = unCompress;
    }

    public String getGrayEnable() {
        return grayEnable;
    }

    public void setGrayEnable(String grayEnable) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! grayEnable=" + grayEnable);
        // The raw string goes to the strategy unparsed, and the field caches it for the getter.
        zoneRouteStrategy.updateGrayEnable(grayEnable);
        this.grayEnable = grayEnable;
    }

    /**
     * This and the two setters below must run before init, since init and every push depend on the
     * injected collaborators.
     */
    public void setRouteValidation(RouteValidation routeValidation) {
        this.routeValidation = routeValidation;
    }

    public void setZoneRouteStrategy(ZoneRouteStrategy zoneRouteStrategy) {
        this.zoneRouteStrategy = zoneRouteStrategy;
    }

    public void setDomainConvertStrategy(DomainConvertStrategy domainConvertStrategy) {
        this.domainConvertStrategy = domainConvertStrategy;
    }

    public String getDecisionRuleVersion() {
        return decisionRuleVersion;
    }

    public void setDecisionRuleVersion(String decisionRuleVersion) {
        String appName = zoneRouteStrategy.getAppName();
        // "0" is only a log label used when no decision rule has been loaded yet.
        String version = "0";
        DecisionRuleInfo decisionRuleInfo = zoneRouteStrategy.getDecisionRuleInfo();
        if (decisionRuleInfo != null) {
            version = decisionRuleInfo.getVersion();
        }
        logger.warn("app:" + appName + " 接收到DRM更新路由决策规则请求, 当前版本:" + version +", unCompress:"+unCompress);
        // Follows the same flow as setElasticRuleVersion and reads the current unCompress for
        // decompression.
        zoneRouteStrategy.updateDecisionRule(decisionRuleVersion, Boolean.valueOf(unCompress));
        // Updated only after updateDecisionRule returns, so if it throws, the previous version
        // stays cached.
        this.decisionRuleVersion = decisionRuleVersion;
        LogUtil.info(logger, "app:" + appName + " 路由决策规则版本从" + version + "更新为:" + decisionRuleVersion);
    }

    public String getDecisionRuleSwitchEnable() {
        return decisionRuleSwitchEnable;
    }

    public void setDecisionRuleSwitchEnable(String decisionRuleSwitchEnable) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! decisionRuleSwitchEnable=" + decisionRuleSwitchEnable);
        // Passed on as a raw string, so parsing it is left to the strategy.
        zoneRouteStrategy.updateDecisionRuleSwitchEnable(decisionRuleSwitchEnable);
        this.decisionRuleSwitchEnable = decisionRuleSwitchEnable;
    }

    public String getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(String planInfo) {
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 接收drm 推送! planInfo=" + planInfo);
        zoneRouteStrategy.setPlannedInfo(planInfo);
        this.planInfo = planInfo;
        // Logged at warn level after the strategy has taken the plan.
        logger.warn("app:" + zoneRouteStrategy.getAppName() + " 更新计划成功! planInfo=" + planInfo);

    }
}
