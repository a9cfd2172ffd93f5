/*
 * Answers elastic-state questions for either press-test or online traffic. A map of ElasticValue
 * entries is keyed by FlowTypeEnum name, and the isMark flag picks the PRESS key when true and the
 * ONLINE key when false.
 */
package com.alipay.routeclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ElasticInfo {

	private Map<String, ElasticValue> elasticValueMap = new HashMap<>();

	//目前只是针对单元操作
	public boolean isElastic(boolean isMark) {
		String key = isMark ? FlowTypeEnum.PRESS.name() : FlowTypeEnum.ONLINE.name();
		ElasticValue elasticValue = elasticValueMap.get(key);
		// Elastic means an entry exists and its status is anything other than NORMAL, so a missing
		// key or a NORMAL status gives false.
		if (elasticValue != null && !StringUtils.equals(elasticValue.getStatus(), ElasticStatusEnum.NORMAL.name())) {
			return true;
		}
		return false;
	}

	public List<String> getElasticValues(boolean isMark) {
		String key = isMark ? FlowTypeEnum.PRESS.name() : FlowTypeEnum.ONLINE.name();
		if (elasticValueMap.containsKey(key)) {
			List<String> values = elasticValueMap.get(key).getElasticValues();
			// Never returns null: a missing key or a null list gives a new empty list, while an
			// existing list is returned directly.
			return values == null ? new ArrayList<String>() : values;
		}
		return new ArrayList<String>();

	}

	public ElasticStatusEnum getElasticStatus(boolean isMark) {
		String key = isMark ? FlowTypeEnum.PRESS.name() : FlowTypeEnum.ONLINE.name();
		// No presence check: a missing key throws NullPointerException, and a status that is not
		// an ElasticStatusEnum name throws IllegalArgumentException.
		return ElasticStatusEnum.valueOf(elasticValueMap.get(key).getStatus());
	}

	public Map<String, ElasticValue> getElasticValueMap() {
        return elasticValueMap;
    }

    public void setElasticValueMap(Map<String, ElasticValue> elasticValueMap) {
        this.elasticValueMap = elasticValueMap;
    }
    
    
}
