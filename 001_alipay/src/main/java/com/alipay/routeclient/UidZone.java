/*
 * Pairs two lists of zones, default and elastic, each starting empty; the setters replace a whole
 * list and the getters return the held list itself.
 */
package com.alipay.routeclient;

import java.util.ArrayList;
import java.util.List;

public class UidZone {

	private List<ZoneInfo> defaultZones = new ArrayList<ZoneInfo>();

	private List<ZoneInfo> elasticZones = new ArrayList<ZoneInfo>();

	public List<ZoneInfo> getDefaultZones() {
		return defaultZones;
	}

	public void setDefaultZones(List<ZoneInfo> defaultZones) {
		this.defaultZones = defaultZones;
	}

	public List<ZoneInfo> getElasticZones() {
		return elasticZones;
	}

	public void setElasticZones(List<ZoneInfo> elasticZones) {
		this.elasticZones = elasticZones;
	}
}
