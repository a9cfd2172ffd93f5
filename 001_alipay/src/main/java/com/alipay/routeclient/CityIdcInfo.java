/*
 * Plain bean for one city in the rule's ldc list, holding the city name and the IDCs inside it,
 * all filled through setters.
 */
package com.alipay.routeclient;

import java.util.List;

/**
 * 一个城市的机房信息, 路由规则ldc列表中的一项
 */
public class CityIdcInfo {

	private String        name;  //城市名称

	private List<IdcInfo> idcs;  //城市下的机房

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<IdcInfo> getIdcs() {
		return idcs;
	}

	public void setIdcs(List<IdcInfo> idcs) {
		this.idcs = idcs;
	}
}
