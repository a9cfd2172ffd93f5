/*
 * Mutable bean naming an elastic group and its two uid multi-range strings, one for formal data
 * and one for press-test traffic. The ranges are kept as unparsed text.
 */
package com.alipay.routeclient;

public class ElasticUidPlan {

	// 弹性组名
	private String elasticGroup;
	// 正式库弹性uid
	private String elasticUidMultiRange;
	// 压测弹性uid
	private String elasticMarkUidMultiRange;

	public String getElasticGroup() {
		return elasticGroup;
	}

	public void setElasticGroup(String elasticGroup) {
		this.elasticGroup = elasticGroup;
	}

	public String getElasticUidMultiRange() {
		return elasticUidMultiRange;
	}

	public void setElasticUidMultiRange(String elasticUidMultiRange) {
		this.elasticUidMultiRange = elasticUidMultiRange;
	}

	public String getElasticMarkUidMultiRange() {
		return elasticMarkUidMultiRange;
	}

	public void setElasticMarkUidMultiRange(String elasticMarkUidMultiRange) {
		this.elasticMarkUidMultiRange = elasticMarkUidMultiRange;
	}
}
