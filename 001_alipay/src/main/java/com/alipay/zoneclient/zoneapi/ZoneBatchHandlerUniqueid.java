package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

/**
 * Does not extend ZoneBatchHandler; ZoneBatchHelper wraps it in ZoneRouteProcess, which supplies
 * uniqueid and properties.
 */
public interface ZoneBatchHandlerUniqueid {
	
	
	/**
	 * 按照zone拆分参数
	 * @param method
	 * @param args
	 * @param uniqueid
	 * @param properties
	 * @return：返回<zone：参数>
	 */
	public Map<String/*zone*/, Object[]> generateZoneArgs(Method method, Object[] args, String uniqueid, Properties properties);
	
	/**
	 * 合并返回值
	 * @param method
	 * @param result
	 * @param newRet
	 */
	public void merge(Method method, ZoneBatchResult result, Object newRet);

}
