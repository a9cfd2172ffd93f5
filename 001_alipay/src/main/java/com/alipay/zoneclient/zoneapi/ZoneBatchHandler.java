package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Contract used by ZoneBatchAspect. merge runs once per zone, receiving a Throwable as newRet when
 * that zone's call failed.
 */
public interface ZoneBatchHandler {
	
	/**
	 * 按照zone拆分参数
	 * @param method
	 * @param args
	 * @return：返回<zone：参数>
	 */
	public Map<String/*zone*/, Object[]> generateZoneArgs(Method method, Object[] args);
	
	/**
	 * 合并返回值
	 * @param method
	 * @param result
	 * @param newRet
	 */
	public void merge(Method method, ZoneBatchResult result, Object newRet);

}
