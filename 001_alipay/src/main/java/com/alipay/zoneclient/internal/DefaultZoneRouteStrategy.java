/*
 * Parses zone, elastic and decision rule strings into cached rule objects, then answers routing
 * and lookup queries from those objects. init and the update methods install rules, and a parse
 * result replaces the cached object only when it is non-null, so a failed parse keeps the previous
 * rules. Routing turns a uid string into an int, where a trailing letter A to J marks load-test
 * traffic. It builds a RouteContext carrying the gray direction and DR flag, and delegates to the
 * RequestRoute held by ZoneRouteInfo, falling back to the default G zone. Methods that read
 * through getZoneRouteInfo throw ZoneClientException until a zone rule has parsed successfully.
 */
package com.alipay.zoneclient.internal;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alipay.antvip.client.AntVipClient4CE;
import com.alipay.common.tracer.util.LoadTestUtil;
import com.alipay.routeclient.CityIdcInfo;
import com.alipay.routeclient.ConstantsStrategy;
import com.alipay.routeclient.DisasterStatusEnum;
import com.alipay.routeclient.DomainConvertStrategy;
import com.alipay.routeclient.DrCommonCode;
import com.alipay.routeclient.DrMetaInfo;
import com.alipay.routeclient.DrRuleInfo;
import com.alipay.routeclient.ElasticInfo;
import com.alipay.routeclient.ElasticMethodStateEnum;
import com.alipay.routeclient.ElasticStatusEnum;
import com.alipay.routeclient.ElasticUidPlan;
import com.alipay.routeclient.FailoverContext;
import com.alipay.routeclient.FlowRule;
import com.alipay.routeclient.FlowRuleGroup;
import com.alipay.routeclient.GrayConstant;
import com.alipay.routeclient.GrayRouteInfo;
import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.IdcZoneInfo;
import com.alipay.routeclient.PlannedInfo;
import com.alipay.routeclient.RequestRoute;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouteValidation;
import com.alipay.routeclient.RouterValue;
import com.alipay.routeclient.UidMultiRange;
import com.alipay.routeclient.UidRange;
import com.alipay.routeclient.UidZone;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.routeclient.ZoneStatusEnum;
import com.alipay.routeclient.api.VipAddressCallback;
import com.alipay.routeclient.api.ZoneRuleUpdateCallback;
import com.alipay.zoneclient.internal.drflag.DrFlagMerger;
import com.alipay.zoneclient.internal.drflag.RouteContext;
import com.alipay.zoneclient.internal.parser.DecisionRuleInfo;
import com.alipay.zoneclient.internal.parser.DrStatusEnum;
import com.alipay.zoneclient.internal.parser.ElasticRuleInfo;
import com.alipay.zoneclient.internal.parser.ElasticRuleInfoParser;
import com.alipay.zoneclient.internal.parser.RuleInfoParser;
import com.alipay.zoneclient.internal.parser.ZoneInfoFilter;
import com.alipay.zoneclient.internal.parser.ZoneInfoParser;
import com.alipay.zoneclient.internal.parser.ZoneRouteInfo;
import com.alipay.zoneclient.support.VipUtil;
import com.alipay.zoneclient.support.VipZoneInfo;
import com.alipay.zoneclient.zoneapi.EidConstant;
import com.alipay.zoneclient.zoneapi.ExceptionCode;
import com.alipay.zoneclient.zoneapi.TimeoutException;
import com.alipay.zoneclient.zoneapi.ZoneClientException;
import com.alipay.zoneclient.zoneapi.core.ElasticMethodHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Rule installers, updateZoneColor and addZoneRuleUpdateCallback are synchronized on this
 * instance, while the routing and query methods read the fields without locking.
 */
public class DefaultZoneRouteStrategy implements ZoneRouteStrategy {
    private static final Logger logger = LoggerFactory.getLogger(DefaultZoneRouteStrategy.class);

    public static final String RANDOM = "RANDOM";

    public static final String UID = "UID";

    /**
     * 带权重的轮询
     */
    private WeightedRoundRobin weightedRoundRobin;

    /**
     * 默认生产机房
     */
    private DefaultZone defaultGzone;

    /**
     * 默认c机房
     */
    private DefaultZone defaultCzone;

    /**
     * 路由校验
     */
    private RouteValidation routeValidation;

    /**
     * vip 回调函数
     */
    private VipAddressCallback vipAddressCallback;

    /**
     * Replaced wholesale by setZoneRuleUpdateCallbacks, where null becomes an empty list, and
     * appended to by addZoneRuleUpdateCallback. Each callback receives the first flow rule after
     * every successful zone rule parse.
     */
    private List<ZoneRuleUpdateCallback> zoneRuleUpdateCallbacks = new ArrayList<ZoneRuleUpdateCallback>();

    /**
     * 应用名
     */
    private String appName;

    /**
     * 路由规则实例ID
     */
    private String instanceId;

    /**
     * 异地vip摘除策略接口
     */
    private DomainConvertStrategy domainConvertStrategy;

    /**
     * 染色zonelist
     */
    private ConcurrentMap<String, List<String>> colorZoneListMap = new ConcurrentHashMap<String, List<String>>();

    /**
     * 染色zonemap
     */
    private ConcurrentMap<String, String> zoneColorMap = new ConcurrentHashMap<String, String>();

    /**
     * uid 转化字符
     */
    private static final String CONVERTUID_STRING = "ABCDEFGHIJ";

    /**
     * rpc白名单
     */
    @Deprecated
    private String whiteListRPCLoadTest;

    /**
     * 白名单接口
     */
    private Set<String> whiteRPCTestSet = new HashSet<String>();

    /**
     * dr标志开关
     */
    private boolean drFlagEnable;

    /**
     * 调用支持按机房权重RPC路由服务化框架标志
     */
    private boolean rpcRouteByGroupWeight = false;

    /**
     * 缓存 ElasticRuleInfo
     */
    private ElasticRuleInfo elasticRuleInfo;
    
    /**
     * 路由决策规则切换（手动配置）
     */
    private boolean decisionRuleSwitchEnable = false;

    /**
     * 业务分组策略
     */
    private DecisionRuleInfo decisionRuleInfo;

    /**
     * 缓存原始字符串
     */
    private String zoneInfoStr;

    /**
     * 缓存需要的规则信息，通过计算得来
     */
    private ZoneRouteInfo zoneRouteInfo;

    /**
     * 弹性计划信息
     */
    private PlannedInfo plannedInfo;

    /**
     * 是否开启灰度zone
     */
    @Deprecated
    private boolean grayEnable;

    /**
     * The order matters: appName must be set before initZoneRouteInfo, because the parser receives
     * it, and the callbacks must be set before it so they fire on the first parse. instanceId is
     * not set here, so the rule is written locally under whatever setInstanceId stored earlier.
     */
    @Override
    public void init(RouteStrategyConfig strategyConfig) {
        setAppName(strategyConfig.getAppName());
        setVipAddressCallback(strategyConfig.getVipAddressCallback());
        setZoneRuleUpdateCallbacks(strategyConfig.getZoneRuleUpdateCallbacks());
        initZoneRouteInfo(strategyConfig.getVipList());
        initElasticRule(strategyConfig.getElasticRuleStr());
        initDecisionRuleInfo(strategyConfig.getDecisionRuleStr());

    }

    @Override
    public boolean isZoneRouteInfoInitialized() {
        return zoneRouteInfo != null;
    }

    @Override
    public boolean isElasticInfoInitialized() {
        return elasticRuleInfo != null;
    }

    @Override
    public boolean isDecisionRuleInfoInitialized() {
        return decisionRuleInfo != null;
    }

    /**
     * A null parse result leaves the previously installed decision rules untouched. An unparseable
     * update therefore never clears working rules.
     */
    private synchronized void initDecisionRuleInfo(String decisionRuleInfoStr) {
        DecisionRuleInfo decisionRuleInfo = RuleInfoParser.parse(decisionRuleInfoStr);
        if (decisionRuleInfo != null) {
            //只有解析成功后赋值
            this.decisionRuleInfo = decisionRuleInfo;
        }

    }

    /**
     * Same keep-on-failure rule as the decision rules: elasticRuleInfo stays null, or keeps its
     * old value, when parsing returns null.
     */
    private synchronized void initElasticRule(String elasticInfoStr) {

        ElasticRuleInfo elasticRuleInfo = ElasticRuleInfoParser.parse(elasticInfoStr);
        if (elasticRuleInfo != null) {
            //解析成功后赋值
            this.elasticRuleInfo = elasticRuleInfo;
        }

    }

    /**
     * Installs a new zone rule string and then notifies the VIP callback and the update callbacks.
     * Callers are init, updateStrategy and updateZoneRoute; all of them pass through this
     * synchronized method.
     */
    private synchronized void initZoneRouteInfo(String zoneInfoStr) {

        // The raw string is stored before parsing, so vipListToString reflects the latest input
        // even when the parse fails and the old ZoneRouteInfo stays in effect.
        this.zoneInfoStr = zoneInfoStr;
        ZoneRouteInfo zoneRouteInfo = ZoneInfoParser.parse(zoneInfoStr, appName, zoneColorMap);
        if (zoneRouteInfo != null) {

            ZoneInfo curZone = zoneRouteInfo.getCurZone();
            // Filtering runs only while the current zone reports RUNNING; in any other status the
            // parsed rules are kept unfiltered.
            if (ZoneStatusEnum.RUNNING.name().equals(curZone.getStatus())) {
                //当前zone为可用状态才会执行过滤操作
                ZoneInfoFilter.filter(zoneRouteInfo);
            }

            //设置默认g c机房
            defaultGzone = zoneRouteInfo.getDefaultGZone();
            defaultCzone = zoneRouteInfo.getDefaultCZone();
            // The route info is assigned before the callbacks run, so any callback that queries
            // this strategy already sees the new rules.
            this.zoneRouteInfo = zoneRouteInfo;

            //回调更新vip
            List<FlowRule> flowRules = zoneRouteInfo.getFlowRules();
            // The VIP callback receives every flow rule, while the update callbacks below get only
            // the first one. A parsed rule with an empty flow rule list would throw at that
            // get(0).
            if (vipAddressCallback != null) {
                vipAddressCallback.callback(flowRules);
            }

            //回调更新规则 默认选择第一个vip 地址作为通用地址
            FlowRule flowRule = flowRules.get(0);
            for (ZoneRuleUpdateCallback zoneRuleUpdateCallback : zoneRuleUpdateCallbacks) {
                zoneRuleUpdateCallback.callback(flowRule);
            }

            //存入本地
            DefaultRuleAcquire.writeRouteRule(instanceId, zoneInfoStr);
        }

    }

    /**
     * Builds a weighted chooser over a group's zones, keyed by zone name with each zone's route
     * weight. It returns null for a null group, and callers take the chooser's pick as the target
     * zone name.
     */
    private WeightedRoundRobin getWeightedRoundRobin(FlowRuleGroup zoneGroup, boolean isFilterNoRzoneConrrespond) {

        WeightedRoundRobin roundRobin = null;
        if (zoneGroup != null) {

            ConcurrentMap<String, Integer> infoMaps = new ConcurrentHashMap<String, Integer>();
            for (ZoneInfo zone : zoneGroup.getZones()) {

                int weight = zone.getRouteWeigth();
                // With filtering on, a zone whose IDC lists no R zone gets weight 0 instead of
                // being removed. For example, zones A(50) and B(50) where only A has an R zone
                // become A=50, B=0.
                if (isFilterNoRzoneConrrespond) {
                    //过滤没有R zone配置的zone
                    boolean hasRzone = false;
                    List<IdcZoneInfo> idcZones = zone.zoneIdcGet().getZones();
                    for (IdcZoneInfo idcZone : idcZones) {
                        if (idcZone.rzoneIs()) {
                            hasRzone = true;
                            break;
                        }
                    }

                    if (!hasRzone) {
                        weight = 0;
                    }
                }

                // putIfAbsent keeps the first weight seen if the same zone name appears twice in
                // the group.
                infoMaps.putIfAbsent(zone.getZoneName(), weight);
            }
            roundRobin = new WeightedRoundRobin(infoMaps);
        }
        return roundRobin;
    }

    /**
     * Routes through the rule's RequestRoute. When a target app is named, the chosen zone is kept
     * only if that app has a VIP there. Otherwise the result is the default G zone for the
     * request's gray direction, with RPC gray selection when rpcGrayZoneFlag is set.
     */
    private ZoneInfo compute(RouteContext routeContext, String targetAppName, boolean rpcGrayZoneFlag) {

        RequestRoute route = getZoneRouteInfo().getRoute();
        ZoneInfo result = route.doRoute(routeContext);
        if (result != null) {
            if (StringUtil.isNotBlank(targetAppName)) {
                if (isVipExist(targetAppName, result.getZoneName())) {
                    return result;
                } else {
                    //目标机房vip不存在时降级到默认生产机房
                    return getDefaultGzone(rpcGrayZoneFlag, routeContext.getInGray());
                }
            } else {
                return result;
            }
        }

        // A null route result also falls back to the default G zone, the same way a missing VIP
        // does.
        return getDefaultGzone(rpcGrayZoneFlag, routeContext.getInGray());
    }

    /**
     * Reports whether the last character, upper-cased, is one of A to J. "1234B" and "1234b" are
     * marked, while "1234" is not, because a digit has no index in CONVERTUID_STRING. A null or
     * blank uid throws.
     */
    public boolean checkMarkUid(String uid) {
        if (StringUtil.isBlank(uid)) {
            throw new ZoneClientException("传入的uid为空!");
        }
        String endStr = uid.substring(uid.length() - 1);
        String end = endStr.toUpperCase();

        return CONVERTUID_STRING.indexOf(end) >= 0;
    }

    /**
     * Marked uids have their trailing letter replaced by its position in CONVERTUID_STRING before
     * parsing. For example, "12C" becomes "122", because C is at index 2.
     */
    private int uidConvert(String uid, boolean ifMark) {
        if (ifMark) {
            //压测uid转义
            String endStr = uid.substring(uid.length() - 1);
            String end = endStr.toUpperCase();
            int index = CONVERTUID_STRING.indexOf(end);

            // String.replace swaps every occurrence of that character, not only the last one.
            uid = uid.replace(endStr, String.valueOf(index));
        }
        try {
            // Any text that does not parse as an int, such as "12a3" or an out-of-range number,
            // ends here as ZoneClientException.
            return Integer.valueOf(uid);
        } catch (Exception e) {
            logger.error("传入的uid不正确,uid:" + uid);
            throw new ZoneClientException("传入的uid格式不正确, 压测标示位不在A~J范围！");
        }
    }

    /**
     * Turns the requested gray direction into the one actually needed. Going into gray from a gray
     * zone, or out of gray from a prod zone, collapses to NOT_IN_GRAY. Any value other than the
     * three GrayConstant codes throws.
     */
    private int convertInGray(int inGray) {
        int newInGray = inGray;
        ZoneInfo localZone = getLocalZone();
        if (GrayConstant.isInGray(inGray) && localZone.isGray() ||
                GrayConstant.isOutGray(inGray) && !localZone.isGray()) {
            //本地zone已处于目标环境,无需跨环境路由
            newInGray = GrayConstant.NOT_IN_GRAY;
        }

        // Validation runs after the collapse, so an invalid input code is still rejected even when
        // the local zone is already in the target environment.
        if (newInGray != GrayConstant.NOT_IN_GRAY && newInGray != GrayConstant.IN_GRAY && newInGray != GrayConstant.OUT_GRAY) {
            throw new ZoneClientException("请求参数错误，inGray=" + inGray);
        }
        return newInGray;
    }

    /**
     * Maps a target environment flag to a direction code: prod to gray gives IN_GRAY, gray to prod
     * gives OUT_GRAY, and staying in the same environment gives NOT_IN_GRAY.
     */
    private int convertIsGray(boolean isGray) {
        ZoneInfo localZone = getLocalZone();
        if (!localZone.isGray() && isGray) {
            //从生产环境到灰度环境
            return GrayConstant.IN_GRAY;
        }

        if (localZone.isGray() && !isGray) {
            //从灰度环境到生产环境
            return GrayConstant.OUT_GRAY;
        }

        return GrayConstant.NOT_IN_GRAY;
    }

    /**
     * Normal uid routing. It resolves the gray direction, builds the route context, and parses the
     * uid. It answers the two legacy sentinel uids directly, then fills the context and hands it
     * to compute.
     */
    @Override
    public ZoneInfo route(RouterValue routerValue) {
        // 根据本地zone是否为灰度机房转换灰度路由标志
        int inGray = convertInGray(routerValue.getInGray());

        // The context is built from the current rules, the drFlagEnable switch, the request's DR
        // flag, and the already converted gray direction.
        RouteContext routeContext = DrFlagMerger.getRouteContext(getZoneRouteInfo(), drFlagEnable, routerValue.getDrFlag(), inGray);

        String uidStr = routerValue.getUidValue();
        boolean isMark = checkMarkUid(uidStr);
        int uid = uidConvert(uidStr, isMark);

        String grayZone = routerValue.getGrayZone();
        String grayKey = routerValue.getGrayKey();
        //判断是否是灰度机房发起
        boolean rpcGrayZoneFlag = routerValue.getRpcGrayZoneFlag() == null ? false : routerValue.getRpcGrayZoneFlag();
        // The sentinel uids return before the grayKey lookup and before rpcGrayZoneFlag is masked
        // by rpcRouteByGroupWeight. So "-1" yields the default G zone for the gray direction, and
        // "-2" yields the default C zone.
        if (uid == -1) { //兼容老版本逻辑
            return getDefaultGzone(rpcGrayZoneFlag, inGray);
        } else if (uid == -2) { //兼容老版本C机房调用
            return getDefaultCzone(rpcGrayZoneFlag);
        }

        // A non-blank grayKey overrides any grayZone given in the request, using the zone name
        // that routeValidation resolves for it.
        if (StringUtil.isNotBlank(grayKey)) {
            grayZone = routeValidation.getZoneNameFromKey(grayKey);
        }
        //容错,避免如果配置了rpcRouteByGroupWeight开关时rpcGrayZoneFlag一直为true
        rpcGrayZoneFlag = rpcGrayZoneFlag && !rpcRouteByGroupWeight;

        routeContext.setUid(uid);
        routeContext.setGrayZone(grayZone);
        routeContext.setMark(isMark);
        routeContext.setZoneColorMap(zoneColorMap);
        routeContext.setRpcGrayZoneFlag(rpcGrayZoneFlag);

        // The target app name makes compute verify that a VIP exists in the chosen zone before
        // returning it.
        return compute(routeContext, routerValue.getTargetAppName(), rpcGrayZoneFlag);
    }

    /**
     * Elastic routing for uids 0 to 99. It requires a non-blank eid and chooses between the
     * elastic group and normal routing based on the elastic status for the gray direction and
     * whether the traffic is load test.
     */
    @Override
    public ZoneInfo elasticRoute(RouterValue routerValue) {
        int inGray = convertInGray(routerValue.getInGray());
        //获取uid
        String uidStr = routerValue.getUidValue();
        String eid = routerValue.getEid();
        //null or empty
        if (StringUtil.isBlank(eid))
            throw new RuntimeException("eid不允许为空");
        //传入的uid的标识
        boolean isMark = checkMarkUid(uidStr);
        int uid = uidConvert(uidStr, isMark);

        //uid不在[0,99]内默认为非弹性的
        if (!(uid >= 0 && uid <= 99)) {
            // Uids outside 0 to 99, including the sentinels -1 and -2, are handed to route with
            // the original request, which repeats the gray and uid parsing there.
            return route(routerValue);
        }

        String grayZone = routerValue.getGrayZone();
        String grayKey = routerValue.getGrayKey();
        if (StringUtil.isNotBlank(grayKey)) {
            grayZone = routeValidation.getZoneNameFromKey(grayKey);
        }
        //判断是否是灰度机房发起
        boolean rpcGrayZoneFlag = routerValue.getRpcGrayZoneFlag() == null ? false : routerValue.getRpcGrayZoneFlag();
        rpcGrayZoneFlag = rpcGrayZoneFlag && !rpcRouteByGroupWeight;

        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        RouteContext routeContext = DrFlagMerger.getRouteContext(zoneRouteInfo, drFlagEnable,
                routerValue.getDrFlag(), inGray);
        routeContext.setUid(uid);
        routeContext.setGrayZone(grayZone);
        routeContext.setMark(isMark);
        routeContext.setZoneColorMap(zoneColorMap);
        routeContext.setRpcGrayZoneFlag(rpcGrayZoneFlag);

        // Maps each elastic uid to the name of its target group, for this gray direction and
        // load-test flag. That name is then looked up in the group map of the same direction.
        Map<Integer, String> elasticMap = routeContext.getUidMap(true, inGray, isMark);
        // Throws if the gray direction needs gray or extra route info that the current rules do
        // not contain.
        ElasticInfo elasticInfo = getElasticInfo(inGray);
        //根据压测或者非压测的标识读取对应的弹性状态
        ElasticStatusEnum elasticStatus = elasticInfo.getElasticStatus(isMark);
        //区分是否是压测流量,判断是否弹性/普通路由
        switch (elasticStatus) {
            // While elastic is active, a uid in the elastic map goes to its elastic group when the
            // eid is either listed as elastic or is the default eid, unless it is the no-elastic
            // eid. For example, uid 7 mapped to group G1 with DEFAULT_EID routes by weight within
            // G1.
            case ELASTIC:
                // 判断uid[0~99]是否允许弹性, 是否禁止弹性Eid, 以及按weight 计算目标zone
                if (elasticMap.containsKey(uid) && (eidNeedElastic(eid, isMark, elasticInfo) || StringUtil.equals(eid, EidConstant.DEFAULT_EID)) && !StringUtil.equals(eid, EidConstant.NO_ELASTIC_EID)) {
                    FlowRuleGroup group = zoneRouteInfo.getGroupMap(inGray).get(elasticMap.get(uid));
                    return zoneRouteInfo.getRoute().routeByWeight(routeContext, group);
                }
                //除了以上的eid的情况,都走普通流程
                break;
            // While switching back, only eids explicitly listed as elastic stay on the elastic
            // group. The default eid now takes the normal path.
            case BACK:
                if (elasticMap.containsKey(uid) && eidNeedElastic(eid, isMark, elasticInfo)) {
                    FlowRuleGroup group = zoneRouteInfo.getGroupMap(inGray).get(elasticMap.get(uid));
                    return zoneRouteInfo.getRoute().routeByWeight(routeContext, group);
                }
                break;
            default:
                break;

        }

        // Any other status, or a uid or eid that fails the checks above, uses the same non-elastic
        // routing as route.
        return compute(routeContext, routerValue.getTargetAppName(), rpcGrayZoneFlag);
    }

    /**
     * Reads the elastic values from the base rules' ElasticInfo, without regard to gray direction.
     */
    @Deprecated
    private boolean eidNeedElastic(String eid, boolean isMark) {
        List<String> elasticValues = getElasticValues(isMark);
        return !StringUtil.isBlank(eid) && !CollectionUtils.isEmpty(elasticValues) && elasticValues.contains(eid);
    }

    /**
     * True only for a non-blank eid present in the elastic value list for load-test or normal
     * traffic. An empty or null list means no eid is elastic.
     */
    private boolean eidNeedElastic(String eid, boolean isMark, ElasticInfo elasticInfo) {
        List<String> elasticValues = elasticInfo.getElasticValues(isMark);
        return !StringUtil.isBlank(eid) && !CollectionUtils.isEmpty(elasticValues) && elasticValues.contains(eid);
    }

    /**
     * Always routes as non-load-test traffic, with no gray context, using the current zone color
     * map.
     */
    @Override
    public ZoneInfo routeByWeight(FlowRuleGroup group) {
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        return zoneRouteInfo.getRoute().routeByWeight(group, false, false, zoneColorMap);
    }

    /**
     * Looks the group up in the non-gray group map by exact name. An unknown name throws instead
     * of returning null.
     */
    @Override
    public ZoneInfo routeByWeight(String groupName, boolean isMark) {
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        FlowRuleGroup group = getZoneRouteInfo().getGroupMap(false).get(groupName);
        if (group == null) {
            throw new RuntimeException("groupName传入参数不合法,groupName:" + groupName);
        }
        return zoneRouteInfo.getRoute().routeByWeight(group, false, isMark, zoneColorMap);
    }

    @Override
    public List<String> getElasticValues(boolean isMark) {
        return getElasticInfo().getElasticValues(isMark);
    }

    /**
     * Returns the zones of the uid's default group and, when the uid is elastic for its load-test
     * flag, of its elastic group. A uid in neither map yields a UidZone with neither set.
     */
    @Override
    public UidZone getUidZone(String uid) {
        UidZone uidZone = new UidZone();
        boolean isMark = checkMarkUid(uid);
        Integer uidInt = uidConvert(uid, isMark);
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);
        Map<Integer, String> defaultUidMap = zoneRouteInfo.getDefaultUidMap();
        Map<Integer, String> elasticUidMap = !isMark ? zoneRouteInfo.getElasticUidMap()
                : zoneRouteInfo.getMarkElasticUidMap();
        if (defaultUidMap.containsKey(uidInt)) {
            uidZone.setDefaultZones(groupMap.get(defaultUidMap.get(uidInt)).getZones());
        }
        if (elasticUidMap.containsKey(uidInt)) {
            uidZone.setElasticZones(groupMap.get(elasticUidMap.get(uidInt)).getZones());
        }
        return uidZone;
    }

    @Override
    public void destory() {
        LogUtil.info(logger, "DefaultZoneRouteStrategy被销毁!");
    }

    /**
     * Only the "zone_info" entry is read; a missing key passes null to the parser.
     */
    @Override
    public void updateStrategy(Map<String, Object> strategy) {

        String zoneInfo = (String) strategy.get("zone_info");
        initZoneRouteInfo(zoneInfo);

    }

    @Override
    public void updateZoneRoute(String zoneInfo) {
        initZoneRouteInfo(zoneInfo);
    }

    /**
     * Skips the fetch when the version matches the installed one, ignoring case. Otherwise it
     * fetches the rule text through DefaultRuleAcquire for this instanceId and throws if nothing
     * comes back.
     */
    @Override
    public synchronized void updateElasticRule(String version, boolean unCompress) {
        // 和本地数据没有change,没必要去替换对象
        if (null != elasticRuleInfo && StringUtil.equalsIgnoreCase(version, elasticRuleInfo.getVersion())) {
            logger.warn("弹性规则版本号 " + version + " 没有变化, 不用更新");
            return;
        }

        String elasticRule = DefaultRuleAcquire.getElasticRule(version, unCompress, false, instanceId);

        // 对业务逻辑有影响,业务必须显示抛出异常
        if (StringUtil.isBlank(elasticRule))
            throw new RuntimeException("获取弹性规则业务异常");

        // A fetched text that fails to parse does not throw here; the old elastic rules simply
        // stay installed.
        initElasticRule(elasticRule);
    }

    /**
     * Same version check, fetch and keep-on-parse-failure behaviour as updateElasticRule, applied
     * to the decision rules.
     */
    @Override
    public synchronized void updateDecisionRule(String version,boolean unCompress) {
        // 和本地数据没有change,没必要去替换对象
        if (null != decisionRuleInfo && StringUtil.equalsIgnoreCase(version, decisionRuleInfo.getVersion())) {
            logger.warn("路由决策规则版本号 " + version + " 没有变化, 不用更新");
            return;
        }

        String decisionRule = DefaultRuleAcquire.getDecisionRule(version, unCompress, false, instanceId);

        // 对业务逻辑有影响,业务必须显示抛出异常
        if (StringUtil.isBlank(decisionRule))
            throw new RuntimeException("获取路由决策规则业务异常");

        initDecisionRuleInfo(decisionRule);
    }

    /**
     * Zone names are trimmed and upper-cased before lookup, so " gz00a " and "GZ00A" find the same
     * entry. A blank or null name returns null.
     */
    @Override
    public ZoneInfo queryZoneInfo(String zoneName) {
        return StringUtils.hasText(zoneName) ? getZoneRouteInfo().getZoneMap().get(zoneName.trim().toUpperCase())
                : null;
    }

    @Override
    public List<ZoneInfo> queryAllZoneInfo() {
        return new ArrayList<ZoneInfo>(getZoneRouteInfo().getZoneMap(false).values());
    }

    /**
     * Reports every failure inside the result object instead of throwing: a null input, an unknown
     * zone, or a zone without IDC info. Only when both zones resolve is the result set, by
     * comparing their city names.
     */
    @Override
    public ZoneclientResult checkSameCityZone(String localzone, String targetzone) {
        ZoneclientResult zoneclientResult = new ZoneclientResult();

        if (localzone == null || targetzone == null) {
            zoneclientResult.setOtherResultObject(new ZoneClientException(ExceptionCode.CHECKSAMECITYZONE_NULL, "传入的zone为null，无法比较是否同城！默认返回false！"));
            return zoneclientResult;
        }

        ZoneInfo local = null;
        ZoneInfo target = null;
        // The field is read directly, so uninitialized rules produce the query-error result
        // instead of the exception from getZoneRouteInfo.
        if (zoneRouteInfo != null) {

            Map<String, ZoneInfo> zoneInfoMap = zoneRouteInfo.getZoneMap();
            local = zoneInfoMap.get(localzone.trim().toUpperCase());
            target = zoneInfoMap.get(targetzone.trim().toUpperCase());
        }

        if (null != local && null != target) {
            IdcInfo localIdcInfo = local.zoneIdcGet();
            IdcInfo targetIdcInfo = target.zoneIdcGet();
            if (null != localIdcInfo && null != targetIdcInfo) {
                boolean isSameCity = localIdcInfo.cityIdcInfoGet().getName().equals(targetIdcInfo.cityIdcInfoGet().getName());
                zoneclientResult.setResult(isSameCity);
            } else {
                zoneclientResult.setOtherResultObject(new ZoneClientException(ExceptionCode.CHECKSAMECITYZONE_CONFIG_ERROR, "传入的zone的idc信息配置不正确，无法比较是否同城！默认返回false！"));
            }
        } else {
            zoneclientResult.setOtherResultObject(new ZoneClientException(ExceptionCode.CHECKSAMECITYZONE_QUERY_ERROR, "查询不到zone信息，无法比较是否同城！建议确认当前应用获取的zonemng规则是否完整！默认返回false！"));
        }

        return zoneclientResult;
    }


    @Override
    public String getDomainByAppNameAndZone(String service, String targetAppName, String targetZoneName, Boolean ifUidMark) {

        // Resolution order for the target zone. An explicit name is normalized. A blank name picks
        // the default G zone for services the elastic tree marks under GZ_RPC. Otherwise it picks
        // the local zone, unless the app has no VIP there.
        if (StringUtil.isNotBlank(targetZoneName)) {
            targetZoneName = targetZoneName.trim().toUpperCase();
        } else {
            //获取默认g
            if (isGzoneRpc(service)) {
                targetZoneName = getDefaultGzone().getZoneName();
            } else {
                //目标zoneName为本地R
                targetZoneName = ConstantsStrategy.LOCAL_ZONE_NAME;
                // 本地zone应用vip不存在时:
                // 1. 弹性R zone选择rdr分组中的资源zone
                // 2. 其余情况采用默认生产机房
                if (!isVipExist(targetAppName, targetZoneName)) {
                    // Without a local VIP, an elastic R zone borrows a zone from its rdr group,
                    // and any other local zone falls back to the default G zone.
                    ZoneInfo zoneInfo = queryZoneInfo(targetZoneName);
                    if (zoneInfo.isElastic() && zoneInfo.rzoneIs()) {
                        targetZoneName = getResourceZone(targetAppName, zoneInfo);
                    } else {
                        targetZoneName = getDefaultGzone().getZoneName();
                    }
                }
            }
        }

        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();

        //压测请求校验
        if (ifUidMark != null && ifUidMark) {

            //当前zone
            ZoneInfo localZone = getLocalZone();
            //zone配置检查
            ZoneInfo targetZone = zoneRouteInfo.getZoneMap().get(targetZoneName);
            // Load-test checks apply only when ifUidMark is TRUE: the target must exist in the
            // zone map, and calls from an R zone to a G zone are rejected.
            if (null == targetZone) {
                throw new ZoneClientException("输入的targetZoneName不在规则范围内！");
            }

            if (localZone.rzoneIs() && targetZone.gzoneIs()) {
                throw new TimeoutException("R->G全链路压测异常！");
            }

        }

        // A null ifUidMark, unlike false, also records the app name and the target zone's VIP info
        // in VipUtil.
        if (ifUidMark == null) {
            //底盘接入，调用底盘提供的设置静态信息的组件
            VipZoneInfo vipZoneInfo = zoneRouteInfo.getVipZoneMap().get(targetZoneName);
            VipUtil.setAppName(targetAppName);
            VipUtil.setCurrentVipLocal(vipZoneInfo);
        }

        // Returns null when the resolved zone has no domain entry.
        return zoneRouteInfo.getDomainInfoMap().get(targetZoneName);
    }

    /**
     * Throws when elastic rules are not loaded, even for a blank service. So every domain or VIP
     * url lookup without an explicit zone needs elastic rules installed.
     */
    private boolean isGzoneRpc(String service) {

        if (elasticRuleInfo == null || elasticRuleInfo.getElasticRuleTree() == null) {
            throw new RuntimeException("弹性业务规则初始化失败");
        }

        return StringUtil.isNotBlank(service) && elasticRuleInfo.getElasticRuleTree().contains(new String[]{"GZ_RPC", service}, false).isElastic();
    }

    /**
     * Picks a zone from the first rdr group in the zone's DR info. It uses normal routing when the
     * group has a -1 uid range and the traffic is not load test, otherwise weighted routing.
     * Throws when no rdr is configured or the named group is missing.
     */
    private String getResourceZone(String targetAppName, ZoneInfo curZone) {

        final String curZoneName = curZone.getZoneName();

        List<DrMetaInfo> drMetas = curZone.getDrInfo();
        if (!CollectionUtils.isEmpty(drMetas)) {

            for (DrMetaInfo drMeta : drMetas) {

                if (drMeta.getDrType() == DrCommonCode.Rdr) {

                    String groupName = drMeta.getDrName();
                    FlowRuleGroup group = getGroupMap().get(groupName);
                    if (group == null) {
                        throw new RuntimeException(curZoneName + "配置的rdr:" + groupName + "不存在");
                    }

                    //优先选择uidRange包含-1的resource zone
                    ZoneInfo targetZone = null;
                    // Load-test mode comes from LoadTestUtil for the current call, not from any
                    // uid.
                    boolean isMark = LoadTestUtil.isLoadTestMode();

                    if (!isMark) {
                        for (UidRange uidRange : group.getUidMultiRange().getListUidRange()) {
                            // Only the first range with a -1 maximum is examined, because the loop
                            // breaks after it.
                            if (uidRange.getUidMaxValue() == -1) {
                                List<UidRange> uidRanges = group.findDefaultUidRange();
                                if (!CollectionUtils.isEmpty(uidRanges)) {
                                    // The maximum of the first default uid range serves as a
                                    // representative uid, so a default range of 40 to 59 routes
                                    // uid "59" through route.
                                    int randomUid = uidRanges.get(0).getUidMaxValue();
                                    RouterValue routerValue = new RouterValue();
                                    routerValue.setUidValue(String.valueOf(randomUid));
                                    targetZone = route(routerValue);
                                }
                                break;
                            }
                        }
                    }

                    // Weighted selection is used when load testing, when there is no -1 range, or
                    // when the default range list is empty.
                    if (targetZone == null) {
                        targetZone = routeByWeight(group);
                    }

                    // R 机房 vip不存在,降级当前g 选机房
                    if (targetZone != null && isVipExist(targetAppName, targetZone.getZoneName())) {
                        return targetZone.getZoneName();
                    } else {
                        // 降级选择当前g作为R 机房
                        return getDefaultGzone().getZoneName();
                    }
                }
            }
        }

        // Reached when the DR list is empty or none of its entries has the Rdr type.
        throw new RuntimeException(curZoneName + "没有配置rdr");
    }

    /**
     * Throws ZoneClientException when the parsed rules have no current zone; any method that needs
     * the local zone fails this way.
     */
    private ZoneInfo getLocalZone() {
        ZoneInfo localZone = getZoneRouteInfo().getCurZone();
        if (null == localZone) {
            throw new ZoneClientException("配置的本地zone不在规则范围内！请检查zone配置或者推送drm规则是否正确！");
        }
        return localZone;
    }

    /**
     * Builds the VIP name as appName plus "-pool." plus the zone's domain, so app "foo" and domain
     * D give "foo-pool.D". It then asks AntVipClient4CE whether that name exists. A missing domain
     * is concatenated as the text "null".
     */
    @Override
    public boolean isVipExist(String appName, String targetZoneName) {

        String vip = appName + "-pool." + getZoneRouteInfo().getDomainInfoMap().get(targetZoneName);
        return AntVipClient4CE.getInstance().exist(vip);
    }

    /**
     * Rewrites a domain for a target zone. An explicit zone name is looked up directly; otherwise
     * the uid is routed. The zone's IDC name and the city IDC list go to domainConvertStrategy. An
     * unknown zone, or a null uid without a zone, returns oldDomain unchanged.
     */
    @Override
    public String generateDomain(String oldDomain, String uid, String targetZoneName) {

        String idcName = "";
        ZoneInfo targetZone = null;
        if (StringUtils.hasText(targetZoneName)) {
            targetZone = queryZoneInfo(targetZoneName);
        } else {
            if (null == uid) {
                return oldDomain;
            }
            RouterValue rv = new RouterValue();
            rv.setUidValue(uid);
            rv.setEid(EidConstant.DEFAULT_EID);
            // The gray-RPC flag is requested, but route still clears it when rpcRouteByGroupWeight
            // is on.
            rv.setRpcGrayZoneFlag(true);
            targetZone = route(rv);
        }

        if (null != targetZone) {
            idcName = targetZone.getIdcName();
            return domainConvertStrategy.generateDomain(oldDomain, idcName, getCityIdcInfo());
        } else {
            // An empty string uid reaches route and throws there; only null returns early.
            logger.warn("输入的 targetZoneName 在当前zonemng规则找不到 !");
        }

        return oldDomain;
    }

    /**
     * Inverts color to zones into zone to color, skipping empty zone names. The inverted map is
     * then pushed to every default zone holder that exists, including the gray default G zone.
     */
    @Override
    public synchronized void updateZoneColor(ConcurrentMap<String, List<String>> tempColorZoneListMap) {
        ConcurrentMap<String, String> tempZoneColorMap = new ConcurrentHashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : tempColorZoneListMap.entrySet()) {
            for (String zone : entry.getValue()) {
                if (StringUtil.isEmpty(zone)) {
                    continue;
                }
                // A zone listed under two colors keeps whichever color is iterated last, and that
                // order is not defined for a ConcurrentMap.
                tempZoneColorMap.put(zone, entry.getKey());
            }
        }

        // Both maps are replaced rather than mutated, so a caller still holding the previous map
        // keeps a consistent old snapshot.
        colorZoneListMap = tempColorZoneListMap;
        zoneColorMap = tempZoneColorMap;

        if (defaultGzone != null) {
            defaultGzone.setZoneColorMap(tempZoneColorMap);
        }

        if (defaultCzone != null) {
            defaultCzone.setZoneColorMap(tempZoneColorMap);
        }
        GrayRouteInfo grayRouteInfo = zoneRouteInfo != null ? zoneRouteInfo.getGrayRouteInfo() : null;
        DefaultZone grayDefaultGzone = grayRouteInfo != null ? grayRouteInfo.getGrayDefaultGzone() : null;
        if (grayDefaultGzone != null) {
            grayDefaultGzone.setZoneColorMap(tempZoneColorMap);
        }
    }

    @Override
    public Map<String, String> getallDomainInfo() {
        return getZoneRouteInfo().getDomainInfoMap();
    }

    @Override
    public ZoneInfo getDefaultGzone() {
        return defaultGzone != null ? defaultGzone.getZone() : null;
    }

    @Override
    public ZoneInfo getDefaultGzone(boolean flag) {
        return getDefaultGzone(flag, GrayConstant.NOT_IN_GRAY);
    }

    /**
     * IN_GRAY uses the gray rules' default G zone and OUT_GRAY the extra rules' default G zone,
     * throwing if that part of the rules is absent. NOT_IN_GRAY uses the local default.
     */
    @Override
    public ZoneInfo getDefaultGzone(boolean flag, int inGray) {
        DefaultZone defaultZone = defaultGzone;

        if (GrayConstant.isInGray(inGray)) {
            GrayRouteInfo grayRouteInfo = zoneRouteInfo.getGrayRouteInfo();
            if (null != grayRouteInfo) {
                defaultZone = grayRouteInfo.getGrayDefaultGzone();
            } else {
                throw new ZoneClientException("当前规则不支持从生产环境到灰度环境路由");
            }
        } else if (GrayConstant.isOutGray(inGray)) {
            ZoneRouteInfo extraRouteInfo = zoneRouteInfo.getExtraRouteInfo();
            if (null != extraRouteInfo) {
                defaultZone = extraRouteInfo.getDefaultGZone();
            } else {
                throw new ZoneClientException("当前规则不支持从灰度环境到生产环境路由");
            }
        }

        if (defaultZone == null) {
            return null;
        }
        // flag true asks the holder for its RPC gray choice under "GZ"; false returns the plain
        // default zone.
        return flag ? defaultZone.getZoneRPCgray("GZ") : defaultZone.getZone();
    }

    @Override
    public ZoneInfo getDefaultCzone() {
        return defaultCzone != null ? defaultCzone.getZone() : null;
    }

    /**
     * Mirrors getDefaultGzone for C zones using "CZ"; a null default C zone returns null.
     */
    @Override
    public ZoneInfo getDefaultCzone(boolean flag) {
        if (defaultCzone == null) {
            return null;
        }
        return flag ? defaultCzone.getZoneRPCgray("CZ") : defaultCzone.getZone();
    }

    public WeightedRoundRobin getWeightedRoundRobin() {
        return weightedRoundRobin;
    }

    public void setWeightedRoundRobin(WeightedRoundRobin weightedRoundRobin) {
        this.weightedRoundRobin = weightedRoundRobin;
    }

    @Override
    public RouteValidation getRouteValidation() {
        return routeValidation;
    }

    @Override
    public void setRouteValidation(RouteValidation routeValidation) {
        this.routeValidation = routeValidation;
    }

    /**
     * Returns the last raw zone string received, which may be one that failed to parse.
     */
    @Override
    public String vipListToString() {
        return zoneInfoStr;
    }

    @Override
    public VipAddressCallback getVipAddressCallback() {
        return vipAddressCallback;
    }

    @Override
    public void setVipAddressCallback(VipAddressCallback vipAddressCallback) {
        this.vipAddressCallback = vipAddressCallback;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public List<CityIdcInfo> getCityIdcInfo() {
        return getZoneRouteInfo().getIdcList();
    }

    @Override
    public IdcInfo getIdcInfo(String targetZoneName) {
        ZoneInfo zoneInfo = queryZoneInfo(targetZoneName);
        return zoneInfo != null ? zoneInfo.zoneIdcGet() : null;
    }

    @Override
    public DomainConvertStrategy getDomainConvertStrategy() {
        return domainConvertStrategy;
    }

    @Override
    public void setDomainConvertStrategy(DomainConvertStrategy domainConvertStrategy) {
        this.domainConvertStrategy = domainConvertStrategy;
    }

    @Override
    public ConcurrentMap<String, List<String>> getColorZoneListMap() {
        return colorZoneListMap;
    }

    @Override
    public ConcurrentMap<String, String> getZoneColorMap() {
        return zoneColorMap;
    }

    @Override
    public Map<String, FlowRuleGroup> getGroupMap() {
        return getZoneRouteInfo().getGroupMap(false);
    }

    /**
     * Passes an empty service, so isGzoneRpc is false; that method still throws when elastic rules
     * are missing.
     */
    @Override
    public String getVIPUrl(String targetURL, String targetZone, Boolean ifUidMark) {

        return getVIPUrl("",targetURL, targetZone, ifUidMark);
    }

    @Override
    public String getVIPUrl(String service,String targetURL, String targetZone, Boolean ifUidMark) {

        // A URL without "-pool", with it twice, or ending in "-pool" does not split into exactly
        // two parts and throws below.
        String[] poolSplit = targetURL.split("-pool");
        if (poolSplit.length == 2) {

            StringBuilder sb = new StringBuilder();
            String appName = poolSplit[0];
            if (appName.startsWith("http")) {
                String[] protocolApp = appName.split(":");
                appName = protocolApp[1].substring(2);
                sb.append(protocolApp[0]).append("://");
            }

            //获取port
            String[] portSplit = poolSplit[1].split(":");
            String port = "";
            // Without a port, everything from the first '/' is kept as a suffix, so ".bar/x" keeps
            // "/x". With a port, the whole text after ':' is kept, so ":80/x" survives intact.
            if (portSplit.length == 1 && portSplit[0].indexOf('/') != -1) {
                port = portSplit[0].substring(portSplit[0].indexOf('/'));
            }
            if (portSplit.length == 2) {
                port = ":" + portSplit[1];
            }

            // Domain resolution can throw, for example when an R to G load test is attempted or
            // elastic rules are missing, and that exception leaves this method unchanged.
            String innerDomain = getDomainByAppNameAndZone(service, appName, targetZone, ifUidMark);
            sb.append(appName).append("-pool").append(".").append(innerDomain);
            if (StringUtil.isNotBlank(port)) {
                sb.append(port);
            }
            return sb.toString();
        } else {
            throw new RuntimeException("zone模式的vip url不规范，不含'-pool'关键字，请检查相关的值" + targetURL);
        }
    }

    /**
     * For each C group, maps the city of its first zone to one zone picked by weight from that
     * group. A new chooser is built for each group on each call. When several C groups share a
     * city, the one iterated last wins.
     */
    @Override
    public Map<String, ZoneInfo> getCityCzone(boolean isFilterNoRzoneConrrespond) {
        Map<String, ZoneInfo> map = new HashMap<String, ZoneInfo>();
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        for (Map.Entry<String, FlowRuleGroup> groupEntry : zoneRouteInfo.getGroupMap(false).entrySet()) {
            FlowRuleGroup group = groupEntry.getValue();
            if (group != null && group.cGroupIs()) {
                for (ZoneInfo zone : group.getZones()) {
                    //根据半选场景过滤ZONE
                    WeightedRoundRobin cweightedRoundRobin = getWeightedRoundRobin(group, isFilterNoRzoneConrrespond);
                    String zoneCity = zone.zoneIdcGet().cityIdcInfoGet().getName();
                    // A blank pick, for instance when every weight was filtered to 0, leaves that
                    // city unmapped for this group.
                    String value = cweightedRoundRobin.getServerAsPerAlgo();
                    if (StringUtil.isNotBlank(value)) {
                        map.put(zoneCity, zoneRouteInfo.getZoneMap(false).get(value));
                    }
                    //一个c group 随便取第一个zone的city信息
                    break;
                }
            }
        }
        return map;
    }

    /**
     * Same as the one-argument form, but only C groups whose elastic flag equals isElastic are
     * considered.
     */
    @Override
    public Map<String, ZoneInfo> getCityCzone(boolean isFilterNoRzoneConrrespond, boolean isElastic) {
        Map<String, ZoneInfo> map = new HashMap<String, ZoneInfo>();
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        for (Map.Entry<String, FlowRuleGroup> groupEntry : zoneRouteInfo.getGroupMap(false).entrySet()) {
            FlowRuleGroup group = groupEntry.getValue();
            if (group != null && group.cGroupIs() && group.getIsElastic() == isElastic) {
                for (ZoneInfo zone : group.getZones()) {
                    //根据半选场景过滤ZONE
                    WeightedRoundRobin cweightedRoundRobin = getWeightedRoundRobin(group, isFilterNoRzoneConrrespond);
                    String zoneCity = zone.zoneIdcGet().cityIdcInfoGet().getName();
                    String value = cweightedRoundRobin.getServerAsPerAlgo();
                    if (StringUtil.isNotBlank(value)) {
                        map.put(zoneCity, zoneRouteInfo.getZoneMap(false).get(value));
                    }
                    //一个c group 随便取第一个zone的city信息
                    break;
                }
            }
        }
        return map;
    }

    /**
     * Gathers zones with positive weight from all G groups by city. A city with one zone maps to
     * it directly; a city with several zones gets a weighted pick, such as A(30) and B(70)
     * choosing between the two.
     */
    @Override
    public Map<String, ZoneInfo> getCityGzone() {

        Map<String, ZoneInfo> map = new HashMap<String, ZoneInfo>();
        Map<String, List<ZoneInfo>> cityZonesMap = new HashMap<String, List<ZoneInfo>>();

        Map<String, FlowRuleGroup> groupMap = getGroupMap();
        Map<String, ZoneInfo> zoneMap = getZoneRouteInfo().getZoneMap(false);
        for (FlowRuleGroup group : groupMap.values()) {
            if (group.gGroupIs()) {
                List<ZoneInfo> zones = group.getZones();
                for (ZoneInfo zone : zones) {
                    // Zones with weight 0 never enter the candidate list, so a city whose G zones
                    // all weigh 0 is absent from the result.
                    if (zone.getRouteWeigth() > 0) {

                        String city = zone.zoneIdcGet().cityIdcInfoGet().getName();
                        if (!cityZonesMap.containsKey(city)) {
                            cityZonesMap.put(city, new ArrayList<ZoneInfo>());
                        }
                        cityZonesMap.get(city).add(zone);
                    }
                }
            }
        }

        for (String city : cityZonesMap.keySet()) {
            List<ZoneInfo> zones = cityZonesMap.get(city);
            if (zones.size() == 1) {
                map.put(city, zones.get(0));
            } else {
                //多个zone取权重轮询
                ConcurrentHashMap<String, Integer> infoMaps = new ConcurrentHashMap<String, Integer>();
                for (ZoneInfo zone : zones) {
                    // A zone listed in two G groups is added twice to the city list, but
                    // putIfAbsent keeps only its first weight.
                    infoMaps.putIfAbsent(zone.getZoneName(), zone.getRouteWeigth());
                }
                String targetZone = new WeightedRoundRobin(infoMaps).getServerAsPerAlgo();
                if (StringUtil.isNotBlank(targetZone)) {
                    map.put(city, zoneMap.get(targetZone));
                }
            }

        }

        return map;
    }

    @Override
    public Map<String, ZoneInfo> getCityCzone() {
        return getCityCzone(false);
    }

    @Override
    public String getWhiteListRPCLoadTest() {
        return whiteListRPCLoadTest;
    }

    @Override
    public void setWhiteListRPCLoadTest(String whiteListRPCLoadTest) {

        Set<String> whiteRPCTestSet = new HashSet<String>();
        if (StringUtil.isNotBlank(whiteListRPCLoadTest)) {
            String whiteList = whiteListRPCLoadTest.trim().toLowerCase();
            // Spaces around the commas are dropped, so "a, b" stores "a" and "b".
            whiteRPCTestSet = new HashSet<String>(Arrays.asList(whiteList.split("\\s*,\\s*")));
        }

        // The set is replaced rather than mutated, and a blank list yields an empty set that
        // matches nothing.
        this.whiteRPCTestSet = whiteRPCTestSet;
        this.whiteListRPCLoadTest = whiteListRPCLoadTest;
    }

    /**
     * Matching trims and lower-cases the name, mirroring how the list was stored, so the check
     * ignores case and surrounding spaces.
     */
    @Override
    public boolean checkWhiteListRPCLoadTest(String interfaceName) {
        if (StringUtil.isNotBlank(interfaceName)) {
            return whiteRPCTestSet.contains(interfaceName.trim().toLowerCase());
        }
        return false;
    }

    /**
     * Returns the first non-null beta zone from any R beta group, in the group map's iteration
     * order, or null if none yields one.
     */
    @Override
    public ZoneInfo getBetaZone() {
        ZoneInfo result = null;
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        for (Map.Entry<String, FlowRuleGroup> groupEntry : zoneRouteInfo.getGroupMap(false).entrySet()) {

            FlowRuleGroup flowRuleGroup = groupEntry.getValue();
            if (flowRuleGroup != null && flowRuleGroup.rBetaGroupIs()) {
                RequestRoute route = zoneRouteInfo.getRoute();
                result = route.getBetaZone(flowRuleGroup);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }


    /**
     * The boolean is boxed, so it is never null and this path never reaches the VipUtil branch
     * that only a null flag triggers.
     */
    @Override
    public String getVIPUrl(String service,String targetURL, String targetZone, boolean ifUidMark) {
        return getVIPUrl(service,targetURL, targetZone, (Boolean) ifUidMark);
    }

    /**
     * Unboxing a null Boolean here throws NullPointerException.
     */
    @Override
    public void updateRpcRouteByGroupWeight(Boolean rpcRouteByGroupWeight) {
        this.rpcRouteByGroupWeight = rpcRouteByGroupWeight;
    }

    @Override
    public boolean isRpcRouteByGroupWeight() {
        return rpcRouteByGroupWeight;
    }
    
    /**
     * Only the text "true", in any case, enables the switch; null or any other value disables it.
     */
    @Override
    public void updateDecisionRuleSwitchEnable(String decisionRuleSwitchEnable){
        if ("true".equalsIgnoreCase(decisionRuleSwitchEnable)){
            this.decisionRuleSwitchEnable = true;
        } else {
            this.decisionRuleSwitchEnable = false;
        }
    }
    
    @Override
    public boolean isDecisionRuleSwitchEnable() {
        return this.decisionRuleSwitchEnable;
    }

    /**
     * Returns a fresh list, so callers may modify it without touching the rule map.
     */
    @Override
    public List<DrRuleInfo> getDrRule() {
        List<DrRuleInfo> list = new ArrayList<DrRuleInfo>();
        list.addAll(getZoneRouteInfo().getDrRuleMap().values());
        return list;
    }

    @Override
    public Map<String, DrRuleInfo> getDrRuleMap() {
        return getZoneRouteInfo().getDrRuleMap();
    }

    @Override
    public ElasticRuleInfo getElasticRuleInfo() {
        return elasticRuleInfo;
    }

    @Override
    public DecisionRuleInfo getDecisionRuleInfo() {
        return decisionRuleInfo;
    }

    /**
     * 根据当前请求是否为压测使用弹性业务规则树判断
     *
     * @param conditions
     *            多条件传值
     */
    @Override
    public BizElastic isElastic(String[] conditions) {
        // Load-test status is taken from LoadTestUtil for the current call.
        boolean isMark = LoadTestUtil.isLoadTestMode();

        return isElastic(conditions, isMark);
    }

    /**
     * Returns an empty BizElastic when elastic is not active for this traffic type or when no
     * conditions are given. Otherwise it asks the elastic rule tree, throwing if the tree was
     * never loaded.
     */
    @Override
    public BizElastic isElastic(String[] conditions, boolean isMark) {
        if (!getElasticInfo().isElastic(isMark)) {
            return new BizElastic();
        }

        if (elasticRuleInfo == null || elasticRuleInfo.getElasticRuleTree() == null) {
            throw new RuntimeException("弹性业务规则初始化失败");
        }
        if (conditions != null && conditions.length > 0) {
            return elasticRuleInfo.getElasticRuleTree().contains(conditions, isMark);
        }

        return new BizElastic();
    }

    /**
     * Queries the tree with the condition pair "APP" and appName, after the same status and
     * initialization checks as isElastic.
     */
    @Override
    public BizElastic isAppElastic(String appName, boolean isMark) {
        if (!getElasticInfo().isElastic(isMark)) {
            return new BizElastic();
        }

        if (elasticRuleInfo == null || elasticRuleInfo.getElasticRuleTree() == null) {
            throw new RuntimeException("弹性业务规则初始化失败");
        }
        return elasticRuleInfo.getElasticRuleTree().contains(new String[] { "APP", appName }, isMark);
    }

    /**
     * Combines the rule tree's verdict for the RPC service and method with whether
     * ElasticMethodHolder has registered the method. An elastic method that uses the default eid
     * is ELASTIC_DEFAULT. Otherwise it is ELASTIC_UNDEFAULT if registered and NO_CONSISTENT if
     * not.
     */
    @Override
    public ElasticMethodStateEnum isElastic(String appName, String interfaze, String method, String service) {
        //表示业务方校验过
        boolean hasElastic = ElasticMethodHolder.contains(appName, interfaze, method);
        BizElastic bizElastic = isElastic(new String[] { "RPC", service, method });

        if (bizElastic.isElastic()) {
            if (bizElastic.isUseDefaultEid()) {
                return ElasticMethodStateEnum.ELASTIC_DEFAULT;
            }
            return hasElastic ? ElasticMethodStateEnum.ELASTIC_UNDEFAULT : ElasticMethodStateEnum.NO_CONSISTENT;
        }

        return ElasticMethodStateEnum.NO_ELASTIC;
    }

    /**
     * 根据uid判断是否为弹性uid
     *
     * @param uid
     */
    @Override
    public boolean isElastic(String uid) {
        boolean isMark = checkMarkUid(uid);
        int uidInt = uidConvert(uid, isMark);
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        // Load-test and normal uids are checked against separate elastic uid maps; "7A" is checked
        // in the mark map as 70.
        if (isMark) {
            return zoneRouteInfo.getMarkElasticUidMap().containsKey(uidInt);
        } else {
            return zoneRouteInfo.getElasticUidMap().containsKey(uidInt);
        }
    }

    /**
     * 获取弹性信息配置(根据压测与否切分配置)
     */
    public ElasticInfo getElasticInfo() {
        return getZoneRouteInfo().getElasticInfo();
    }

    /**
     * Chooses ElasticInfo by direction: extra rules for OUT_GRAY, gray rules for IN_GRAY, base
     * rules otherwise. It throws if the required rules or the resulting info are missing.
     */
    private ElasticInfo getElasticInfo(int inGray) {
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        ElasticInfo elasticInfo = null;
        if (GrayConstant.isOutGray(inGray)) {
            ZoneRouteInfo extraRouteInfo = zoneRouteInfo.getExtraRouteInfo();
            if (null != extraRouteInfo) {
                elasticInfo = extraRouteInfo.getElasticInfo();
            } else {
                throw new ZoneClientException("当前规则不支持灰度环境到生产环境的弹性路由");
            }
        } else if (GrayConstant.isInGray(inGray)) {
            GrayRouteInfo grayRouteInfo = zoneRouteInfo.getGrayRouteInfo();
            if (null != grayRouteInfo) {
                elasticInfo = grayRouteInfo.getGrayElasticInfo();
            } else {
                throw new ZoneClientException("当前规则不支持生产环境到灰度环境的弹性路由");
            }
        } else {
            elasticInfo = zoneRouteInfo.getElasticInfo();
        }

        if(null == elasticInfo){
            throw new ZoneClientException("获取elasticInfo失败，请确认规则是否正确！");
        }

        return elasticInfo;
    }

    /**
     * 设置是否开启dr标志位路由
     *
     * @param drFlagEnable
     */
    @Override
    public void updateDrFlagEnable(boolean drFlagEnable) {
        this.drFlagEnable = drFlagEnable;
    }

    /**
     * Single guard used by almost every query; it throws until a zone rule string has parsed
     * successfully at least once.
     */
    private ZoneRouteInfo getZoneRouteInfo() {
        if (zoneRouteInfo == null) {
            throw new ZoneClientException("zoneInfo初始化失败");
        }
        return zoneRouteInfo;
    }

    /**
     * With isGray false on a gray local zone, switches to the extra prod rules, throwing if
     * absent. In every other case the base rules are returned.
     */
    private ZoneRouteInfo getZoneRouteInfo(boolean isGray) {

        ZoneRouteInfo routeInfo = getZoneRouteInfo();
        if (getLocalZone().isGray() && !isGray) {

            routeInfo = getZoneRouteInfo().getExtraRouteInfo();
            if (null == routeInfo) {
                throw new ZoneClientException("当前规则不支持跨环境路由");
            }
        }

        return routeInfo;
    }


    /**
     * Checks only the zone rules and the elastic rule tree; the decision rules are not required
     * for success.
     */
    @Override
    public void isInitSucceed() throws RuntimeException {
        //zone规则未初始化时抛出异常
        getZoneRouteInfo();
        //只要"解析"不为null就视为成功
        if (elasticRuleInfo == null || elasticRuleInfo.getElasticRuleTree() == null) {
            throw new RuntimeException("弹性业务规则初始化失败");
        }
    }


    @Override
    public ElasticStatusEnum getElasticStatus(boolean isMark) {
        return getZoneRouteInfo().getElasticInfo().getElasticStatus(isMark);
    }


    /**
     * For elastic queries, the uid must be in the elastic map for its load-test flag. The status
     * is looked up by elastic flag, then uid, and defaults to NORMAL when absent.
     */
    @Override
    public DisasterStatusEnum getDisasterStatus(String uid, boolean isElastic) {
        boolean isMark = checkMarkUid(uid);
        int uidInt = uidConvert(uid, isMark);
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        if (isElastic) {
            Map<Integer, String> uidMap = isMark ? zoneRouteInfo.getMarkElasticUidMap()
                    : zoneRouteInfo.getElasticUidMap();

            if (!uidMap.containsKey(uidInt)) {
                throw new ZoneClientException(String.format("%s不是弹性uid", uid));
            }
        }
        Map<Boolean, Map<Integer, DisasterStatusEnum>> statusMap = isMark ? zoneRouteInfo.getMarkDisasterStatusMap()
                : zoneRouteInfo.getDisasterStatusMap();
        // The outer map is keyed by the isElastic flag, so elastic and default groups carry
        // separate statuses for the same uid.
        Map<Integer, DisasterStatusEnum> map = statusMap.get(isElastic);
        if (map != null && map.containsKey(uidInt)) {
            return map.get(uidInt);
        }
        return DisasterStatusEnum.NORMAL;
    }

    public List<ZoneRuleUpdateCallback> getZoneRuleUpdateCallbacks() {
        return zoneRuleUpdateCallbacks;
    }

    @Override
    public synchronized void addZoneRuleUpdateCallback(ZoneRuleUpdateCallback zoneRuleUpdateCallback) {
        zoneRuleUpdateCallbacks.add(zoneRuleUpdateCallback);
    }

    @Override
    public void setZoneRuleUpdateCallbacks(List<ZoneRuleUpdateCallback> zoneRuleUpdateCallbacks) {
        if (zoneRuleUpdateCallbacks == null) {
            zoneRuleUpdateCallbacks = new ArrayList<ZoneRuleUpdateCallback>();
        }
        this.zoneRuleUpdateCallbacks = zoneRuleUpdateCallbacks;
    }

    @Override
    public void updateGrayEnable(String grayEnable) {
        this.grayEnable = BooleanUtils.toBoolean(grayEnable);

    }

    @Override
    public boolean isGrayEnable() {
        return grayEnable;
    }

    /**
     * Converts the target environment into a gray direction relative to the local zone, then reads
     * that direction's elastic status for load-test or normal traffic.
     */
    @Override
    public ElasticStatusEnum getElasticStatus(boolean isMark, boolean isGray) {
        int inGray = convertIsGray(isGray);
        ElasticInfo elasticInfo = getElasticInfo(inGray);
        if(null == elasticInfo) {
            throw new ZoneClientException(String.format("获取弹性状态失败,isGray=%s", isGray));
        }

        return elasticInfo.getElasticStatus(isMark);
    }

    /**
     * Same lookup as getDisasterStatus, but evaluated against the prod rules when the local zone
     * is gray.
     */
    @Override
    public DisasterStatusEnum getProdDisasterStatus(String uid, boolean isElastic) {
        boolean isMark = checkMarkUid(uid);
        int uidInt = uidConvert(uid, isMark);
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo(false);

        if (isElastic) {
            Map<Integer, String> uidMap = isMark ? zoneRouteInfo.getMarkElasticUidMap()
                    : zoneRouteInfo.getElasticUidMap();

            if (!uidMap.containsKey(uidInt)) {
                throw new ZoneClientException(String.format("%s不是弹性uid", uid));
            }
        }
        Map<Boolean, Map<Integer, DisasterStatusEnum>> statusMap = isMark ? zoneRouteInfo.getMarkDisasterStatusMap()
                : zoneRouteInfo.getDisasterStatusMap();
        Map<Integer, DisasterStatusEnum> map = statusMap.get(isElastic);
        if (map != null && map.containsKey(uidInt)) {
            return map.get(uidInt);
        }
        return DisasterStatusEnum.NORMAL;
    }

    /**
     * Same as getUidZone, but evaluated against the prod rules when the local zone is gray.
     */
    @Override
    public UidZone getProdUidZone(String uid) {
        UidZone uidZone = new UidZone();
        boolean isMark = checkMarkUid(uid);
        Integer uidInt = uidConvert(uid, isMark);
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo(false);
        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);//rBeta也需要查
        Map<Integer, String> defaultUidMap = zoneRouteInfo.getDefaultUidMap();
        Map<Integer, String> elasticUidMap = !isMark ? zoneRouteInfo.getElasticUidMap()
                : zoneRouteInfo.getMarkElasticUidMap();
        if (defaultUidMap.containsKey(uidInt)) {
            uidZone.setDefaultZones(groupMap.get(defaultUidMap.get(uidInt)).getZones());
        }
        if (elasticUidMap.containsKey(uidInt)) {
            uidZone.setElasticZones(groupMap.get(elasticUidMap.get(uidInt)).getZones());
        }
        return uidZone;
    }

    /**
     * Maps each city to a weighted pick from its C groups. Groups whose elastic flag equals
     * isElasticFirst always write; other groups only fill cities still empty. With isElasticFirst
     * true, a normal group's zone is replaced when an elastic group for the same city is iterated
     * later.
     */
    @Override
    public Map<String, ZoneInfo> getAllCityCzone(boolean isFilterNoRzoneCorrespond, boolean isElasticFirst) {
        Map<String, ZoneInfo> map = new HashMap<String, ZoneInfo>();
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        for (Map.Entry<String, FlowRuleGroup> groupEntry : zoneRouteInfo.getGroupMap(false).entrySet()) {
            FlowRuleGroup group = groupEntry.getValue();
            if (group != null && group.cGroupIs()) {
                for (ZoneInfo zone : group.getZones()) {
                    //根据半选场景过滤ZONE
                    WeightedRoundRobin cweightedRoundRobin = getWeightedRoundRobin(group, isFilterNoRzoneCorrespond);
                    String zoneCity = zone.zoneIdcGet().cityIdcInfoGet().getName();
                    String value = cweightedRoundRobin.getServerAsPerAlgo();
                    //如果城市下的zone已放到map且本zone不是弹性优先的值,因为弹性优先因此可以不覆盖
                    if ((null != map.get(zoneCity) && group.getIsElastic() != isElasticFirst)) {
                        break;
                    }
                    if (StringUtil.isNotBlank(value)) {
                        map.put(zoneCity, zoneRouteInfo.getZoneMap(false).get(value));
                    }
                    //一个c group 随便取第一个zone的city信息
                    break;
                }
            }
        }
        return map;
    }

    /**
     * 获取路由决策项的开关
     *
     * @param conditions
     *            多条件传值
     */
    @Override
    public Map<String, DrStatusEnum> queryAppDecisionRoute(String[] conditions, boolean isMark) {
        // Throws until decision rules are loaded. It returns an empty map for null or empty
        // conditions, and otherwise the tree's statuses for the conditions and load-test flag.
        if (decisionRuleInfo == null || decisionRuleInfo.getDecisonRuleTree() == null) {
            throw new RuntimeException("路由决策规则初始化失败");
        }
        if (conditions != null && conditions.length > 0) {
            return decisionRuleInfo.getDecisonRuleTree().contains(conditions, isMark);
        }

        return new HashMap<String, DrStatusEnum>();
    }

    /**
     * 获取容灾主次zone
     *
     * @param context
     *            zone路由上下文
     */
    @Override
    public ZoneInfo getFailoverZone(FailoverContext context) {
        // Finds the failover zone for a uid. It takes the elastic group when the context is
        // elastic and elastic routing lands in an elastic zone, otherwise the uid's default group.
        // It then maps that group through its DR rule and routes by weight within the result.
        if (context == null || context.getDataSourceType() == null) {
            throw new RuntimeException("[zoneClient] getFoZone获取上下文为空");
        }
        String uid = context.getUid();
        String eid = context.getEid();
        boolean isMark = checkMarkUid(uid);
        Integer uidInt = uidConvert(uid, isMark);
        ZoneRouteInfo zoneRouteInfo = getZoneRouteInfo();
        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);
        Map<Integer, String> defaultUidMap = zoneRouteInfo.getDefaultUidMap();
        Map<String, DrRuleInfo> drRuleMap = zoneRouteInfo.getDrRuleMap();

        //根据eid判断是否弹性，如果是弹性进入弹性组的容灾信息，否则进入原分组容灾信息
        FlowRuleGroup originGroup = null;
        // Elastic routing here runs the full elasticRoute checks for the uid and eid, so an eid
        // rejected there falls back to the default group.
        if (context.isElastic()) {
            ZoneInfo elasticZone = elasticRoute(new RouterValue(uid, eid, null));
            if (elasticZone != null && elasticZone.isElastic()) {
                originGroup = elasticZone.zoneGroupGet();
            }
        }
        if (originGroup == null) {
           originGroup = groupMap.get(defaultUidMap.get(uidInt));
        }

        if (originGroup == null) {
            throw new RuntimeException("[zoneClient] 获取分组失败," + uid);
        }
        DrRuleInfo drRuleInfo = drRuleMap.get(originGroup.getGroupName());
        if (drRuleInfo == null) {
            throw new RuntimeException("[zoneClient] 分组" + originGroup.getGroupName() + "的灾备信息不存在");
        }

        FlowRuleGroup drGroup = originGroup;
        // LFO uses the rule's ldr group and RFO its rdr group; any other data source type stays on
        // the original group.
        switch (context.getDataSourceType()) {
            case LFO:
                drGroup = groupMap.get(drRuleInfo.getLdr());
                break;
            case RFO:
                drGroup = groupMap.get(drRuleInfo.getRdr());
                break;
            default:
                break;

        }

        if (drGroup == null) {
            throw new RuntimeException("[zoneClient] 获取" + originGroup.getGroupName() + "的" + context.getDataSourceType()
                    + "灾备分组失败");
        }

        // The final pick honours load-test marking and zone colors but carries no gray context.
        RequestRoute route = getZoneRouteInfo().getRoute();
        return route.routeByWeight(drGroup, false, isMark, zoneColorMap);
    }

    /**
     * A blank string keeps the previous plan. Parse errors are logged and rethrown, leaving
     * plannedInfo unchanged.
     */
    @Override
    public void setPlannedInfo(String planInfoJson) {
        try {

            if (StringUtil.isNotBlank(planInfoJson)) {
                plannedInfo = JSON.parseObject(planInfoJson, PlannedInfo.class);
            }
        } catch (Exception e) {
            logger.error("[zoneClient] 弹性计划初始化失败 " + planInfoJson);
            throw new RuntimeException("[zoneClient] 弹性计划初始化失败 " + planInfoJson);
        }

    }

    /**
     * Lists uids covered by the planned ranges that are not yet elastic, for load-test or normal
     * traffic. The list is empty when elastic is not active or no plan is set.
     */
    @Override
    public List<Integer> getPlannedElasticUidList(boolean isMark) {
        List<Integer> uidList = new ArrayList<Integer>();
        if (!getElasticInfo().isElastic(isMark)) {
            return uidList;
        }

        Map<Integer, String> elasticUidMap = getZoneRouteInfo().getElasticUidMap();
        if (isMark) {
            elasticUidMap = getZoneRouteInfo().getMarkElasticUidMap();
        }

        if (plannedInfo != null && plannedInfo.getElasticUidPlan() != null) {

            for (ElasticUidPlan uidPlan : plannedInfo.getElasticUidPlan()) {

                UidMultiRange uidMultiRange = new UidMultiRange();
                if (isMark) {
                    uidMultiRange.buildFromString(uidPlan.getElasticMarkUidMultiRange());
                } else {
                    uidMultiRange.buildFromString(uidPlan.getElasticUidMultiRange());
                }

                if (uidMultiRange.getListUidRange() == null) {
                    continue;
                }
                for (UidRange uidRange : uidMultiRange.getListUidRange()) {

                    // Ranges with -1 on either bound are skipped. A range of 10 to 12 with uid 11
                    // already elastic adds 10 and 12.
                    if (uidRange.getUidMinValue() != -1 && uidRange.getUidMaxValue() != -1) {

                        for (int uid = uidRange.getUidMinValue(); uid <= uidRange.getUidMaxValue(); uid++) {
                            //排除已经有的
                            if (!elasticUidMap.containsKey(uid)) {
                                uidList.add(uid);
                            }
                        }
                    }
                }
            }
        }

        return uidList;
    }
}
