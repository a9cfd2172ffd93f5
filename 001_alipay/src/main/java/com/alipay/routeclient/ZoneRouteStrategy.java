package com.alipay.routeclient;

import com.alipay.routeclient.api.VipAddressCallback;
import com.alipay.routeclient.api.ZoneRuleUpdateCallback;
import com.alipay.zoneclient.internal.BizElastic;
import com.alipay.zoneclient.internal.ZoneclientResult;
import com.alipay.zoneclient.internal.parser.DecisionRuleInfo;
import com.alipay.zoneclient.internal.parser.DrStatusEnum;
import com.alipay.zoneclient.internal.parser.ElasticRuleInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * 进行单元化路由的策略
 *
 */
public interface ZoneRouteStrategy {
    /**
     * 使用路由策略配置初始化
     * 
     * @param routeStrategyConfig
     */
    void init(RouteStrategyConfig routeStrategyConfig);

    /**
     * 获取初始化结果
     */
    boolean isZoneRouteInfoInitialized();

    /**
     * 获取初始化结果
     */
    boolean isElasticInfoInitialized();

    /**
     * 获取初始化结果
     */
    boolean isDecisionRuleInfoInitialized();

    /**
     * 根据key路由到对应的单元
     * @param routerValue
     * @return
     */
    ZoneInfo route(RouterValue routerValue);

    /**
     * 直接根据配置权重随机到某个单元(不区分proid)
     *
     * @param flowRuleGroup 规则
     * @return 所在的单元
     */
    ZoneInfo routeByWeight(FlowRuleGroup flowRuleGroup);

    /**
     * 直接根据配置权重随机到某个单元(不区分proid)
     *
     * @param groupName
     * @param isMark
     * @return 所在的单元
     */
    ZoneInfo routeByWeight(String groupName, boolean isMark);

    /**
     * 进行单元化弹性路由
     *
     * @param routerValue
     * @return
     */
    ZoneInfo elasticRoute(RouterValue routerValue);

    /**
     * 提供接口获取拨测用弹性参数列表
     */
    List<String> getElasticValues(boolean isMark);

    /**
     * 根据zone name获取对应的路由信息
     *
     * @param zoneName
     *            要获取路由规则对应的zone
     * @return 对应zone的路由信息
     */
    ZoneInfo queryZoneInfo(String zoneName);

    /**
     * 返回所有单元路由信息
     * @return
     */
    List<ZoneInfo> queryAllZoneInfo();
    /**
     * 更新路由策略信息
     *
     * @param strategy
     */
	@Deprecated
    void updateStrategy(Map<String, Object> strategy);

    /**
     * 更新zone信息
     * 
     * @param splitJson
     */
    void updateZoneRoute(String splitJson);

    /**
     * 更新弹性参数和信息
     * 
     * @param version 弹性值
     */
    void updateElasticRule(String version, boolean unCompress);

    /**
     * 更新单元决策信息
     *
     * @param version
     *            单元决策信息
     */
    void updateDecisionRule(String version, boolean unCompress);

    /**
     * 切流标签
     *
     * @param enable
     */
    void updateDrFlagEnable(boolean enable);
    
    /**
     * 资源释放
     */
    void destory();
    
    /**
     * 输出vip信息
     * @return
     */
    String vipListToString();

    /**
     * 获取uidzone
     * @param ruleName
     * @return
     */
    UidZone getUidZone(String ruleName);
    
    /**
     * 获取默认的gzone,注意这个只返回一个zone
     */
    ZoneInfo getDefaultGzone();

	/**
	 * 获取默认的gzone,注意这个只返回一个zone
	 *
	 * @Deprecated 请使用 getDefaultGzone(boolean isGray, int inGray)
	 */
	@Deprecated
	ZoneInfo getDefaultGzone(boolean isGray);


	/**
	 * The deprecation note on getDefaultGzone(boolean) names this overload as its replacement.
	 * Like the other variants it documents a single zone as the result, and here an inGray value is
	 * an extra input.
	 */
	ZoneInfo getDefaultGzone(boolean isGray, int inGray);

    /**
     * 获取默认的czone,注意这个只返回一个zone
     */
    ZoneInfo getDefaultCzone();

    /**
     * 获取默认的czone,注意这个只返回一个zone
     */
    ZoneInfo getDefaultCzone(boolean isGray);
    
    /**
     * 获取单元校验器
     * @return
     */
    RouteValidation getRouteValidation();

    /**
     * 设置单元校验
     * @param routeValidation
     */
    void setRouteValidation(RouteValidation routeValidation);
    
    /**
     * 获取VIP地址回调
     * @return
     */
    VipAddressCallback getVipAddressCallback();

    /**
     * 设置VIP地址回调
     * @param callback
     */
    void setVipAddressCallback(VipAddressCallback callback);
    
    /**
     * 设置单元化信息更新回调
     * @param zoneRuleUpdateCallbacks
     */
    void setZoneRuleUpdateCallbacks(List<ZoneRuleUpdateCallback> zoneRuleUpdateCallbacks);

    /**
     * 获取当前应用名称
     * @return
     */
    String getAppName();
 
    /**
     * 设置应用名称
     * @param appName
     */
    void setAppName(String appName);
 
    /**
     * 获取应用实例名称
     * @return
     */
    String getInstanceId();
 
    /**
     * 设置应用实例名称
     * @param instanceId
     */
    void setInstanceId(String instanceId);
 
    /**
     * 判断是否同城
     * @param zoneName0
     * @param zoneName1
     * @return
     */
    ZoneclientResult checkSameCityZone(String zoneName0, String zoneName1);

    /**
     * 根据应用名称和zone获取对应 vip
     *
     * @param service
     * @param targetAppName 应用名称
     * @param targetZoneName 目标 zoneName
     * @param ifUidMark
     * @return String 域名
     */
    String getDomainByAppNameAndZone(String service, String targetAppName, String targetZoneName, Boolean ifUidMark);

    /**
     * vip 缓存
     *
     * @return 详见 {@code Map<String, String>}
     */
    Map<String, String> getallDomainInfo();

    /**
     * 城市机房信息
     *
     * @return {@code List<CityIdcInfo>}
     */
    List<CityIdcInfo> getCityIdcInfo();

    /**
     * 根据电话号码查询所属城市机房
     *
     * @return {@code IdcInfo}
     */
    IdcInfo getIdcInfo(String zoneName);
    
    /**
     * 更新vip颜色
     * 
     * @param zoneLabel
     */
    void updateZoneColor(ConcurrentMap<String, List<String>> zoneLabel);

    /**
     * 复合的 key appName  instacneId vipType 生成域名
     *
     * @param appName 应用名称
     * @param instanceId 实例id
     * @param vipType
     *
     * @return String
     */
    String generateDomain(String appName, String instanceId, String vipType);

    /**
     * 域名转换接口
     *
     * @return
     */
    DomainConvertStrategy getDomainConvertStrategy();

    /**
     * 设置域名转换接口
     *
     * @param domainConvertStrategy
     */
    void setDomainConvertStrategy(DomainConvertStrategy domainConvertStrategy);
    
    /**
     * 获取zone颜色Map 
     * 
     * @return
     */
    ConcurrentMap<String, String> getZoneColorMap();

    /**
     * 获取zoneName颜色Map
     * 
     * @return
     */
    ConcurrentMap<String, List<String>> getColorZoneListMap();
    
    /**
     * 获取groupMap
     * 
     * @return
     */
    Map<String, FlowRuleGroup> getGroupMap();

    /**
     * 获取vip 地址
     *
     * @param appName
     * @param instanceId
     * @param isSameCity
     * @param vipType
     * @return
     */
	String getVIPUrl(String appName, String instanceId, String vipType, Boolean isSameCity);

    /**
     * 获取vip 地址
     * 
     * @param appName 应用名
	 * @param country 国家名
     * @param zoneName zone 名字上
     * @param isSameCity true 是同城; false 是异地;
     * @return
     */
    String getVIPUrl(String appName, String country, String zoneName, boolean isSameCity);

    /**
     * 获取vip 地址
     *
     * @param appName 应用名
     * @param zoneName zone 名字
     * @param isSameCity true 是同城; false 是异地;
     * @return
     */
    String getVIPUrl(String appName, String zoneName, Boolean isSameCity);


    /**
     * c zone map
     * @param onlyGz 是否包含 gzone
     * @param isGray 是否灰测
     * @return
     */
    Map<String, ZoneInfo> getCityCzone(boolean onlyGz, boolean isGray);

    /**
     * c zone map
     * @return
     */
  Map<String, ZoneInfo> getCityCzone();

  /**
   * c zone map
   * @param onlyGz 是否包含 gzone
   * @return
   */
  Map<String, ZoneInfo> getCityCzone(boolean onlyGz);

    /**
     * all c zone map
     *
     * @param withExtZone 是否包含额外的 zone
     * @param isGray 是否灰测
     * @return
     */
    Map<String, ZoneInfo> getAllCityCzone(boolean withExtZone, boolean isGray);
    
    /**
     * g zone map
     * @return
     */
    Map<String, ZoneInfo> getCityGzone();

    /**
     * whitelist for loadtest
     * @return
     */
    String getWhiteListRPCLoadTest();

    /**
     * set rpc loadtest
     * @param whiteListRPCLoadTest
     */
    void setWhiteListRPCLoadTest(String whiteListRPCLoadTest);

    /**
     * check uid in whitelist
     * @param uid
     * @return
     */
    boolean checkWhiteListRPCLoadTest(String uid);

	/**
	 * Deprecated, and this interface names no replacement.
	 */
	@Deprecated
    ZoneInfo getBetaZone();

    /**
     * update zone weight strategy for RpcTest
     * @param flag
     */
    void updateRpcRouteByGroupWeight(Boolean flag);

    /**
     * switch of weight strategy for RpcTest
     * @return
     */
    boolean isRpcRouteByGroupWeight();

    /**
     * @param switchValue
     */
    void updateDecisionRuleSwitchEnable(String switchValue);

    /**
     * The matching update method, updateDecisionRuleSwitchEnable, takes its switch value as a
     * String, while this method returns a boolean.
     */
    boolean isDecisionRuleSwitchEnable();

    /**
     * A list view of DrRuleInfo; getDrRuleMap gives the same type keyed by String.
     */
    List<DrRuleInfo> getDrRule();

    Map<String, DrRuleInfo> getDrRuleMap();

    /**
     * check rules tag is eastic or not
     *
     * @param rules
     * @return BizElastic
     */
    BizElastic isElastic(String[] rules);

    /**
     * check rules tag is eastic or not
     *
     * @param rules
     * @param includeProdEla 是否包含生产弹性
     * @return BizElastic
     */
  BizElastic isElastic(String[] rules, boolean includeProdEla);

  /**
   * check rules tag is eastic or not
   *
   * @param rules
   * @param includeProdEla 是否包含生产弹性
   * @return BizElastic
   */
	BizElastic isAppElastic(String rules, boolean includeProdEla);

    /**
     * check method is elastic or not
     * @param appName appName
     * @param interfaze interfaze
     * @param method method
     * @param service service
     * @return ElasticMethodStateEnum
     */
    ElasticMethodStateEnum isElastic(String appName, String interfaze, String method, String service);

    /**
     * check rules tag is elastic or not
     * @param rules BizName
     * @return
     */
    boolean isElastic(String rules);

    /**
     * get elastic rule
     * @return ElasticRuleInfo
     */
    ElasticRuleInfo getElasticRuleInfo();
    
    /**
     * get decision rule
     * @return DecisionRuleInfo
     */
    DecisionRuleInfo getDecisionRuleInfo();

    /**
     * whether application is init succeed or not, if not succeed, it will throw error
     */
    void isInitSucceed() throws RuntimeException;

    /**
     * check whether vip exists or not
     * @param appName appName
     * @param env env
     * @return
     */
    boolean isVipExist(String appName, String env);

    /**
     * get application elastic status
     * @return ElasticStatusEnum
     */
    ElasticStatusEnum getElasticStatus(boolean isMark);

    /**
     * check zone disaster status
     * @param uid uid
     * @return DisasterStatusEnum
     */
    DisasterStatusEnum getDisasterStatus(String uid, boolean isElastic);
    
    /**
     * 添加zonerule 更新的回调方法.
     * 
     * @param zoneRuleUpdateCallback
     */
    void addZoneRuleUpdateCallback(ZoneRuleUpdateCallback zoneRuleUpdateCallback);
    
    /**
     * 是否开启灰色链路
     * 
     * @param grayEnable
     */
    void updateGrayEnable(String grayEnable);

	/**
	 * Deprecated. updateGrayEnable above still takes the gray switch as a String.
	 */
	@Deprecated
    boolean isGrayEnable();

    /**
     * get application elastic status
     * @return ElasticStatusEnum
     */
  ElasticStatusEnum getElasticStatus(boolean isGray, boolean includeProdEla);

  /**
   * get prod UidZone
   * @param key
   * @return
   */
    UidZone getProdUidZone(String key);

    /**
     * check zone disaster status
     * @param uid uid
     * @param includeProdEla 是否包含生产弹性
     * @return DisasterStatusEnum
     */
    DisasterStatusEnum getProdDisasterStatus(String uid, boolean includeProdEla);

    /**
     * query bizname route status
     * @param bizNames bizNames
     * @param includeProdEla 是否包含生产弹性
     * @return
     */
    Map<String, DrStatusEnum> queryAppDecisionRoute(String[] bizNames, boolean includeProdEla);

    /**
     * 获得容灾及其他 failover 的域名切换
     * @param context
     * @return
     */
    ZoneInfo getFailoverZone(FailoverContext context);

    /**
     * set planned route information
     * @param plannedRuleStr
     */
    void setPlannedInfo(String plannedRuleStr);

    /**
     * get planned elastic uid list
     * @param isGray 是否为灰度规则
     */
  List<Integer> getPlannedElasticUidList(boolean isGray);

}
