/*
 * Bean for one disaster-recovery point, holding its name and two DrCommonCode values for type and
 * level.
 */
package com.alipay.routeclient;

public class DrMetaInfo {
	DrCommonCode drType;//容灾等级种类
	DrCommonCode level;//容灾等级
	String drName;//容灾点的名字
	
	public DrMetaInfo(String name,DrCommonCode type,DrCommonCode level){
		this.drType = type;
		this.level = level;
		this.drName = name;
	}
	public DrCommonCode getDrType() {
		return drType;
	}
	public DrCommonCode getLevel() {
		return level;
	}
	public String getDrName() {
		return drName;
	}
	public void setDrType(DrCommonCode drType) {
		this.drType = drType;
	}
	public void setLevel(DrCommonCode level) {
		this.level = level;
	}
	public void setDrName(String drName) {
		this.drName = drName;
	}

	/**
	 * Joins the type code, the level code and the name with no separators; Zone, Ldr and "gz01"
	 * give "zoneldrgz01". A null type or level throws NullPointerException.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(drType.getCode());
		sb.append(level.getCode());
		sb.append(drName);
		return sb.toString();
	}
}
