/*
 * Provides a static facade over one shared ZoneRouteStrategy that answers routing, zone lookup,
 * elasticity, color, domain and VIP questions. The strategy is built by init or initialize through
 * DefaultRouteStrategyFactory, or injected with setRouteStrategy, and is kept in a static field.
 * Lookups reach it through getRouteStrategy, which throws until a strategy is set, so one of those
 * calls must come first. Most methods delegate straight to the strategy. The local logic is
 * building RouterValue objects, expanding uid ranges, picking a nearby R zone, comparing zone
 * groups and colors, and mapping two-digit uids to mark uids.
 */
package com.alipay.zoneclient.util;

import com.alibaba.common.lang.StringUtil;
import com.alipay.routeclient.CityIdcInfo;
import com.alipay.routeclient.ConstantsStrategy;
import com.alipay.routeclient.DisasterStatusEnum;
import com.alipay.routeclient.DomainChangeStrategy;
import com.alipay.routeclient.DrMetaInfo;
import com.alipay.routeclient.ElasticStatusEnum;
import com.alipay.routeclient.FailoverContext;
import com.alipay.routeclient.FlowRuleGroup;
import com.alipay.routeclient.GenerateDomainChangeListener;
import com.alipay.routeclient.GrayConstant;
import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.IdcZoneInfo;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouterValue;
import com.alipay.routeclient.UidRange;
import com.alipay.routeclient.UidZone;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.routeclient.api.ZoneRuleUpdateCallback;
import com.alipay.zoneclient.internal.BizElastic;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;
import com.alipay.zoneclient.internal.ZoneclientResult;
import com.alipay.zoneclient.zoneapi.ZoneClientException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 对外提供的工具类
 *
 */
public class ZoneClientUtil {

    private static final Logger logger = LoggerFactory.getLogger(ZoneClientUtil.class);

    /**
     * 模板初始化标示
     */
    private AtomicBoolean          initialized = new AtomicBoolean(false);
    /**
     * zone计算实例
     */
    private static ZoneRouteStrategy routeStrategy;

    /**
     * 初始化zoneclient，连接zonemng。
     *
     * @param appName
     * @param zonemngUrl
     */
    public void init(String appName, String zonemngUrl) {
        // The guard flag belongs to this instance, while routeStrategy is static. It stops repeat
        // calls on this object only, and the strategy it creates is shared by every static method
        // of the class.
        if (!initialized.get()) {
            RouteStrategyConfig routeStrategyConfig = new RouteStrategyConfig();
            routeStrategyConfig.setAppName(appName);
            routeStrategyConfig.setZonemngUrl(zonemngUrl);
            // The new strategy is stored in the shared field before it is checked, so it is
            // visible to other callers even if the check below then throws.
            routeStrategy = DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(
                routeStrategyConfig);
            //初始化异常检测和阻塞
            isInitSucceed();
            // The flag is set only after isInitSucceed returns. If that check throws, the flag
            // stays false and a later call to init builds a fresh strategy again.
            initialized.set(true);
        }
    }

    /**
     * 初始化zoneclient，连接zonemng。
     *
     * @param routeStrategyConfig
     */
    public void init(RouteStrategyConfig routeStrategyConfig) {
        // Same guarded path as the appName/zonemngUrl overload, but the caller supplies the whole
        // config object.
        if (!initialized.get()) {
            routeStrategy = DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(
                routeStrategyConfig);
            //初始化异常检测和阻塞
            isInitSucceed();
            // As in the other overload, the flag is only set once the success check has passed
            // without throwing.
            initialized.set(true);
        }
    }

    /**
     * 兼容以前的initialize，请谨慎使用
     *
     * @param appName     应用名字
     * @param zonemngUrl  zonemng地址
     */
    public static void initialize(String appName, String zonemngUrl) {
        // Each call replaces the shared strategy. There is no initialized guard and no
        // isInitSucceed check, so a failed or half-built strategy is not detected here.
        RouteStrategyConfig routeStrategyConfig = new RouteStrategyConfig();
        routeStrategyConfig.setAppName(appName);
        routeStrategyConfig.setZonemngUrl(zonemngUrl);
        routeStrategy = DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(
            routeStrategyConfig);
    }

    /**
     * 兼容以前的initialize，请谨慎使用
     *
     * @param routeStrategyConfig
     */
    public static void initialize(RouteStrategyConfig routeStrategyConfig) {
        // Unguarded replacement of the shared strategy with one built from the caller's config,
        // with no success check.
        routeStrategy = DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(
            routeStrategyConfig);
    }

    /**
     * 初始化异常检测
     */
    private void isInitSucceed() {
        // A null result from the factory is turned into a RuntimeException here, before the
        // strategy's own isInitSucceed is called.
        if (routeStrategy == null) {
            throw new RuntimeException("zoneclient初始化失败");
        }
        routeStrategy.isInitSucceed();
    }

    /**
     * Replaces the shared instance directly with no check. Setting null makes every later
     * getRouteStrategy call throw.
     */
    public static void setRouteStrategy(ZoneRouteStrategy routeStrategy) {
        ZoneClientUtil.routeStrategy = routeStrategy;
    }

    /**
     * 获取zone计算实例，未初始化时抛出异常
     */
    public static ZoneRouteStrategy getRouteStrategy() {
        // Each delegating method calls this, so using the client before initialization fails with
        // this logged RuntimeException rather than a NullPointerException deeper inside.
        if (routeStrategy == null) {
            logger
                .error("输入zone计算实例routeStrategy没有初始化！请检查zmode开关或者重新初始化计算实例");
            throw new RuntimeException("输入zone计算实例routeStrategy没有初始化！");
        }
        return routeStrategy;
    }

    /**
     * 路由算法，计算规则路由返回的zoneinfo或使用guisitzone。 注:若使用规则路由，单元化转换请修改routerValue对象,否则uid路由无效;若不使用规则路由,请设置guisitZone值，否则没有路由信息!
     *
     * @param rv
     * @return
     */
    public static ZoneInfo route(RouterValue rv) {
        // The caller's RouterValue is modified in place: its rpc gray zone flag is forced to true
        // before routing.
        rv.setRpcGrayZoneFlag(true);
        return getRouteStrategy().route(rv);
    }

    /**
     * 路由,字符串类型的uid 用户所在的机房通过计算策略直接跳转到用户所在机房
     *
     * @param uid
     * @return ZoneInfo
     */
    public static ZoneInfo route(String uid) {
        // A fresh RouterValue carries only the uid, the gray zone flag set to true, and
        // GrayConstant.NOT_IN_GRAY.
        RouterValue rv = new RouterValue();
        rv.setRpcGrayZoneFlag(true);
        rv.setUidValue(uid);
        rv.setInGray(GrayConstant.NOT_IN_GRAY);
        return getRouteStrategy().route(rv);
    }

    /**
     * The int uid goes through its decimal string, for example 7 becomes "7", and then follows the
     * same path as the String overload.
     */
    public static ZoneInfo route(int uid) {
        RouterValue rv = new RouterValue();
        rv.setRpcGrayZoneFlag(true);
        rv.setUidValue(String.valueOf(uid));
        rv.setInGray(GrayConstant.NOT_IN_GRAY);
        return getRouteStrategy().route(rv);
    }

    /**
     * 路由，传入uid和id串
     *
     * @param uid
     * @param eid
     * @return ZoneInfo
     */
    public static ZoneInfo elasticRoute(String uid, String eid) {
        // Same setup as route(String), plus the eid, but it is sent to elasticRoute on the
        // strategy instead of route.
        RouterValue rv = new RouterValue();
        rv.setRpcGrayZoneFlag(true);
        rv.setUidValue(uid);
        rv.setEid(eid);
        rv.setInGray(GrayConstant.NOT_IN_GRAY);
        return getRouteStrategy().elasticRoute(rv);
    }

    /**
     * 路由，只传入uid，eid默认设置为非全站弹性的-1 提供给bizelasctic使用获取uid弹性信息下传uid路由
     *
     * @param uid
     * @Return: ZoneInfo
     */
    public static ZoneInfo elasticRoute(String uid) {
        RouterValue rv = new RouterValue();
        rv.setRpcGrayZoneFlag(true);
        rv.setUidValue(uid);
        // The fixed eid "-1" is used when only a uid is known.
        rv.setEid("-1");
        rv.setInGray(GrayConstant.NOT_IN_GRAY);
        return getRouteStrategy().elasticRoute(rv);
    }

    /**
     * 路由，传入uid和id串，其中入参uid可以为eid转换后的uid，由调用方封装
     * 提供给通用弹性取值
     *
     * @param rv
     * @return
     */
    public static ZoneInfo elasticRoute(RouterValue rv) {
        // A new RouterValue is built so the caller's object is left untouched. Only uid, eid and
        // gray state are copied, so any other fields set on the argument do not reach the
        // strategy.
        RouterValue routerValue = new RouterValue();
        routerValue.setUidValue(rv.getUidValue());
        routerValue.setEid(rv.getEid());
        routerValue.setInGray(rv.getInGray());
        routerValue.setRpcGrayZoneFlag(true);
        return getRouteStrategy().elasticRoute(routerValue);
    }

    /**
     * 判断传入的key对象是否属于弹性单元。 注:若使用规则路由,请设置双元化转换对象和appName和serviceName，否则rpc路由规则无效;
     *
     * @param conditions
     * @return
     */
    public static boolean isElastic(String[] conditions) {
        // Only the boolean flag of the strategy's elastic result is returned; the rest of the
        // result object is dropped.
        return getRouteStrategy().isElastic(conditions).isElastic();
    }

    /**
     * 判断传入的key对象是否属于弹性单元。 注:若使用规则路由,请设置双元化转换对象和appName和serviceName，否则rpc路由规则无效;
     *
     * @param conditions
     * @param isMark
     * @return
     */
    public static boolean isElastic(String[] conditions, boolean isMark) {
        // Same as the single-argument form, with isMark passed through to the strategy.
        return getRouteStrategy().isElastic(conditions, isMark).isElastic();
    }

    /**
     * 提供给bizelastic，当rpc，mq，cache等的key为appName时，使用该方法 对应场景是，rpc层以appName为key落到全站弹性的bizzone上，bizzone调用其他应用时，需要在本提供方判断以appname为key是否弹性
     *
     * @param appName
     * @param isMark
     * @return
     */
    public static boolean isAppElastic(String appName, boolean isMark) {
        // appName is checked as a key on its own, and only the elastic flag is kept from the
        // result.
        return getRouteStrategy().isAppElastic(appName, isMark).isElastic();
    }

    /**
     * 提供给bizelastic
     *
     * @param interfaze
     * @param version
     * @param uniqueId
     * @param method
     * @return BizElastic
     */
    public static BizElastic isRpcElastic(String interfaze, String version, String uniqueId,
                                          String method) {
        // Builds the service key "interface:version[:uniqueId]". For example, ("com.x.Foo", null,
        // "", "pay") gives "com.x.Foo:1.0", because blank version defaults to "1.0" and blank
        // uniqueId is left out.
        StringBuilder sb = new StringBuilder(interfaze);
        if (!StringUtils.hasText(version)) {
            version = "1.0"; // 版本默认值
        }
        sb.append(":").append(version);

        if (StringUtils.hasText(uniqueId)) {
            sb.append(":").append(uniqueId);
        }
        // Unlike isElastic(String[]), the full BizElastic result is returned. The conditions array
        // is {"RPC", serviceKey, method}.
        return getRouteStrategy().isElastic(
            new String[] { "RPC", sb.toString(), method });
    }

    /**
     * 判断uid是否是弹性的
     *
     * @param uid
     * @return boolean
     */
    public static boolean isElastic(String uid) {
        return getRouteStrategy().isElastic(uid);
    }

    /**
     * 提供给bizelastic获取弹性id串
     *
     * @param isMark
     * @Return: List<String>
     */
    public static List<String> getElasticValues(boolean isMark) {
        return getRouteStrategy().getElasticValues(isMark);
    }

    /**
     * 提供给bizelastic判断eid是否是弹性的
     *
     * @param eid
     * @param isMark
     * @Return: boolean
     */
    public static boolean isEidElastic(String eid, boolean isMark) {
        // Each call fetches the elastic value list again and tests exact membership. A null eid is
        // true only if the list holds a null entry.
        return getElasticValues(isMark).contains(eid);
    }

    /**
     * 根据uid获取uidzone
     *
     * @param uid
     * @return UidZone
     */
    public static UidZone getUidZone(String uid) {
        return getRouteStrategy().getUidZone(uid);
    }

    /**
     * 获取cityidc信息
     *
     * @return list
     */
    public static List<CityIdcInfo> getCityIdcInfo() {
        return getRouteStrategy().getCityIdcInfo();
    }

    /**
     * 根据输入的zone获取对应的city和idc 信息，如果zoneName为空，则返回当前zone对应的city和idc信息
     *
     * @param zoneName
     * @Return: List<IdcInfo>
     */
    public static List<IdcInfo> getZoneCityIdc(String zoneName) {
        // A blank or null zoneName falls back to the local zone from queryZoneInfo, which throws
        // if the local zone name is not configured.
        ZoneInfo zoneInfo = null;
        if (StringUtils.hasText(zoneName)) {
            zoneInfo = getZoneByName(zoneName);
        } else {
            zoneInfo = queryZoneInfo();
        }
        // A null at any step (zone, its idc or the idc's city) is logged and gives null, not an
        // empty list.
        if (zoneInfo != null && zoneInfo.zoneIdcGet() != null
            && zoneInfo.zoneIdcGet().cityIdcInfoGet() != null) {
            return zoneInfo.zoneIdcGet().cityIdcInfoGet().getIdcs();
        } else {
            logger.error("本zone信息配置有误，请检查相关idc信息、city信息配置！");
            return null;
        }
    }

    /**
     * 根据zoneName获取ZoneInfo
     *
     * @param zoneName
     * @return ZoneInfo
     */
    public static ZoneInfo getZoneByName(String zoneName) {
        return getRouteStrategy().queryZoneInfo(zoneName);
    }

    /**
     * 根据zoneName获取idc名称
     *
     * @param zoneName
     * @Return: String idcName
     */
    public static String getIdcByZone(String zoneName) {
        ZoneInfo zoneInfo = getRouteStrategy().queryZoneInfo(zoneName);
        // An unknown zone name gives null instead of throwing.
        return zoneInfo != null ? zoneInfo.getIdcName() : null;
    }

    /**
     * <获取所有zone信息>
     *
     * @return List<ZoneInfo> 返回值说明
     */
    public static List<ZoneInfo> queryAllZoneInfo() {
        return getRouteStrategy().queryAllZoneInfo();
    }

    /**
     * 获得本单元配置信息ZoneInfo
     *
     * @return
     */
    public static ZoneInfo queryZoneInfo() {
        // The local zone name comes from ConstantsStrategy.LOCAL_ZONE_NAME and is uppercased
        // before lookup, so "rz01" is looked up as "RZ01". Blank throws.
        String self_zone = ConstantsStrategy.LOCAL_ZONE_NAME;
        if (StringUtils.hasText(self_zone)) {
            self_zone = self_zone.toUpperCase();
            return getRouteStrategy().queryZoneInfo(self_zone);
        } else {
            throw new RuntimeException("ConstantsStrategy.LOCAL_ZONE_NAME不能为空！");
        }
    }

    /**
     * 获取当前zone对应的Gzone
     *
     * @return
     */
    public static ZoneInfo queryDefaultGZone() {
        // Both arguments are fixed here: true and GrayConstant.NOT_IN_GRAY.
        return getRouteStrategy().getDefaultGzone(true, GrayConstant.NOT_IN_GRAY);
    }

    /**
     * 获取本city默认的Czone
     *
     * @Return: ZoneInfo
     */
    public static ZoneInfo queryDefaultCZone() {
        return getRouteStrategy().getDefaultCzone(true);
    }

    /**主要供前端使用 读取当前zone段,只提供给前端使用，弹性用户请使用getElasticUid
     * @return*/
    public static List<UidRange> getCurrZoneUidRange() {
        // Reads the current uid ranges of the group that the local zone belongs to.
        return queryZoneInfo().zoneGroupGet().findCurUidRange();
    }

    /**
     * 拿到一个zone的弹性UID
     * @param zoneName
     * @Return: Set<Integer>
     */
    public static Set<Integer> getElasticUid(String zoneName) {
        // The zone is looked up by name exactly as given; unlike queryZoneInfo, the name is not
        // uppercased.
        return getRouteStrategy().queryZoneInfo(zoneName).zoneGroupGet().getElasticUidSet();
    }

    /**
     * 拿到一个分组的弹性UID
     * @param groupName
     * @Return: Set<Integer>
     */
    public static Set<Integer> getElasticUidByGroup(String groupName) {
        // The group is taken straight from the strategy's group map by name.
        return getRouteStrategy().getGroupMap().get(groupName).getElasticUidSet();
    }

    public static List<UidRange> getZoneUidRange(String zoneName) {
        return getRouteStrategy().queryZoneInfo(zoneName).zoneGroupGet().findCurUidRange();
    }

    /**
     * 获取zone的uid，去掉弹性uid
     * @param zoneName
     * @Return: Set<Integer>
     */
    public static Set<Integer> getZoneUidWithoutElastic(String zoneName) {
        // Combines the zone's current uid ranges with its elastic uid set; see rejectElastic for
        // the expansion rule.
        List<UidRange> uidRanges = getZoneUidRange(zoneName);
        Set<Integer> elasticUidSet = getElasticUid(zoneName);
        return rejectElastic(uidRanges, elasticUidSet);
    }

    /**
     * 获取分组的uid，去掉弹性uid
     * @param groupName
     * @Return: Set<Integer>
     */
    public static Set<Integer> getZoneUidWithoutElasticByGroup(String groupName) {
        // Same as the zone version, but the ranges and elastic set come from the named group in
        // the group map.
        List<UidRange> uidRanges = getZoneUidRangeBygroupName(groupName);
        Set<Integer> elasticUidSet = getElasticUidByGroup(groupName);
        return rejectElastic(uidRanges, elasticUidSet);
    }

    /**
     * 展开uid区间，去掉弹性uid和-1
     * @param uidRanges
     * @param elasticUidSet
     * @Return: Set<Integer>
     */
    private static Set<Integer> rejectElastic(List<UidRange> uidRanges,
                                              Set<Integer> elasticUidSet) {
        // Each range is expanded inclusively, duplicates merge in the set, and -1 is always
        // dropped. Example: ranges [-1,3] and [2,4] with elastic {3} give {0,1,2,4}. A null or
        // empty range list gives an empty set.
        Set<Integer> uidSet = new HashSet<Integer>();
        if (!CollectionUtils.isEmpty(uidRanges)) {
            for (UidRange uidRange : uidRanges) {
                for (int uid = uidRange.getUidMinValue(); uid <= uidRange.getUidMaxValue(); uid++) {
                    if (!elasticUidSet.contains(uid) && uid != -1) {
                        uidSet.add(uid);
                    }
                }
            }
        }
        return uidSet;
    }

    /**
     * Default ranges of the zone's group, as opposed to the current ranges returned by
     * getZoneUidRange.
     */
    public static List<UidRange> getZoneDefaultUidRange(String zoneName) {
        return getRouteStrategy().queryZoneInfo(zoneName).zoneGroupGet().findDefaultUidRange();
    }

    public static List<DrMetaInfo> getZoneDrInfo(String zoneName) {
        return getRouteStrategy().queryZoneInfo(zoneName).getDrInfo();
    }

    public static List<UidRange> getZoneUidRangeBygroupName(String groupName) {
        // The group-name variants below read the group map directly and do not use getGroupByName.
        return getRouteStrategy().getGroupMap().get(groupName).findCurUidRange();
    }

    public static List<UidRange> getDefaultUidRangeBygroupName(String groupName) {
        return getRouteStrategy().getGroupMap().get(groupName).findDefaultUidRange();
    }

    public static List<DrMetaInfo> getDrRuleInfoBygroupName(String groupName) {
        return getRouteStrategy().getGroupMap().get(groupName).queryDrInfo();
    }

    /**
     * 根据本地机房就近获取r单元
     *
     * @Return: ZoneInfo
     * @deprecated
     */
    @Deprecated
    public static ZoneInfo getCloselyRzone() {
        // Delegates with isElastic=false, and through the next overload isMark=false.
        return getCloselyRzone(false);
    }

    /**
     * 根据本地机房就近获取r单元，有过滤条件
     *
     * @deprecated
     * @param isElastic
     * @return
     */
    @Deprecated
    public static ZoneInfo getCloselyRzone(boolean isElastic) {
        // Delegates with isMark=false.
        return getCloselyRzone(isElastic, false);
    }

    /** 重写根据本地机房就近获取r单元，有两个过滤条件
     *
     *  isElastic和isMark进行过滤
     *
     * @param isElastic
     * @param isMark
     * @return
     */
    public static ZoneInfo getCloselyRzone(boolean isElastic, boolean isMark) {
        //本单元有权重,且本地弹性状态需要弹性
        ZoneInfo closelyRZone = null;
        // The local zone is kept only when it is an R zone, its group has traffic for isMark, and
        // either elastic zones are allowed or the local zone is not elastic. For example,
        // isElastic=false with an elastic local zone skips it.
        ZoneInfo localZone = queryZoneInfo();
        if (null != localZone && localZone.rzoneIs() && (isElastic || !localZone.isElastic())) {
            FlowRuleGroup group = localZone.zoneGroupGet();
            if (isEnable(group, isMark)) {
                closelyRZone = localZone;
            }
        }

        if (closelyRZone == null) {
            // The flag is inverted: when elastic zones are not wanted, the search filters out
            // elastic zones among the other R zones.
            closelyRZone = getOtherRzone(!isElastic, isMark);
        }
        return closelyRZone;
    }

    /**
     * 获取本城市其他R单元:
     * 获取本idc其他的R单元，然后本城市其它idc
     * 获取其它城市的R单元
     *
     * @param isFilterElasticZone
     * @param isMark
     * @Return: ZoneInfo
     */
    private static ZoneInfo getOtherRzone(boolean isFilterElasticZone, boolean isMark) {
        // Looks in three tiers: other R zones in the local idc, then R zones of other idcs in the
        // same city, then R zones in other cities. Returns null if none has traffic.
        ZoneInfo closelyRZone = null;
        ZoneInfo localZone = queryZoneInfo();
        String zoneName;
        IdcInfo idc = localZone.zoneIdcGet();
        if (idc == null) {
            // Every tier needs the local idc, either for its zone list or its city name, so a
            // missing idc stops the search with an error.
            throw new RuntimeException("路由规则有误！获取不到zone对应idc信息！");
        }
        //同idc分组
        Map<String, FlowRuleGroup> rzones = new HashMap<String, FlowRuleGroup>();
        Set<String> checkedZones = new HashSet<String>();
        // Seeding the local zone means it is never picked again here.
        checkedZones.add(localZone.getZoneName());
        List<IdcZoneInfo> zones = idc.getZones();
        if (null != zones && !zones.isEmpty()) {
            for (IdcZoneInfo zone : zones) {
                if (zone.rzoneIs()) {
                    zoneName = zone.getName();
                    ZoneInfo rzone = getZoneByName(zoneName);
                    // A zone name seen twice in the idc list is handled only once. Names that do
                    // not resolve to a ZoneInfo are not marked as checked, so they can be met
                    // again in the city-wide scan.
                    if (null != rzone && !checkedZones.contains(zoneName)) {
                        checkedZones.add(zoneName);
                        if (isFilterElasticZone && rzone.isElastic()) {
                            continue;
                        }
                        FlowRuleGroup group = rzone.zoneGroupGet();
                        if (isEnable(group, isMark)) {
                            // Candidates are keyed by group name, so several zones of one group
                            // count as one entry. The concrete zone is chosen later by
                            // routeByWeight.
                            rzones.put(group.getGroupName(), group);
                        }
                    }
                }
            }
        }
        Map<String, FlowRuleGroup> rzonesOtherCity = new HashMap<String, FlowRuleGroup>();
        //本city其它idc分组
        if (rzones.isEmpty()) {
            String localcity = idc.cityIdcInfoGet().getName();
            for (ZoneInfo zone : queryAllZoneInfo()) {
                zoneName = zone.getZoneName();
                if (zone.rzoneIs() && !checkedZones.contains(zoneName)) {
                    if (isFilterElasticZone && zone.isElastic()) {
                        continue;
                    }
                    IdcInfo zoneidcInfo = zone.zoneIdcGet();
                    if (zoneidcInfo == null) {
                        throw new RuntimeException("路由规则有误！获取不到" + zoneName + "对应idc信息!");
                    }
                    String zoneCity = zoneidcInfo.cityIdcInfoGet().getName();
                    FlowRuleGroup group = zone.zoneGroupGet();
                    if (isEnable(group, isMark)) {
                        // City names are compared ignoring case. Zones from other cities are set
                        // aside and used only if no same-city group has traffic.
                        if (localcity.equalsIgnoreCase(zoneCity)) {
                            rzones.put(group.getGroupName(), group);
                        } else {
                            rzonesOtherCity.put(group.getGroupName(), group);
                        }
                    }

                }
            }
        }
        //本city其它idc,如果存在，选择距离最近的一个返回，目前规则当作随机处理
        if (!rzones.isEmpty()) {
            // A random same-city group is preferred.
            closelyRZone = getCityCloselyZone(rzones.values());
        }

        //其它city,随机选择一个，目前规则当作随机处理
        if (closelyRZone == null && !rzonesOtherCity.isEmpty()) {
            // Other cities are used only when no same-city candidate was found.
            closelyRZone = getCityCloselyZone(rzonesOtherCity.values());
        }
        return closelyRZone;
    }

    /**
     * 判断一个组下有流量
     *
     * @param group
     * @param isMark
     * @return
     */
    private static boolean isEnable(FlowRuleGroup group, boolean isMark) {
        // A group has traffic if any current range for isMark has a max of at least 0. For
        // example, a list holding only [-1,-1] counts as empty. A null or empty list gives false.
        List<UidRange> uidRanges = group.findCurUidRange(isMark);
        if (null != uidRanges && !uidRanges.isEmpty()) {
            for (UidRange uidRange : uidRanges) {
                if (uidRange.getUidMaxValue() >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 在同一城市里面选择一个距离最近的zone
     * @param rzoneGroups
     * @return
     */
    private static ZoneInfo getCityCloselyZone(final Collection<FlowRuleGroup> rzoneGroups) {
        ZoneInfo closelyRZone = null;
        //目前规则当作随机处理
        List<FlowRuleGroup> availableRzoneGroups = new ArrayList<FlowRuleGroup>(rzoneGroups);
        if (!availableRzoneGroups.isEmpty()) {
            FlowRuleGroup targetRZone = availableRzoneGroups
                .get(RandomUtils.nextInt(availableRzoneGroups.size()));
            closelyRZone = getRouteStrategy().routeByWeight(targetRZone);
        }
        return closelyRZone;
    }

    /**
     * 判断两个zone是否是同城，如果zone不存在，就直接跳过
     *
     * @param localzone
     * @param targetzone
     * @return      如果或者两个都不存在 ，返回false
     * @throws ZoneClientException
     */
    public static boolean checkSameCityZone(String localzone, String targetzone)
        throws ZoneClientException {
        // The strategy reports errors inside the result object. A ZoneClientException found there
        // is rethrown; otherwise the boolean result is returned.
        ZoneclientResult zoneclientresult = getRouteStrategy().checkSameCityZone(localzone,
            targetzone);

        if (null != zoneclientresult.getOtherResultObject()
            && zoneclientresult.getOtherResultObject() instanceof ZoneClientException) {
            throw (ZoneClientException) zoneclientresult.getOtherResultObject();
        }
        return zoneclientresult.isResult();
    }

    /**
     * 判断两个zoneName是否同组
     *
     * @param zoneNameA
     * @param zoneNameB
     * @param grayZoneName
     * @return
     */
    public static Boolean zoneSameGroup(String zoneNameA, String zoneNameB, String grayZoneName) {
        // 对象不管是否可编辑,必须保证对象不为空
        if (zoneNameA == null) {
            // With A null, the answer is true only when B is also null.
            return zoneNameB == null;
        }
        //目标是自己的,一定返回true
        if (zoneNameA.equals(zoneNameB)) {
            // Equal names are the same group even if the zone does not exist, because this check
            // comes before any lookup.
            return true;
        }
        ZoneInfo zoneA = getRouteStrategy().queryZoneInfo(zoneNameA);
        if (zoneA == null) {
            // Null is returned for an unknown zone A, making this Boolean three-valued: true,
            // false or null.
            return null;
        }

        // B is looked up inside A's group, so B counts as same-group only if A's group contains
        // it.
        ZoneInfo zoneB = zoneA.zoneGroupGet().zoneFromGroup(zoneNameB);
        if (zoneB == null) {
            return false;
        }

        // This is reached only when B is in A's group. Any non-blank grayZoneName still forces
        // false.
        if (StringUtils.hasText(grayZoneName)) {
            return false; //灰度单元特别,跟其他所有单元都不在一组
        }

        return true;
    }

    /**
     * 提供给bizelastic,目前参数中没有oldDomain，只能带上
     *
     * @param oldDomain
     * @param uid       现阶段oldDomain和uid须一致
     * @param targetZoneName
     * @Return: String
     * @deprecated      逐步放弃该api，在bizelastic中实现
     */
    @Deprecated
    public static String generateDomain(String oldDomain, String uid, String targetZoneName) {
        // When zone mode is off, the old domain is returned unchanged and the strategy is not
        // consulted.
        if (ConstantsStrategy.isZoneMode()) {
            return getRouteStrategy().generateDomain(oldDomain, uid, targetZoneName);
        } else {
            return oldDomain;
        }
    }

    /**
     * 提供给bizelastic，目标zone为本单元
     *
     * @param oldDomain
     * @Return: String
     */
    public static String generateDomain(String oldDomain) {
        // Uses a null uid and the local zone name as target, so queryZoneInfo's blank-name check
        // applies here too.
        return generateDomain(oldDomain, null, queryZoneInfo().getZoneName());
    }

    /**
     * @param listener
     */
    public static void registGenerateDomainChangeListner(GenerateDomainChangeListener listener) {
        // The listener is added to the strategy's domain convert strategy.
        getRouteStrategy().getDomainConvertStrategy().addGenerateDomainChangeListener(listener);
    }

    public static void registDomainChangeStrategy(DomainChangeStrategy domainChangeStrategy) {
        // The domain change strategy is set on the same domain convert strategy that
        // generateDomain uses.
        getRouteStrategy().getDomainConvertStrategy().setDomainChangeStrategy(domainChangeStrategy);
    }

    /**
     * 通过zone获取color
     *
     * @param zoneName
     * @return
     */
    public static String queryColorByZone(String zoneName) {
        // The name is used as given, not uppercased. A blank name, a null or empty map, or a
        // missing key all give null.
        if (StringUtils.hasText(zoneName)) {
            ConcurrentMap<String, String> zoneColorMap = getRouteStrategy().getZoneColorMap();
            if (zoneColorMap != null && zoneColorMap.size() > 0) {
                return zoneColorMap.get(zoneName);
            }
        }
        return null;
    }

    /**
     *
     * 获取本单元的染色值
     *
     * 使用环境变量com.alipay.ldc.zone，为空时抛出异常
     * @return 单元对应的染色值
     */
    public static String queryColorByZone() {
        // Reads the JVM system property com.alipay.ldc.zone, not ConstantsStrategy.LOCAL_ZONE_NAME
        // as queryZoneInfo does, and uppercases it before lookup.
        String self_zone = System.getProperty("com.alipay.ldc.zone");
        if (StringUtils.hasText(self_zone)) {
            self_zone = self_zone.toUpperCase();
            return queryColorByZone(self_zone);
        } else {
            throw new RuntimeException("环境变量com.alipay.ldc.zone不能为空！");
        }
    }

    /**
     * 通过颜色获取关联的zone列表
     *
     * @param color
     * @return
     */
    public static List<String> queryZonesByColor(String color) {
        // The color is uppercased before lookup and blank input throws. A null or empty map, or an
        // unknown color, gives null.
        if (StringUtils.hasText(color)) {
            color = color.toUpperCase();
            ConcurrentMap<String, List<String>> colorZoneListMap = getRouteStrategy()
                .getColorZoneListMap();
            if (colorZoneListMap != null && colorZoneListMap.size() > 0) {
                return colorZoneListMap.get(color);
            }
        } else {
            throw new RuntimeException("输入color不能为空！");
        }
        return null;
    }

    /**
     * 判断两个zone 是否是同一个染色值
     *
     * @param zoneNameA
     * @param zoneNameB
     * @return
     * boolean
     */
    public static boolean checkSameColorZone(String zoneNameA, String zoneNameB) {
        boolean ret = false;
        if (StringUtils.hasText(zoneNameA) && StringUtils.hasText(zoneNameB)) {
            // Both names are trimmed and uppercased. Two zones with no color count as the same
            // color, one missing color gives false, and otherwise the colors must be equal. For
            // example, "rz01" colored "X" and " RZ02" with no color give false.
            zoneNameA = zoneNameA.trim().toUpperCase();
            zoneNameB = zoneNameB.trim().toUpperCase();
            ConcurrentMap<String, String> zoneColorMap = getRouteStrategy().getZoneColorMap();
            String colorA = zoneColorMap.get(zoneNameA);
            String colorB = zoneColorMap.get(zoneNameB);
            if (colorA != null) {
                if (colorB != null) {
                    ret = colorA.equals(colorB);
                }
            } else {
                if (colorB == null) {
                    ret = true;
                }

            }

            return ret;
        } else {
            throw new RuntimeException("输入zoneName不能为空！");
        }
    }

    /**
     * 获取vip链接的页面
     * @param service      任意描述字符串即可
     * @param targetUrl    业务站点url, 不配置权重,则返回upgrade的虚ip
     * @param uid          当为弹性用户时,调用elasticRoute()进行路由;当为普通用户时,调用route()进行路由;
     * @param isElastic
     * @param isMark
     * @return
     *         codelabel规定的页面虚拟ip
     */
    public static String getVipUrl(String service, String targetUrl, String uid,
                                   boolean isElastic, boolean isMark) {
        // A blank uid leaves the target zone name empty and skips routing. Otherwise isElastic
        // picks elasticRoute(uid) or route(uid) to find the target zone.
        if (ConstantsStrategy.isZoneMode()) {
            String targetZoneName = "";
            if (StringUtils.hasText(uid)) {
                targetZoneName = isElastic ? elasticRoute(uid).getZoneName() : route(uid)
                    .getZoneName();
            }
            return getRouteStrategy().getVIPUrl(service, targetUrl, targetZoneName, isMark);
        } else {
            // With zone mode off, the url passes through unchanged after a warning.
            logger.warn("zmode开关关闭，返回原有url！");
            return targetUrl;
        }
    }

    /**
     * 获取vip链接的页面
     *
     * @param targetUrl
     * @param isMark
     * @return
     */
    public static String getVipUrl(String targetUrl, boolean isMark) {
        // An empty uid means no routing, so the strategy gets an empty target zone name.
        return getVipUrl("", targetUrl, "", false, isMark);
    }

    /**
     * 获取vip链接的页面
     *
     * @param service
     * @param targetUrl
     * @param isMark
     * @return
     */
    public static String getVipUrl(String service, String targetUrl, boolean isMark) {
        // As above, with a caller-supplied service description.
        return getVipUrl(service, targetUrl, "", false, isMark);
    }

    /**
     * 获取所有city的czone配置
     *
     * @deprecated
     * @return
     */
    @Deprecated
    public static Map<String, ZoneInfo> getCityCzone() {
        // Deprecated form that passes isFilterNoRzoneCorrespond=false.
        return getRouteStrategy().getCityCzone(false);
    }

    /**
     * 获取所有city的czone配置
     *
     * @param isFilterNoRzoneCorrespond
     * @deprecated
     * @return
     */
    @Deprecated
    public static Map<String, ZoneInfo> getCityCzone(boolean isFilterNoRzoneCorrespond) {
        return getRouteStrategy().getCityCzone(isFilterNoRzoneCorrespond);
    }

    /**
     * 获取所有city的czone配置
     *
     * @param isFilterNoRzoneCorrespond
     * @param isElastic
     * @return
     */
    public static Map<String, ZoneInfo> getCityCzone(boolean isFilterNoRzoneCorrespond,
                                                     boolean isElastic) {
        // Both filters are passed straight to the strategy.
        return getRouteStrategy().getCityCzone(isFilterNoRzoneCorrespond, isElastic);
    }

    /**
     * 获取所有city的czone配置
     *
     * @param isElasticFirst
     * @return
     */
    public static Map<String, ZoneInfo> getAllCityCzone(boolean isElasticFirst) {
        // The first argument is fixed to false; only isElasticFirst is passed from the caller.
        return getRouteStrategy().getAllCityCzone(false, isElasticFirst);
    }

    /**
     * 获取所有city的gzone配置
     *
     * @return
     */
    public static Map<String, ZoneInfo> getCityGzone() {
        return getRouteStrategy().getCityGzone();
    }

    /**
     * 获取本zone城市信息
     * @return
     */
    public static CityIdcInfo getCurrentCity() {
        // Goes from the local zone to its idc and then to the idc's city.
        return queryZoneInfo().zoneIdcGet().cityIdcInfoGet();
    }

    /**
     * 通过对应的zonetype 获取各个城市所有的zone信息
     * @param zoneType
     * @return
     */
    public static Map<String, List<IdcZoneInfo>> getCityAllZones(String zoneType) {
        // Groups zones by city name where the zone type matches ignoring case. Null or empty idc
        // and zone lists are skipped, and cities with no match are left out of the map.
        Map<String, List<IdcZoneInfo>> map = new HashMap<String, List<IdcZoneInfo>>();
        List<CityIdcInfo> cityIdcs = getCityIdcInfo();
        for (CityIdcInfo cityIdcInfo : cityIdcs) {
            List<IdcZoneInfo> zonesret = new ArrayList<IdcZoneInfo>();
            List<IdcInfo> idcs = cityIdcInfo.getIdcs();
            if (idcs != null && idcs.size() > 0) {
                for (IdcInfo idcInfo : idcs) {
                    List<IdcZoneInfo> zones = idcInfo.getZones();
                    if (zones != null && zones.size() > 0) {
                        for (IdcZoneInfo idcZoneInfo : zones) {
                            if (zoneType.equalsIgnoreCase(idcZoneInfo.getType())) {
                                zonesret.add(idcZoneInfo);
                            }
                        }
                    }
                }
            }
            if (zonesret.size() > 0) {
                map.put(cityIdcInfo.getName(), zonesret);
            }
        }

        return map;
    }

    /**
     * 返回beta单元的Zoneinfo
     * @return
     */
    @Deprecated
    public static ZoneInfo getBetaZone() {
        return getRouteStrategy().getBetaZone();
    }

    /**
     * 判断对应zone的vip是否存在
     * @param appName
     * @param targetZoneName
     * @return
     */
    public static boolean isVipExist(String appName, String targetZoneName) {
        return getRouteStrategy().isVipExist(appName, targetZoneName);
    }

    /**
     * 获取弹性状态
     *
     * @param isMark
     * @Return: ElasticEnum
     */
    public static ElasticStatusEnum getElasticStatus(boolean isMark) {
        return getRouteStrategy().getElasticStatus(isMark);
    }

    /**
     * 获取弹性状态
     *
     * @param isMark
     * @param isGray
     * @Return: ElasticEnum
     */
    public static ElasticStatusEnum getElasticStatus(boolean isMark, boolean isGray) {
        return getRouteStrategy().getElasticStatus(isMark, isGray);
    }

    /**
     * 获取输入group的对应的source zone所在group
     *
     * @param groupName
     * @Return: FlowRuleGroup
     */
    public static FlowRuleGroup getCorrespondSourceGroup(String groupName) {
        // getGroupByName already throws for an unknown name, so this null check only catches a
        // name that maps to null.
        FlowRuleGroup group = getGroupByName(groupName);
        if (null == group) {
            throw new RuntimeException("输入的" + groupName + "不存在！");
        }
        return group.getCorrespondSourceGroup();
    }

    /**
     * 获取输入group对应的所有弹性group
     *
     * @param groupName
     * @Return: List<FlowRuleGroup>
     */
    public static List<FlowRuleGroup> getCorrespondElasticGroups(String groupName) {
        // Same lookup and checks as getCorrespondSourceGroup, but returns the group's elastic
        // groups.
        FlowRuleGroup group = getGroupByName(groupName);
        if (null == group) {
            throw new RuntimeException("输入的" + groupName + "不存在！");
        }
        return group.getCorrespondElasticGroups();
    }

    private static FlowRuleGroup getGroupByName(String groupName) {
        Map<String, FlowRuleGroup> groupMap = getRouteStrategy().getGroupMap();
        // containsKey separates a missing name, which throws, from a name mapped to null, which is
        // returned as null.
        if (groupMap.containsKey(groupName)) {
            return groupMap.get(groupName);
        } else {
            throw new RuntimeException("没有找到分组信息:" + groupName);
        }

    }

    /**
     * 获取容灾状态
     *
     * @param uid
     * @param isElastic
     * @Return: DisasterStatusEnum
     */
    public static DisasterStatusEnum getDisasterStatus(String uid, boolean isElastic) {
        return getRouteStrategy().getDisasterStatus(uid, isElastic);
    }

    /**
     * 判断本单元是否是灰度单元
     * @return true:表示是灰度单元；false:不是灰度单元
     */
    public static boolean isGray() {
        // Uses the local zone from queryZoneInfo, so a blank local zone name throws.
        return queryZoneInfo().isGray();
    }

    /**
     * uid根据编码规则转换为标记uid
     *
     * @param uid 只接受2位字符串
     * @return 标记uid
     */
    public static String convertToMarkUid(String uid) {
        // Turns a two-character uid from 00 to 99 into a mark uid by replacing the last digit with
        // the letter at that index. For example, "37" becomes "3H". Inputs such as "7", "-5" or
        // "x7" fail, and every failure is logged and rethrown as the same format error.
        if (StringUtil.isBlank(uid)) {
            throw new RuntimeException("uid不能为空");
        }
        String CONVERTUID_STRING = "ABCDEFGHIJ";
        StringBuilder markUid = new StringBuilder();
        try {
            int intUid = Integer.valueOf(uid);
            if (uid.length() == 2 && intUid >= 0 && intUid <= 99) {
                String preStr = uid.substring(0, uid.length() - 1);
                String endStr = uid.substring(uid.length() - 1);
                char markChar = CONVERTUID_STRING.charAt(Integer.valueOf(endStr));
                markUid.append(preStr).append(markChar);
                return markUid.toString();
            } else {
                throw new RuntimeException("传入的uid格式不正确！");
            }
        } catch (Exception e) {
            logger.error("传入的uid不正确,uid:" + uid);
            throw new RuntimeException("传入的uid格式不正确！");
        }
    }

    /**
     * 当读写标都切流后判断单个用户对应的uidzone是否是生产uid分组
     *
     * @param uid
     * @return  生产写正常情况下， uidZone是生产,UidZone 是GZONE;
     *          生产写请求被突袭到旧单元：UidZone是生产的，UidZone 是 GZONE;
     *          突袭期间：突袭的uid ,写请求转发，准备期，突袭读uid ，转发到旧单元，uidzone != 生产；
     *          正常非突袭期间：非突袭uid ,写请求转发，准备期，读uid ，uidzone是生产
     */
    public static UidZone getProdUidZone(String uid) {
        // Delegates directly; the return cases are listed in the method's own documentation.
        return getRouteStrategy().getProdUidZone(uid);
    }

    /**
     * 当读写标都切流后判断单个用户对应的容灾状态
     * @param uid
     * @param isElastic
     * @Return: DisasterStatusEnum
     */
    public static DisasterStatusEnum getProdDisasterStatus(String uid, boolean isElastic) {
        // Delegates to the strategy's production variant of getDisasterStatus.
        return getRouteStrategy().getProdDisasterStatus(uid, isElastic);
    }

    /**
     * 记录zone变化的事件监听
     *
     * @param zoneRuleUpdateCallback
     */
    public static void addZoneRuleUpdateCallback(ZoneRuleUpdateCallback zoneRuleUpdateCallback) {
        // The callback is handed to the current strategy, so it does not move to a strategy set
        // later with setRouteStrategy or initialize.
        getRouteStrategy().addZoneRuleUpdateCallback(zoneRuleUpdateCallback);
    }

    /**
     * 故障情况下获取单元：
     *
     * @param failoverContext
     * @Return: ZoneInfo
     */
    public static ZoneInfo getFailoverZone(FailoverContext failoverContext) {
        // The failover context is passed through unchanged, and the zone choice is made by the
        // strategy.
        return getRouteStrategy().getFailoverZone(failoverContext);
    }

    /**
     * 获取计划中的弹性uid
     *
     * @param isMark
     * @Return: List<Integer>
     */
    public static List<Integer> getPlannedElasticUidList(boolean isMark) {
        // isMark is passed through, and the list comes straight from the strategy.
        return getRouteStrategy().getPlannedElasticUidList(isMark);
    }
}
