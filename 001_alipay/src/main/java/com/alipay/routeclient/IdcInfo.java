/*
 * Bean for one IDC: its name, its zones, and a link back to the owning city that is assigned apart
 * from the bean properties.
 */
package com.alipay.routeclient;

import java.util.List;

/**
 * 一个机房的信息
 */
public class IdcInfo {

	private String            name;        //机房名称

	private List<IdcZoneInfo> zones;       //机房下的zone

	private CityIdcInfo       cityIdcInfo; //所属城市, 解析时设置

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<IdcZoneInfo> getZones() {
		return zones;
	}

	public void setZones(List<IdcZoneInfo> zones) {
		this.zones = zones;
	}

	/**
	 * set 所属城市 (非bean命名, 序列化时不跟随)
	 * 
	 * @param cityIdcInfo
	 */
	public void cityIdcInfoSet(CityIdcInfo cityIdcInfo) {
		// Stays null until assigned; the city also lists this IDC in its idcs, so once set the two
		// objects reference each other.
		this.cityIdcInfo = cityIdcInfo;
	}

	public CityIdcInfo cityIdcInfoGet() {
		return this.cityIdcInfo;
	}
}
