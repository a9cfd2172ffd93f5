package com.alipay.routeclient;

/**
 * 服务方法的弹性状态
 */
public enum ElasticMethodStateEnum {

	/** 非弹性 */
	NO_ELASTIC,
	/** 弹性, 使用默认弹性id */
	ELASTIC_DEFAULT,
	/** 弹性, 不使用默认弹性id */
	ELASTIC_UNDEFAULT,
	/** 弹性配置不一致 */
	NO_CONSISTENT;
}
