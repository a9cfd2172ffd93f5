/*
 * Turns a service's intended target zone into the zone that should actually be called, based on
 * decision-route status. eval asks the static ZoneRouteStrategy for the status of each target
 * zone, looks up the target's zone type, and maps it through a DR rule to a replacement. The
 * strategy must be given through setZoneRouteStrategy before eval runs, and only the first
 * strategy given is kept. Whenever any step finds nothing, or throws, the supplier's zone is
 * returned unchanged.
 */
package com.alipay.zoneclient.internal;

import com.alipay.common.tracer.util.LoadTestUtil;
import com.alipay.routeclient.DrRuleInfo;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.zoneclient.internal.api.TargetZoneSupplier;
import com.alipay.zoneclient.internal.parser.DrStatusEnum;
import com.alipay.zoneclient.zoneapi.support.BaseInvokerContext;
import com.alipay.zoneclient.zoneapi.support.RpcServiceInvokerContext;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 目标单元换算器
 *
 */
public class TargetZoneConverter {
	private static final Logger logger = LoggerFactory.getLogger(TargetZoneConverter.class);

	private static ZoneRouteStrategy zoneRouteStrategy;
	
	private static final String RPC = "RPC";
	
	//只允许初始化一次
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    
	
	/**
	 * 根据服务获取目标单元
	 * @param targetZoneSupplier
	 * @param context
	 * @return
	 */
	public static String eval(TargetZoneSupplier targetZoneSupplier,BaseInvokerContext context){
		
		String targetZone = targetZoneSupplier.get();
		
		ZoneRouteStrategy zoneRouteStrategy = getZoneRouteStrategy();
		
		// With the decision-rule switch off, no status is queried and the supplied zone is used as
		// is.
		if(!zoneRouteStrategy.isDecisionRuleSwitchEnable()){
			return targetZone;
		}
					
		try{
			String service = "";
			String method = "";
			String[] conditions = null;
			// Only RPC contexts build a condition, {RPC, service, method}; other context types
			// pass null conditions.
			if(StringUtils.equalsIgnoreCase(context.getServiceType(), RPC)){
				service = ((RpcServiceInvokerContext)context).getService();
				method = ((RpcServiceInvokerContext)context).getMethod();
				//决策规则表达式
				conditions = new String[]{RPC,service,method};
			}		

			// Load-test traffic is queried as marked traffic.
			boolean isMark = LoadTestUtil.isLoadTestMode();
			// 决策路由返回各个target zone的状态信息
			Map<String, DrStatusEnum> details = zoneRouteStrategy.queryAppDecisionRoute(conditions, isMark);			
						
			// The status map is keyed by zone name; a target with no status is not rerouted.
			DrStatusEnum drStatusEnum = details.get(targetZone);
			if(drStatusEnum == null){
				return targetZone;
			}
			// 根据单元名称获取单元信息
			ZoneInfo zoneInfo = zoneRouteStrategy.queryZoneInfo(targetZone);
			
			if(zoneInfo == null){
				return targetZone;
			}
			
			// 根据目标单元名字映射探测规则名称
			Map<String, DrRuleInfo> drRuleMap = zoneRouteStrategy.getDrRuleMap();						
			
			String newTargetZone = "";
			// For a GZ zone the DR rule is keyed by the zone's own name and its ldr or rdr value
			// is used directly as the new zone.
			if(StringUtils.equalsIgnoreCase(zoneInfo.getZoneType(), "GZ")){
				DrRuleInfo drRuleInfo = drRuleMap.get(targetZone);
				if(drRuleInfo != null){
					// 从探测结果中获取探测规则中的各个单元状态
					newTargetZone = getDrName(drStatusEnum, drRuleInfo);					
				}
			} else if(StringUtils.equalsIgnoreCase(zoneInfo.getZoneType(), "RZ")){
				// For an RZ zone the rule is keyed by the zone's group name, and the ldr or rdr
				// value names a group rather than a zone.
				String groupName = zoneInfo.zoneGroupGet().getGroupName();
				DrRuleInfo drRuleInfo = drRuleMap.get(groupName);				
				if(drRuleInfo != null){
					//从探测结果中获取探测规则中RG单元的状态
					String drGroupName = getDrName(drStatusEnum, drRuleInfo);
					
					if(StringUtils.isNotBlank(drGroupName)){
						// A zone is then chosen within that group by weight, using mark weights
						// for load-test traffic.
						ZoneInfo newTargetZoneInfo = zoneRouteStrategy.routeByWeight(drGroupName, isMark);
						newTargetZone = newTargetZoneInfo.getZoneName();
					}
				}
			}				
			
			// An empty result, from a missing rule or a status other than LDR or RDR, keeps the
			// original target.
			if(StringUtils.isNotBlank(newTargetZone)){
				targetZone = newTargetZone;
			}							
		}catch(Exception e){
			// Any exception, such as a null zone from routeByWeight, is logged and the original
			// target is returned.
			logger.warn("路由决策出现异常,捕获异常, e:"+e);
		}		
		
		return targetZone;
	}
	
	private static String getDrName(DrStatusEnum drStatusEnum,DrRuleInfo drRuleInfo){
		String drName = "";
		// LDR selects the rule's ldr value and RDR its rdr value; every other status maps to an
		// empty string.
		switch (drStatusEnum) {
			case LDR:
				drName = drRuleInfo.getLdr();
				break;
			case RDR:
				drName = drRuleInfo.getRdr();
				break;
			default:
				drName = "";
				break;
		}		
		
		return drName;
	}
	
	public static void setZoneRouteStrategy(
			ZoneRouteStrategy zoneRouteStrategy) {		
		// Calls after the first are ignored, so the strategy cannot be replaced once set.
		if(!initialized.get()){
			TargetZoneConverter.zoneRouteStrategy = zoneRouteStrategy;
			initialized.set(true);
		}
		
	}
	
	public static ZoneRouteStrategy getZoneRouteStrategy() {
		return zoneRouteStrategy;
	}
		
	
}
