/*
 * Registers itself with the DRM client as a distributed resource, so that the four annotated
 * attributes can be set remotely. The two switches are kept in atomic booleans that start as true
 * and are read through ifLdcVipSwitch and ifCityVipSwitch. Each setter logs the pushed value
 * before storing it. setDomainSuffix also passes the value on to DefaultRuleAcquire, so rule
 * lookups see the new suffix.
 */
package com.alipay.zoneclient.internal;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.DistributedResource;
import com.alipay.drm.client.policy.constants.DrmPolicyEnum;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DResource(id = "com.alipay.zoneclient.internal.DynamicLdcSwitchResource")
public class DynamicLdcSwitchResource {

    /**
     * Logs startup and, at warn level, every value received by a setter.
     */
    private static final Logger      logger = LoggerFactory
                                                .getLogger(DynamicLdcSwitchResource.class);
    /** 控制ldc vip 功能的开关 */
    private AtomicBoolean            enableLdcvip    = new AtomicBoolean(true);
    /** 控制citysuffix 功能的开关 */
    private AtomicBoolean            enableCityvip   = new AtomicBoolean(true);
    
    @DAttribute(globalScope = "ldcVipSwitch", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String                   ldcVipSwitch;
    @DAttribute(globalScope = "cityVipSwitch", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String                   cityVipSwitch;
    @DAttribute(globalScope = "ldcTimeDelayed", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String                   ldcTimeDelayed = "0";
    @DAttribute(globalScope = "domainSuffix", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String                   domainSuffix;

    /**
     * With an instance id, each instance gets its own resource id, the class name plus "-" plus
     * the id, for example "...DynamicLdcSwitchResource-7".
     */
    public DynamicLdcSwitchResource(String appName, String instanceId) {
        String resourceId = DynamicLdcSwitchResource.class.getName() + "-" + instanceId;
        DistributedResource result = DRMClient.getInstance().register(this, appName, resourceId);
        // A null registration result aborts construction with a RuntimeException, so no instance
        // exists without DRM backing.
        if (result == null) {
            logger.error(
                "[zoneClient] init dynamic drm failed, instanceId = {}, appName = {}",
                instanceId, appName);
            throw new RuntimeException("init dynamic drm resource failed");
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("[zoneClient] init dynamic drm resource success, instanceId = {}",
                    instanceId);
            }
        }
    }
    
    public DynamicLdcSwitchResource(String appName) {
    	// This form registers under the default resource id and does not check the result.
    	DRMClient.getInstance().register(this, appName);
    }

    public boolean ifLdcVipSwitch() {
        return  enableLdcvip.get();
    }

    public boolean ifCityVipSwitch() {
        return  enableCityvip.get();
    }

    /**
     * Reports the atomic flag, not the raw string last set, so a set value of "TRUE" reads back as
     * "true" and "yes" reads back as "false".
     */
    public String getLdcVipSwitch() {
        final boolean status = enableLdcvip.get();
        if(status){
            return "true";
        }else{
        	return "false";
        }
    }

    public void setLdcVipSwitch(String ldcVipSwitch) {
    	logger.warn("drm 推送! ldcVipSwitch="+ldcVipSwitch);
        // Boolean.valueOf is true only for "true" in any case; null or any other text turns the
        // switch off.
        this.enableLdcvip.set(Boolean.valueOf(ldcVipSwitch));
        this.ldcVipSwitch = ldcVipSwitch;
    }
    
    public String getLdcTimeDelayed() {
		return ldcTimeDelayed;
	}

	public void setLdcTimeDelayed(String ldcTimeDelayed) {
    	logger.warn("drm 推送! ldcTimeDelayed="+ldcTimeDelayed);
		this.ldcTimeDelayed = ldcTimeDelayed;
	}

	public String getDomainSuffix() {
		return domainSuffix;
	}

	public void setDomainSuffix(String domainSuffix) {
    	logger.warn("drm 推送! domainSuffix="+domainSuffix);
		this.domainSuffix = domainSuffix;
		// Copies the suffix into DefaultRuleAcquire's static state as well as this field.
		DefaultRuleAcquire.setDomainSuffix(domainSuffix);
	}
    
	public String getCityVipSwitch() {
		final boolean status = enableCityvip.get();
        if(status){
            return "true";
        }else{
        	return "false";
        }
	}

	public void setCityVipSwitch(String cityVipSwitch) {
    	logger.warn("drm 推送! cityVipSwitch="+cityVipSwitch);
		// Same parsing as the LDC switch, so anything but "true" disables the city switch.
		this.enableCityvip.set(Boolean.valueOf(cityVipSwitch));
		this.cityVipSwitch = cityVipSwitch;
	}
    
}
