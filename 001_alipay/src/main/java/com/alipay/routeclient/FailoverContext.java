/*
 * Bundles a uid, an eid, a DataSourceType and an elastic flag. The constructor sets all four
 * together, and each one can be changed later through its setter.
 */
package com.alipay.routeclient;

public class FailoverContext {

	private String            uid;

	private String            eid;

	private boolean           isElastic;

	private DataSourceType dataSourceType;
	
	/**
	 * The argument order differs from the field order, because the data source type comes before
	 * the elastic flag.
	 */
	public FailoverContext(String uid, String eid, DataSourceType dataSourceType, boolean isElastic) {
		this.uid = uid;
		this.eid = eid;
		this.dataSourceType = dataSourceType;
		this.isElastic = isElastic;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public DataSourceType getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(DataSourceType dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public boolean isElastic() {
		return isElastic;
	}

	/**
	 * The setter is named setIsElastic while the getter is isElastic.
	 */
	public void setIsElastic(boolean isElastic) {
		this.isElastic = isElastic;
	}

}
