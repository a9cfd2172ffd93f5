/*
 * Mutable value holding the city, IDC and zone names for one VIP routing choice, plus a target
 * application name. The three-argument constructor takes city, then idc, then zone, and leaves
 * targetAppName null.
 */
package com.alipay.zoneclient.support;

public class VipZoneInfo {
	
	private String idc;
	
	private String zone;
	
	private String city;

	private String targetAppName;
	
	public VipZoneInfo(String city, String idc, String zone) {
		this.city = city;
		this.idc = idc;
		this.zone = zone;
	}
	
	public VipZoneInfo() {
		
	}

	public void setIdc(String idc) {
		this.idc = idc;
	}
	
	public String getIdc() {
		return idc;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getZone() {
		return zone;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public String getCity() {
		return city;
	}

	public String getTargetAppName() {
		return targetAppName;
	}

	public void setTargetAppName(String targetAppName) {
		this.targetAppName = targetAppName;
	}
	
}
