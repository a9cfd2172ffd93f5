/*
 * Builds the per-call RouteContext from a ZoneRouteInfo, optionally overlaid by a drFlag string.
 * getRouteContext takes the flag from its argument or from the tracer's penetrate attribute. It
 * parses the flag with DrFlagParser against the uids the route info knows. When the flag's version
 * differs from the route version, it copies the four route maps into the context and rewrites them
 * through merge, which hands off to idcMerge or uidMerge. Otherwise the context takes the route
 * info's maps as its getters return them. Gray and extra route maps are attached whenever those
 * infos are non-null.
 */
package com.alipay.zoneclient.internal.drflag;

import com.alipay.common.tracer.TracerException;
import com.alipay.common.tracer.internal.util.TracerSysContextUtil;
import com.alipay.routeclient.DrRuleInfo;
import com.alipay.routeclient.FlowRuleGroup;
import com.alipay.routeclient.GrayConstant;
import com.alipay.routeclient.GrayRouteInfo;
import com.alipay.routeclient.UidRange;
import com.alipay.zoneclient.internal.parser.ZoneRouteInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrFlagMerger {
	private static final Logger logger = LoggerFactory.getLogger(DrFlagMerger.class);
	
	/**
	 * drMap key whose entries are sent to each rule's getLdr target.
	 */
	private static final String L = "L";
	
	/**
	 * drMap key whose entries are sent to each rule's getRdr target.
	 */
	private static final String R = "R";
	
	/**
	 * drMap key whose uids are only removed from the elastic map.
	 */
	private static final String E = "E";
	/**
	 * The incoming inGray survives only when no flag string is parsed; once one is, the context is
	 * set to NOT_IN_GRAY even if the versions match.
	 */
	public static RouteContext getRouteContext(ZoneRouteInfo zoneRouteInfo, boolean drFlagEnable, String drFlagStr, int inGray) {
		RouteContext routeContext = new RouteContext();
		routeContext.setInGray(inGray);
		boolean isDrFlagEnable = drFlagEnable;
		try {
			if(isDrFlagEnable) {
				if(StringUtils.isBlank(drFlagStr)) {
					try {
						// A blank argument falls back to the tracer context; a failed lookup is
						// only logged and leaves the string blank, which disables the flag just
						// below.
						drFlagStr = TracerSysContextUtil.getPenetrateAttribute("drFlag");
					} catch (TracerException e) {
						logger.error("获取drFlag信息失败");
					}
				}
				
				isDrFlagEnable = StringUtils.isNotBlank(drFlagStr);
				
				if(isDrFlagEnable) {
					// Passing the known uids keeps a wide UID range such as 0~99999 from expanding
					// into 100000 set entries.
					DrFlag drFlag = DrFlagParser.parse(drFlagStr, routeUids(zoneRouteInfo));
					
					// Equal versions skip the merge and disable the flag, so the route maps are
					// used as they are.
					if(!StringUtils.equals(drFlag.getVersion(), zoneRouteInfo.getVersion())) {
						// merge writes into these maps, so entries are copied into the context's
						// own HashMaps first rather than writing into the ZoneRouteInfo's maps.
						routeContext.getUidMap().putAll(zoneRouteInfo.getUidMap());
						routeContext.getMarkUidMap().putAll(zoneRouteInfo.getMarkUidMap());
						routeContext.getElasticUidMap().putAll(zoneRouteInfo.getElasticUidMap());
						routeContext.getMarkElasticUidMap().putAll(zoneRouteInfo.getMarkElasticUidMap());
						merge(routeContext, zoneRouteInfo, drFlag);
					} else {
						isDrFlagEnable = false;
					}
					routeContext.setInGray(GrayConstant.NOT_IN_GRAY);
				}
			}
		} catch (Exception e) {
			// A DrFlag whose parse failed has a null type, which makes merge throw and lands here
			// as well.
			logger.error("解析打标信息异常", e);
			// The block below then replaces any half-merged maps with the route info's maps.
			isDrFlagEnable = false;
		}
		
		routeContext.setDrFlagEnable(isDrFlagEnable);
		
		if(!isDrFlagEnable) {
			routeContext.setUidMap(zoneRouteInfo.getUidMap());
			routeContext.setMarkUidMap(zoneRouteInfo.getMarkUidMap());
			routeContext.setElasticUidMap(zoneRouteInfo.getElasticUidMap());
			routeContext.setMarkElasticUidMap(zoneRouteInfo.getMarkElasticUidMap());
		}
		
		GrayRouteInfo grayRouteInfo = zoneRouteInfo.getGrayRouteInfo();
		
		if(null != grayRouteInfo) {
			routeContext.setGrayUidMap(grayRouteInfo.getGrayUidMap());
			routeContext.setGrayMarkUidMap(grayRouteInfo.getGrayMarkUidMap());
			routeContext.setGrayElasticUidMap(grayRouteInfo.getGrayElasticUidMap());
			routeContext.setGrayMarkElasticUidMap(grayRouteInfo.getGrayMarkElasticUidMap());
		}
		ZoneRouteInfo extRouteInfo= zoneRouteInfo.getExtraRouteInfo();
		
		if( null != extRouteInfo) {
			routeContext.setExtUidMap(extRouteInfo.getUidMap());
			routeContext.setExtMarkUidMap(extRouteInfo.getMarkUidMap());
			routeContext.setExtElasticUidMap(extRouteInfo.getElasticUidMap());
			routeContext.setExtMarkElasticUidMap(extRouteInfo.getMarkElasticUidMap());
		}
		
		return routeContext;
	}
	
	/**
	 * Union of the keys of the five route maps, skipping null maps; a uid found in several maps
	 * appears once.
	 */
	private static Set<Integer> routeUids(ZoneRouteInfo zoneRouteInfo) {
		Set<Integer> uids = new HashSet<>();
		for (Map<Integer, String> map : Arrays.asList(zoneRouteInfo.getDefaultUidMap(), zoneRouteInfo.getUidMap(),
				zoneRouteInfo.getMarkUidMap(), zoneRouteInfo.getElasticUidMap(), zoneRouteInfo.getMarkElasticUidMap())) {
			if (map != null) {
				uids.addAll(map.keySet());
			}
		}
		return uids;
	}
	
	private static void merge(RouteContext routeContext, ZoneRouteInfo zoneRouteInfo, DrFlag drFlag) {
		switch(drFlag.getType()) {
		case IDC:
			idcMerge(routeContext, zoneRouteInfo, drFlag);
			break;
		case UID:
			uidMerge(routeContext, zoneRouteInfo, drFlag);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handles each rule whose idc is listed under L or R: its elastic uids are dropped from the
	 * elastic map and/or its default ranges are remapped to the Ldr or Rdr group. A missing L or R
	 * key counts as an empty set, and an idc listed in both is handled as L.
	 */
	private static void idcMerge(RouteContext routeContext, ZoneRouteInfo zoneRouteInfo, DrFlag drFlag) {
		Map<String, Set<Object>> drMap = drFlag.getDrMap();
		Map<String, DrRuleInfo> drRuleMap = zoneRouteInfo.getDrRuleMap();
		Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);
		
		Set<Object> lSet = drMap.containsKey(L) ? drMap.get(L) : new HashSet<>();
		Set<Object> rSet = drMap.containsKey(R) ? drMap.get(R) : new HashSet<>();
		
		boolean isMark = drFlag.isMark();
		// This overload with isInGray false picks the mark or plain map by isMark alone, so only
		// the context's copied maps change.
		Map<Integer,String> elasticUidMap = routeContext.getUidMap(true, false, isMark);
		Map<Integer,String> uidMap = routeContext.getUidMap(false, false, isMark);
		
		for(DrRuleInfo drRuleInfo : drRuleMap.values()) {
			String idcName = drRuleInfo.getIdcName();
			String groupName = drRuleInfo.getName();
			
			FlowRuleGroup group = groupMap.get(groupName);
			
			// Under L an elastic group only loses its elastic uids, while a static group is
			// remapped.
			if(lSet.contains(idcName)) {
				if(group.getIsElastic()) {
					removeElasticUid(group,elasticUidMap);
				}else{
					uidMap.putAll(getNewUidMap(groupName, drRuleInfo.getLdr(), groupMap));
				}
			} else if(rSet.contains(idcName)) {
				if(group.getIsElastic()) {
					removeElasticUid(group,elasticUidMap);
				}		
				// 启用打标后 R机房只切静态分组
				uidMap.putAll(getNewUidMap(groupName, drRuleInfo.getRdr(), groupMap));
			}
		}
	}
	
	/**
	 * Removes every integer in each inclusive elastic range one at a time, so the work grows with
	 * range width; a range 5~7 removes 5, 6 and 7.
	 */
	private static void removeElasticUid(FlowRuleGroup group,Map<Integer,String> elasticUidMap){
		for (UidRange uidRange : group.getElsticUidMultiRange().getListUidRange()) {
			for (int uid = uidRange.getUidMinValue(); uid <= uidRange.getUidMaxValue(); uid++) {
				elasticUidMap.remove(uid);
			}
		}
	}

	/**
	 * Maps each uid in the group's default ranges to the groupName of the FlowRuleGroup stored
	 * under drGroupName. A default range of 10~12 yields 10, 11 and 12, all mapped to that name.
	 * The caller's putAll overwrites earlier entries for those uids.
	 */
	private static Map<Integer, String> getNewUidMap(String groupName, String drGroupName, Map<String, FlowRuleGroup> groupMap) {
		Map<Integer, String> uidMap = new HashMap<>();
		FlowRuleGroup group= groupMap.get(groupName);
		
		String targetGroupName = groupMap.get(drGroupName).getGroupName();
		
		List<UidRange> uidRanges = group.findDefaultUidRange();
		
		for(UidRange uidRange : uidRanges) {
			for(int uid = uidRange.getUidMinValue(); uid <= uidRange.getUidMaxValue(); uid++) {
				uidMap.put(uid, targetGroupName);
			}
		}
		
		return uidMap;
	}
	

	/**
	 * Each L or R uid is looked up in defaultUidMap to find its default group, and that group's
	 * DrRuleInfo gives the target. L is applied before R, so a uid in both ends on getRdr. E uids
	 * are only removed from the elastic map.
	 */
	private static void uidMerge(RouteContext routeContext, ZoneRouteInfo zoneRouteInfo, DrFlag drFlag) {
		Map<String, Set<Object>>  drMap = drFlag.getDrMap();
		Map<Integer, String> defaultUidMap = zoneRouteInfo.getDefaultUidMap();
		Map<String, DrRuleInfo> drRuleMap = zoneRouteInfo.getDrRuleMap();
		
		boolean isMark = drFlag.isMark();
		// 迁移到L机房
		if(drMap.containsKey(L)) {
			Map<Integer,String> map = routeContext.getUidMap(false, false, isMark);
			for(Object uid : drMap.get(L)) {
				// The set holds the Integers built by DrFlagParser, so the Object key matches the
				// Integer keys and the cast below holds.
				DrRuleInfo drRuleInfo = drRuleMap.get(defaultUidMap.get(uid));
				map.put((Integer) uid, drRuleInfo.getLdr());
			}
		}
		// 迁移到R机房
		if(drMap.containsKey(R)) {
			Map<Integer,String> map = routeContext.getUidMap(false, false, isMark);
			for(Object uid : drMap.get(R)) {
				DrRuleInfo drRuleInfo = drRuleMap.get(defaultUidMap.get(uid));
				map.put((Integer) uid, drRuleInfo.getRdr());
			}
		}
		// 排除弹性分组
		if(drMap.containsKey(E)) {
			Map<Integer,String> map = routeContext.getUidMap(true, false, isMark);
			for(Object uid : drMap.get(E)) {
				map.remove(uid);
			}
		}
	}

	
}
