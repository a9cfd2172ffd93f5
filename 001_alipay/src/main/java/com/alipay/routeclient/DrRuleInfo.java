/*
 * Mutable bean for one disaster-recovery rule: a name, a type, ldr and rdr values, a uid range and
 * an IDC name. All of them are kept as raw strings.
 */
package com.alipay.routeclient;

public class DrRuleInfo {

	/**
	 * Fields are package-private with no constructor, so each starts null, and nothing here parses
	 * or checks them.
	 */
	String name;
	String type;
	String ldr;
	String rdr;
	String uidRange;
	String idcName;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getLdr() {
		return ldr;
	}

	public String getRdr() {
		return rdr;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLdr(String ldr) {
		this.ldr = ldr;
	}

	public void setRdr(String rdr) {
		this.rdr = rdr;
	}

	public String getUidRange() {
		return uidRange;
	}

	public void setUidRange(String uidRange) {
		this.uidRange = uidRange;
	}

	public String getIdcName() {
		return idcName;
	}

	public void setIdcName(String idcName) {
		this.idcName = idcName;
	}
}
