/*
 * Holds four on/off switches for routing, downgrade, circuit breaking and fault injection,
 * registered with the DRM client so their values can change at runtime. Each switch starts as true
 * and is a volatile boolean. Request threads such as DowngradeFilter's therefore read the latest
 * value without locking, and every rule type stays active until a new value turns it off. Each
 * setter stores the new value and logs it.
 */
package com.alipay.sofa.rpc.servcegovern.drm;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.policy.constants.DrmPolicyEnum;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

/**
 * 治理规则开关配置，名字空间下的资源
 *
 */
@DResource(id = "com.alipay.sofa.middleware.servicegov.config")
public class GovernanceDrmConfig {

    private static final Logger logger          = LoggerFactory.getLogger(GovernanceDrmConfig.class);
    /**
     * Created lazily by double-checked locking; volatile ensures other threads see the finished
     * object.
     */
    private static volatile GovernanceDrmConfig instance;

    /** Router switch */
    @DAttribute(globalScope = "middleware", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private volatile boolean                                routerSwitch        = true;

    /** Downgrade rule switch */
    @DAttribute(globalScope = "middleware", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private volatile boolean                                downgradeSwitch     = true;

    /** 熔断规则开关 */
    @DAttribute(globalScope = "middleware", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private volatile boolean                                circuitBreakerSwitch     = true;

    /** Fault inject rule switch */
    @DAttribute(globalScope = "middleware", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private volatile boolean                                faultInjectSwitch   = true;

    private GovernanceDrmConfig(String appName) {
        // Registers with the app name as given, unlike AppGovernanceDrmResource, which builds a
        // full DRM id from it.
        DRMClient.getInstance().register(this, appName);
    }

    /**
     * The app name from the first call is the one registered; later calls return that same
     * instance whatever they pass.
     */
    public static GovernanceDrmConfig getInstance(String appName) {
        if (instance == null) {
            synchronized (GovernanceDrmConfig.class) {
                if (instance == null) {
                    instance = new GovernanceDrmConfig(appName);
                }
            }
        }
        return instance;
    }

    public boolean isDowngradeSwitch() {
        return downgradeSwitch;
    }

    public void setDowngradeSwitch(boolean downgradeSwitch) {
        this.downgradeSwitch = downgradeSwitch;
        if (logger.isInfoEnabled()) {
            logger.info("Reset downgrade switch to " + downgradeSwitch);
        }
    }

    public boolean isCircuitBreakerSwitch() {
        return circuitBreakerSwitch;
    }

    public void setCircuitBreakerSwitch(boolean circuitBreakerSwitch) {
        this.circuitBreakerSwitch = circuitBreakerSwitch;
        if (logger.isInfoEnabled()) {
            logger.info("Reset circuitBreaker switch to " + circuitBreakerSwitch);
        }
    }

    public boolean isFaultInjectSwitch() {
        return faultInjectSwitch;
    }

    public void setFaultInjectSwitch(boolean faultInjectSwitch) {
        this.faultInjectSwitch = faultInjectSwitch;
        if (logger.isInfoEnabled()) {
            logger.info("Reset fault inject switch to " + faultInjectSwitch);
        }
    }

    public boolean isRouterSwitch() {
        return routerSwitch;
    }

    public void setRouterSwitch(boolean routerSwitch) {
        this.routerSwitch = routerSwitch;
        if (logger.isInfoEnabled()) {
            logger.info("Reset router switch to " + routerSwitch);
        }
    }
}
