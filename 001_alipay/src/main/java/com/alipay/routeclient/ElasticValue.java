/*
 * Bean for one traffic type's elastic state: a status kept as an enum name string, plus the list
 * of elastic ids.
 */
package com.alipay.routeclient;

import java.util.List;

/**
 * 一种流量(ONLINE/PRESS)的弹性状态和弹性id
 */
public class ElasticValue {

	/**
	 * Starts as the NORMAL name, so a rule that leaves status out still yields NORMAL rather than
	 * null.
	 */
	private String       status = ElasticStatusEnum.NORMAL.name(); //ElasticStatusEnum的名字

	private List<String> elasticValues;                           //弹性id

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<String> getElasticValues() {
		return elasticValues;
	}

	public void setElasticValues(List<String> elasticValues) {
		this.elasticValues = elasticValues;
	}
}
