package com.alipay.zoneclient.internal.drflag;

import com.alipay.routeclient.GrayConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-request routing state. It holds three families of uid-to-group maps (base, gray, ext), each
 * with plain, mark, elastic and mark-elastic variants. Setters store the given map without
 * copying, so writes through a getter reach the caller's map.
 */
public class RouteContext{
	private int uid;
	private String                       grayZone;
	private boolean                      isMark;
	private Map<String, String>          zoneColorMap;
	private Boolean                      rpcGrayZoneFlag;
	private int                          inGray;
	private boolean isDrFlagEnable;
	/**
	 * These start empty. DrFlagMerger fills them with copies when merging, or replaces them with
	 * zoneRouteInfo's maps otherwise.
	 */
	private Map<Integer, String>         uidMap                   = new HashMap<>();
	private Map<Integer, String>         markUidMap               = new HashMap<>();
	private Map<Integer, String>         elasticUidMap            = new HashMap<>();
	private Map<Integer, String>         markElasticUidMap        = new HashMap<>();
	
	/**
	 * getRouteContext leaves these empty unless the rules carry gray route info.
	 */
	private Map<Integer, String>         grayUidMap               = new HashMap<>();
	private Map<Integer, String>         grayMarkUidMap           = new HashMap<>();
	private Map<Integer, String>         grayElasticUidMap        = new HashMap<>();
	private Map<Integer, String>         grayMarkElasticUidMap    = new HashMap<>();
	
	/**
	 * getRouteContext leaves these empty unless there is extra route info.
	 */
	private Map<Integer, String>         extUidMap                   = new HashMap<>();
	private Map<Integer, String>         extMarkUidMap               = new HashMap<>();
	private Map<Integer, String>         extElasticUidMap            = new HashMap<>();
	private Map<Integer, String>         extMarkElasticUidMap        = new HashMap<>();
	
	/**
	 * Uses this context's own inGray and isMark. In gray the elastic flag is ignored and a
	 * non-elastic gray map is returned.
	 */
	public  Map<Integer, String> getUidMap(boolean isElastic) {
		if(GrayConstant.isInGray(inGray)) {
			return isMark ? grayMarkUidMap : grayUidMap;
		}
		if(isElastic) {
			return isMark ? markElasticUidMap : elasticUidMap;
		}
		
		return isMark ? markUidMap : uidMap;
	}
	/**
	 * @return the uid
	 */
	public int getUid() {
		return uid;
	}
	/**
	 * @param uid the uid to set
	 */
	public void setUid(int uid) {
		this.uid = uid;
	}
	/**
	 * @return the grayZone
	 */
	public String getGrayZone() {
		return grayZone;
	}
	/**
	 * @param grayZone the grayZone to set
	 */
	public void setGrayZone(String grayZone) {
		this.grayZone = grayZone;
	}
	/**
	 * @return the isMark
	 */
	public boolean isMark() {
		return isMark;
	}
	/**
	 * @param isMark the isMark to set
	 */
	public void setMark(boolean isMark) {
		this.isMark = isMark;
	}
	/**
	 * @return the inGray
	 */
	public int getInGray() {
		return inGray;
	}
	/**
	 * @param inGray the inGray to set
	 */
	public void setInGray(int inGray) {
		this.inGray = inGray;
	}
	
	/**
	 * isInGray selects the gray maps, where isElastic is ignored. This overload never returns the
	 * ext maps.
	 */
	public Map<Integer, String> getUidMap(boolean isElastic, boolean isInGray, boolean isMark) {
		if(isInGray) {
			return isMark ? grayMarkUidMap : grayUidMap;
		}
		if(isElastic) {
			return isMark ? markElasticUidMap : elasticUidMap;
		}
		
		return isMark ? markUidMap : uidMap;
	}
	
	/**
	 * The only overload reaching the gray elastic maps and the ext maps. In gray it uses the gray
	 * maps, out of gray the ext maps, otherwise the base maps. The isMark argument is used instead
	 * of the field.
	 */
	public Map<Integer, String> getUidMap(boolean isElastic, int inGray, boolean isMark) {
		
		if(GrayConstant.isInGray(inGray)) {
			if(isElastic){
				return isMark ? grayMarkElasticUidMap : grayElasticUidMap;
			}
			return isMark ? grayMarkUidMap : grayUidMap;
		}
		
		if(GrayConstant.isOutGray(inGray)) {
			if(isElastic){
				return isMark ? extMarkElasticUidMap : extElasticUidMap;
			}
			return isMark ? extMarkUidMap : extUidMap;
		}
		
		if(isElastic) {
			return isMark ? markElasticUidMap : elasticUidMap;
		}
		
		return isMark ? markUidMap : uidMap;
	}
	
	/**
	 * @return the isDrFlagEnable
	 */
	public boolean isDrFlagEnable() {
		return isDrFlagEnable;
	}
	/**
	 * @param isDrFlagEnable the isDrFlagEnable to set
	 */
	public void setDrFlagEnable(boolean isDrFlagEnable) {
		this.isDrFlagEnable = isDrFlagEnable;
	}
	
	/**
	 * @return the uidMap
	 */
	public Map<Integer, String> getUidMap() {
		return uidMap;
	}
	/**
	 * @param uidMap the uidMap to set
	 */
	public void setUidMap(Map<Integer, String> uidMap) {
		this.uidMap = uidMap;
	}
	/**
	 * @return the markUidMap
	 */
	public Map<Integer, String> getMarkUidMap() {
		return markUidMap;
	}
	/**
	 * @param markUidMap the markUidMap to set
	 */
	public void setMarkUidMap(Map<Integer, String> markUidMap) {
		this.markUidMap = markUidMap;
	}
	/**
	 * @return the elasticUidMap
	 */
	public Map<Integer, String> getElasticUidMap() {
		return elasticUidMap;
	}
	/**
	 * @param elasticUidMap the elasticUidMap to set
	 */
	public void setElasticUidMap(Map<Integer, String> elasticUidMap) {
		this.elasticUidMap = elasticUidMap;
	}
	/**
	 * @return the markElasticUidMap
	 */
	public Map<Integer, String> getMarkElasticUidMap() {
		return markElasticUidMap;
	}
	/**
	 * @param markElasticUidMap the markElasticUidMap to set
	 */
	public void setMarkElasticUidMap(Map<Integer, String> markElasticUidMap) {
		this.markElasticUidMap = markElasticUidMap;
	}
	/**
	 * @return the grayUidMap
	 */
	public Map<Integer, String> getGrayUidMap() {
		return grayUidMap;
	}
	/**
	 * @param grayUidMap the grayUidMap to set
	 */
	public void setGrayUidMap(Map<Integer, String> grayUidMap) {
		this.grayUidMap = grayUidMap;
	}
	/**
	 * @return the grayMarkUidMap
	 */
	public Map<Integer, String> getGrayMarkUidMap() {
		return grayMarkUidMap;
	}
	/**
	 * @param grayMarkUidMap the grayMarkUidMap to set
	 */
	public void setGrayMarkUidMap(Map<Integer, String> grayMarkUidMap) {
		this.grayMarkUidMap = grayMarkUidMap;
	}
	/**
	 * @return the zoneColorMap
	 */
	public Map<String, String> getZoneColorMap() {
		return zoneColorMap;
	}
	/**
	 * @param zoneColorMap the zoneColorMap to set
	 */
	public void setZoneColorMap(Map<String, String> zoneColorMap) {
		this.zoneColorMap = zoneColorMap;
	}
	/**
	 * @return the rpcGrayZoneFlag
	 */
	public Boolean isRpcGrayZoneFlag() {
		// Boxed, so this returns null until set.
		return rpcGrayZoneFlag;
	}
	/**
	 * @param rpcGrayZoneFlag the rpcGrayZoneFlag to set
	 */
	public void setRpcGrayZoneFlag(Boolean rpcGrayZoneFlag) {
		this.rpcGrayZoneFlag = rpcGrayZoneFlag;
	}
	/**
	 * @return the extUidMap
	 */
	public Map<Integer, String> getExtUidMap() {
		return extUidMap;
	}
	/**
	 * @param extUidMap the extUidMap to set
	 */
	public void setExtUidMap(Map<Integer, String> extUidMap) {
		this.extUidMap = extUidMap;
	}
	/**
	 * @return the extMarkUidMap
	 */
	public Map<Integer, String> getExtMarkUidMap() {
		return extMarkUidMap;
	}
	/**
	 * @param extMarkUidMap the extMarkUidMap to set
	 */
	public void setExtMarkUidMap(Map<Integer, String> extMarkUidMap) {
		this.extMarkUidMap = extMarkUidMap;
	}
	/**
	 * @return the extElasticUidMap
	 */
	public Map<Integer, String> getExtElasticUidMap() {
		return extElasticUidMap;
	}
	/**
	 * @param extElasticUidMap the extElasticUidMap to set
	 */
	public void setExtElasticUidMap(Map<Integer, String> extElasticUidMap) {
		this.extElasticUidMap = extElasticUidMap;
	}
	
	public Map<Integer, String> getExtMarkElasticUidMap() {
		return extMarkElasticUidMap;
	}
	public void setExtMarkElasticUidMap(Map<Integer, String> extMarkElasticUidMap) {
		this.extMarkElasticUidMap = extMarkElasticUidMap;
	}
	public Map<Integer, String> getGrayElasticUidMap() {
		return grayElasticUidMap;
	}
	public void setGrayElasticUidMap(Map<Integer, String> grayElasticUidMap) {
		this.grayElasticUidMap = grayElasticUidMap;
	}
	public Map<Integer, String> getGrayMarkElasticUidMap() {
		return grayMarkElasticUidMap;
	}
	public void setGrayMarkElasticUidMap(Map<Integer, String> grayMarkElasticUidMap) {
		this.grayMarkElasticUidMap = grayMarkElasticUidMap;
	}
	
	
}
