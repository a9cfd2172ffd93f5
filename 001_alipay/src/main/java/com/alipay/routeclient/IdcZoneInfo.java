/*
 * Bean for one zone of an IDC, with two helpers that classify the zone by its type string.
 */
package com.alipay.routeclient;

/**
 * 机房下的一个zone
 */
public class IdcZoneInfo {

	private String name;   //zone名称

	private String type;   //zone类型: RZ/GZ/CZ

	private String status; //zone状态, ZoneStatusEnum的名字

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 是否是r zone
	 * 
	 * @return
	 */
	public boolean rzoneIs() {
		// The comparison ignores case and puts the constant first, so a type of "rz" still matches
		// and a null type gives false instead of throwing.
		return "RZ".equalsIgnoreCase(type);
	}

	/**
	 * 是否是c zone
	 * 
	 * @return
	 */
	public boolean czoneIs() {
		return "CZ".equalsIgnoreCase(type);
	}
}
