/*
 * Carries the settings of one logical zone, filled through constructors and setters: its type,
 * name, routing weights, IDC, domain, owning application and several flags. The type tests compare
 * zoneType against fixed codes, ignoring case, and throw if zoneType was never set. getDefaultVIP
 * joins appName and the zone domain into a host name, and toString gives a compact colon-joined
 * summary.
 */
package com.alipay.routeclient;

import java.util.List;

/**
 * 一个逻辑zone的信息
 */
public class ZoneInfo {

	private String               zoneName;

	private String               zoneType;

	private int                  routeWeigth;

	/**
	 * Kept apart from routeWeigth; no constructor sets it, so it stays 0 until setMarkRouteWeigth
	 * is called.
	 */
	private int                  markRouteWeigth;

	private FlowRuleGroup        flowRuleGroup;

	private String               idcName; //机房名称

	private IdcInfo              idcInfo;

	private String               zoneDomain;

	private String               appName;          //所属应用

	private DrCommonCode         state;

	private List<DrMetaInfo>     drInfo;

	private boolean              isElastic;        //是否弹性

	private String               status;

	private boolean              isGray;		   //是否灰度zone
	
    /**
     *构造函数
     */
	public ZoneInfo() {

	}

	/**
	 * 构造函数
	 * 
	 * @param zoneType
	 * @param zoneName
	 * @param routeWeigth
	 */
	public ZoneInfo(String zoneType, String zoneName, int routeWeigth) {
		// Fields not passed here keep Java defaults: markRouteWeigth is 0, isElastic and isGray
		// are false, and the rest are null.
		this.zoneType = zoneType;
		this.zoneName = zoneName;
		this.routeWeigth = routeWeigth;
	}

	/**
	 * 构造函数
	 * 
	 * @param zoneType
	 * @param zoneName
	 * @param routeWeigth
	 * @param idcName
	 */
	public ZoneInfo(String zoneType, String zoneName, int routeWeigth,
			String idcName) {
		this.zoneType = zoneType;
		this.zoneName = zoneName;
		this.routeWeigth = routeWeigth;
		this.idcName = idcName;

	}

	/**
	 * set zone里面的分组信息
	 * 
	 * @param flowRuleGroup
	 */
	public void zoneGroupSet(FlowRuleGroup flowRuleGroup) {
		// Like the idc and domain accessors, this pair does not follow the JavaBeans get/set
		// naming, so introspection-based mapping will not treat flowRuleGroup as a property.
		this.flowRuleGroup = flowRuleGroup;
	}

	public FlowRuleGroup zoneGroupGet() {
		return this.flowRuleGroup;
	}

	/**
	 * set idc信息
	 * 
	 * @param idcInfo
	 */
	public void zoneIdcSet(IdcInfo idcInfo) {
		this.idcInfo = idcInfo;
	}

	/**
	 * get idc信息
	 * 
	 * @return
	 */
	public IdcInfo zoneIdcGet() {
		return this.idcInfo;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public int getRouteWeigth() {
		return routeWeigth;
	}

	public void setRouteWeigth(int routeWeigth) {
		this.routeWeigth = routeWeigth;
	}

	public int getMarkRouteWeigth() {
		return markRouteWeigth;
	}

	public void setMarkRouteWeigth(int markRouteWeigth) {
		this.markRouteWeigth = markRouteWeigth;
	}

	public String getZoneType() {
		return zoneType;
	}

	public void setZoneType(String zoneType) {
		this.zoneType = zoneType;
	}

	/**
	 * 输出字符串
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Gives type:name:routeWeigth:markRouteWeigth:isElastic, so type A, name z1, weights 30
		// and 0, not elastic prints A:z1:30:0:false; the IDC, domain, application and gray flag
		// are left out.
		sb.append(zoneType);
		sb.append(":");
		sb.append(zoneName);
		sb.append(":");
		sb.append(routeWeigth);
		sb.append(":");
		sb.append(markRouteWeigth);
		sb.append(":");
		sb.append(isElastic);
		return sb.toString();
	}

	// 默认vip为 appName + "-pool." + zoneDomain
	public String getDefaultVIP() {
		// Needs a non-empty domain, else it throws RuntimeException; appName is not checked. For
		// example, appName app and domain x give app-pool.x, and a null appName is appended as the
		// text null.
		if (null != this.zoneDomainGet() && !this.zoneDomainGet().isEmpty()) {
			StringBuffer sb = new StringBuffer();
			sb.append(appName).append("-pool.").append(this.zoneDomainGet());
			return sb.toString();
		} else {
			throw new RuntimeException("zone配置错误，请检查相关的配置");
		}
	}

	/**
	 * 是否是g zone
	 * 
	 * @return
	 */
	public boolean gzoneIs() {
		// These checks call equalsIgnoreCase on zoneType, so gz and GZ both match, and a null
		// zoneType throws NullPointerException.
		return zoneType.equalsIgnoreCase("GZ");
	}

	/**
	 * 是否是c zone
	 * 
	 * @return
	 */
	public boolean czoneIs() {
		return zoneType.equalsIgnoreCase("CZ");
	}

	/**
	 * 是否是r zone
	 * 
	 * @return
	 */
	public boolean rzoneIs() {
		return zoneType.equalsIgnoreCase("RZ");
	}

	public boolean izoneIs() {
		return zoneType.equalsIgnoreCase("IZ");
	}

	/**
	 * 是否为RZBETA
	 * @return
	 */
	public boolean rzbetaIs() {
		return zoneType.equalsIgnoreCase("RZBETA");
	}

	/**
	 * get idc名称
	 * 
	 * @return
	 */
	public String getIdcName() {
		return idcName;
	}

	/**
	 * set idc名称
	 * 
	 * @param idcName
	 */
	public void setIdcName(String idcName) {
		this.idcName = idcName;
	}

	public String zoneDomainGet() {
		return this.zoneDomain;
	}

	/**
	 * @param zoneDomain
	 */
	public void zoneDomainSet(String zoneDomain) {
		this.zoneDomain = zoneDomain;
	}

	/**
	 * 获取应用名
	 * @return
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * 设置应用名
	 * @param appName
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public DrCommonCode getState() {
		return state;
	}

	public List<DrMetaInfo> getDrInfo() {
		return drInfo;
	}

	public void setState(DrCommonCode state) {
		this.state = state;
	}

	public void setDrInfo(List<DrMetaInfo> drInfo) {
		this.drInfo = drInfo;
	}

	public boolean isElastic() {
		return isElastic;
	}

	public void setElastic(boolean isElastic) {
		this.isElastic = isElastic;
	}

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

	public boolean isGray() {
		return isGray;
	}

	/**
	 * setIsGray and the deprecated setGray write the same field, and isGray and getIsGray both
	 * read it, so either pair gives the same result.
	 */
	public void setIsGray(boolean isGray) {
		this.isGray = isGray;
	}

	/**
	 * @Deprecated 请使用 isGray
	 * @return
	 */
	@Deprecated
	public boolean getIsGray() {
		return isGray;
	}

	/**
	 * @Deprecated 请使用 setIsGray
	 * @param isGray
	 */
	@Deprecated
	public void setGray(boolean isGray) {
		this.isGray = isGray;
	}




}
