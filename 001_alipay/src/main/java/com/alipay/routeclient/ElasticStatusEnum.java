package com.alipay.routeclient;

/**
 * ElasticInfo compares these by name(), so renaming a constant breaks stored statuses.
 */
public enum ElasticStatusEnum {

	/** 正常 */
	NORMAL,
	/** 弹性中 */
	ELASTIC,
	/** 弹性待回 */
	BACK;
}
