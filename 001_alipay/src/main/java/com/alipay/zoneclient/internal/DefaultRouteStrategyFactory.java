/*
 * Builds and caches one route strategy per app name, or per app name plus instance id, and
 * connects each new strategy to the shared collaborators it needs. creatZoneRouteStrategy
 * validates the config and hands it to getOrAddZoneRouteStrategy. On a cache miss, that method
 * calls newRouteStrategy, which sets the process-wide local zone and the rule-server registration,
 * initializes the AntVip client, attaches validation and a coordinator, then loads route, elastic
 * and decision rules before the strategy is cached. The lookup methods read the same static
 * concurrent map without locking. LOCAL_ZONE_NAME is a static assignment, so the most recently
 * created strategy's zone is the one every later caller sees.
 */
package com.alipay.zoneclient.internal;

import com.alibaba.common.lang.StringUtil;
import com.alipay.antvip.client.AntVipClient4CE;
import com.alipay.antvip.client.AntVipConfigure;
import com.alipay.routeclient.ConstantsStrategy;
import com.alipay.routeclient.DomainConvertStrategy;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouteStrategyFactory;
import com.alipay.routeclient.RouteValidation;
import com.alipay.routeclient.ZoneRouteStrategy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Singleton with a private constructor and an eagerly built instance; the cache below is static,
 * so it is shared by the whole class loader either way.
 */
public final class DefaultRouteStrategyFactory implements RouteStrategyFactory {

    private static final Logger logger = LoggerFactory
                                           .getLogger(DefaultRouteStrategyFactory.class);

    private static final DefaultRouteStrategyFactory instance = new DefaultRouteStrategyFactory();

    /**
     * Keyed by buildKey: the bare app name when the instance id is blank, otherwise
     * "app@instance", e.g. app "pay" with instance "i1" is stored under "pay@i1".
     */
    private static final ConcurrentMap<String, ZoneRouteStrategy> zoneRouteStrategyMap = new ConcurrentHashMap<String, ZoneRouteStrategy>();

    /**
     * Guards creation in getOrAddZoneRouteStrategy; creatZoneRouteStrategy is also synchronized on
     * the factory, so creation runs under both monitors.
     */
    private Object lockObject = new Object();

    private DefaultRouteStrategyFactory() {
    }

    public static DefaultRouteStrategyFactory getInstance() {
        return instance;
    }

    @Override
    public synchronized ZoneRouteStrategy creatZoneRouteStrategy(RouteStrategyConfig routeStrategyConfig) {
        if (null == routeStrategyConfig) {
            throw new RuntimeException("计算配置对象初始化为空！！！");
        }
        String appName = routeStrategyConfig.getAppName();
        if (!StringUtils.hasText(appName)) {
            throw new RuntimeException("系统名称app_name不能为空！！！");
        }
        return getOrAddZoneRouteStrategy(routeStrategyConfig);
    }

    @Override
    public ZoneRouteStrategy getZoneRouteStrategy(String appName) {
        if (StringUtil.isBlank(appName)) {
            return null;
        }
        return zoneRouteStrategyMap.get(appName);
    }

    @Override
    public ZoneRouteStrategy getZoneRouteStrategy(String appName, String instanceId) {
        // The key is blank only when both the app name and the instance id are blank; with a
        // non-blank instance id the key always contains "@" and goes to the map.
        String key = buildKey(appName, instanceId);
        if (StringUtil.isBlank(key)) {
            return null;
        }
        return zoneRouteStrategyMap.get(key);
    }

    private ZoneRouteStrategy getOrAddZoneRouteStrategy(RouteStrategyConfig routeStrategyConfig) {
        String key = buildKey(routeStrategyConfig.getAppName(), routeStrategyConfig.getInstanceId());
        // A fast read outside the lock; the second read inside the lock stops two threads that
        // both missed from each building and initializing a strategy.
        ZoneRouteStrategy routeStrategy = zoneRouteStrategyMap.get(key);
        if (null == routeStrategy) {
            synchronized (lockObject) {
                routeStrategy = zoneRouteStrategyMap.get(key);
                if (null == routeStrategy) {
                    routeStrategy = newRouteStrategy(routeStrategyConfig);
                    if (null != routeStrategy) {
                        // putIfAbsent keeps any entry already present and returns it, so the
                        // caller gets whichever instance is in the map.
                        ZoneRouteStrategy existingStrategy = zoneRouteStrategyMap.putIfAbsent(key,
                            routeStrategy);
                        if (null != existingStrategy) {
                            routeStrategy = existingStrategy;
                        }
                    }
                }
            }
        }
        return routeStrategy;
    }

    private ZoneRouteStrategy newRouteStrategy(RouteStrategyConfig routeStrategyConfig) {

        ZoneRouteStrategy routeStrategy = null;
        // Runs first because later rule requests put LOCAL_ZONE_NAME into their URLs; a missing
        // zone throws here, aborting creation before anything is cached.
        setLocalZone(routeStrategyConfig.getDefaultLocalZone());
        String customRouteStrategyClass = routeStrategyConfig.getRouteStratgyClass();
        // The custom class needs a public no-argument constructor and must implement
        // ZoneRouteStrategy; any failure, including a ClassCastException, is logged and falls
        // through to the default class.
        if (StringUtils.hasText(customRouteStrategyClass)) {
            try {
                Class<?> clazz = ClassUtils.forName(customRouteStrategyClass,
                    DefaultRouteStrategyFactory.class.getClassLoader());
                routeStrategy = (ZoneRouteStrategy) clazz.newInstance();
            } catch (Exception e) {
                logger.error("定义的route_stratgy_class初始化错误！", e);
                routeStrategy = null;
            }
        }

        if (routeStrategy == null) {
            try {
                Class<?> clazz = ClassUtils.forName(
                    "com.alipay.zoneclient.internal.DefaultZoneRouteStrategy",
                    DefaultRouteStrategyFactory.class.getClassLoader());
                routeStrategy = (ZoneRouteStrategy) clazz.newInstance();
            } catch (Exception e) {
                logger.error("定义的com.alipay.zoneclient.internal.DefaultZoneRouteStrategy初始化错误！", e);
            }
        }
        routeStrategy.setAppName(routeStrategyConfig.getAppName());
        routeStrategy.setInstanceId(routeStrategyConfig.getInstanceId());
        routeStrategy.setVipAddressCallback(routeStrategyConfig.getVipAddressCallback());

        routeStrategy.setZoneRuleUpdateCallbacks(routeStrategyConfig.getZoneRuleUpdateCallbacks());

        // With an instance id, the whole config is registered per instance in DefaultRuleAcquire;
        // without one, only the shared server URL is set. Rule fetches below depend on this
        // registration.
        setServerUrl(routeStrategyConfig);

        initAntvip(routeStrategyConfig.getAppName());
        // Must run before registDrm, which copies the validation and domain converter from the
        // strategy into the coordinator.
        processRouteValidation(routeStrategy);
        initLdcSwitch(routeStrategyConfig.getAppName(), routeStrategyConfig.getInstanceId());

        DefaultRouteCoordinator routeCoordinator = registDrm(routeStrategy);
        // When the strategy reports no zone route info after the coordinator is set up, a blank
        // vip list in the config is filled via DefaultRuleAcquire.getRule and pushed into the
        // strategy.
        if (routeStrategy.isZoneRouteInfoInitialized() == false) {
            setZoneRouteInfo(routeStrategyConfig, routeCoordinator);
            routeStrategy.updateZoneRoute(routeStrategyConfig.getVipList());
        }
        // Elastic and decision rules are loaded only if not already initialized; the decision rule
        // additionally requires its switch to be enabled.
        if (routeStrategy.isElasticInfoInitialized() == false) {
            routeStrategy.updateElasticRule(null, true);
        }
        //decision rule
        if (routeStrategy.isDecisionRuleInfoInitialized() == false && routeStrategy.isDecisionRuleSwitchEnable()) {
            routeStrategy.updateDecisionRule(null, true);
        }

        // Handed to TargetZoneConverter only after all rule loading above has finished.
        processTargetZoneConverter(routeStrategy);

        LogUtil
            .info(
                logger,
                "策略的实现类为:{}, local_zone_name={}, app_name={}, instanceId={}",
                routeStrategy.getClass().getName(), ConstantsStrategy.LOCAL_ZONE_NAME,
                routeStrategyConfig.getAppName(), routeStrategyConfig.getInstanceId());
        return routeStrategy;
    }

    /**
     * A vip list already in the config is kept; a blank one is replaced by the fetched rule, which
     * may be null when no source yields one.
     */
    private void setZoneRouteInfo(RouteStrategyConfig routeStrategyConfig,
                                  DefaultRouteCoordinator routeCoordinator) {
        if (StringUtil.isBlank(routeStrategyConfig.getVipList())) {
            routeStrategyConfig.setVipList(DefaultRuleAcquire.getRule(routeStrategyConfig,
                routeCoordinator));

        }
    }

    private void setElasticRule(RouteStrategyConfig routeStrategyConfig) {
        if (StringUtil.isBlank(routeStrategyConfig.getElasticRuleStr())) {
            routeStrategyConfig.setElasticRuleStr(DefaultRuleAcquire.getElasticRule(null, false,
                true, routeStrategyConfig.getInstanceId()));
        }
    }

    private void setDecisionRule(RouteStrategyConfig routeStrategyConfig) {
        if (StringUtil.isBlank(routeStrategyConfig.getDecisionRuleStr())) {
            routeStrategyConfig.setDecisionRuleStr(DefaultRuleAcquire.getDecisionRule(null, false,
                true, routeStrategyConfig.getInstanceId()));
        }
    }

    /**
     * Each strategy gets its own new validation and domain converter instances.
     */
    private void processRouteValidation(ZoneRouteStrategy routeStrategy) {

        RouteValidation routeValidation = new DefaultRouteValidation();
        DomainConvertStrategy domainConvertStrategy = new DefaultDomainConvertStrategy();

        routeStrategy.setRouteValidation(routeValidation);
        routeStrategy.setDomainConvertStrategy(domainConvertStrategy);
    }

    /**
     * The AntVip client is a singleton and is initialized with this app's name each time a
     * strategy is built.
     */
    private void initAntvip(String appName) {
        AntVipConfigure configure = new AntVipConfigure();
        configure.setAppName(appName);
        AntVipClient4CE.getInstance().init(configure);
    }

    private DynamicLdcSwitchResource initLdcSwitch(String appName,String instanceId){
        if (StringUtil.isNotBlank(instanceId)) {
            return new DynamicLdcSwitchResource(appName, instanceId);
        } else {
            return new DynamicLdcSwitchResource(appName);
        }
    }

    private DefaultRouteCoordinator registDrm(ZoneRouteStrategy routeStrategy) {
        DefaultRouteCoordinator routeCoordinator = new DefaultRouteCoordinator();
        routeCoordinator.setRouteValidation(routeStrategy.getRouteValidation());
        routeCoordinator.setDomainConvertStrategy(routeStrategy.getDomainConvertStrategy());
        routeCoordinator.setZoneRouteStrategy(routeStrategy);
        if (StringUtil.isNotBlank(routeStrategy.getInstanceId())) {
            routeCoordinator.init(routeStrategy.getInstanceId());
        } else {
            routeCoordinator.init();
        }
        return routeCoordinator;
    }

    private void processTargetZoneConverter(ZoneRouteStrategy routeStrategy) {
        TargetZoneConverter.setZoneRouteStrategy(routeStrategy);
    }

    /**
     * An explicit default zone wins over the com.alipay.ldc.zone JVM property. The value is stored
     * upper-cased, e.g. "gz00a" becomes "GZ00A", and a RuntimeException is thrown when both are
     * blank.
     */
    private void setLocalZone(String defaultLocalZone) {
        String localZone = defaultLocalZone;
        if (StringUtil.isBlank(localZone)) {
            localZone = System.getProperty("com.alipay.ldc.zone");
        }
        if (!StringUtil.isBlank(localZone)) {
            ConstantsStrategy.LOCAL_ZONE_NAME = localZone.toUpperCase();
        } else {
            throw new RuntimeException(
                "[zoneClient] system property (com.alipay.ldc.zone) is blank!");
        }
    }

    private void setServerUrl(RouteStrategyConfig strategyConfig) {
        if (StringUtil.isNotBlank(strategyConfig.getInstanceId())) {
            DefaultRuleAcquire.addConfig(strategyConfig);
        } else {
            DefaultRuleAcquire.setZonemngUrl(strategyConfig.getZonemngUrl());
        }
    }

    /**
     * For example ("app", null) gives "app" and ("app", "i1") gives "app@i1"; a null app name with
     * an id gives "null@i1" through string concatenation.
     */
    private String buildKey(String appName, String instanceId) {
        if (StringUtil.isBlank(instanceId)) {
            return appName;
        }
        return appName + "@" + instanceId;
    }
}
