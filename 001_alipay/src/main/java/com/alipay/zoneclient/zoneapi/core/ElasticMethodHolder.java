/*
 * Registry of method names grouped by application and then by interface. put adds entries and
 * contains looks them up, and both levels are concurrent maps.
 */
package com.alipay.zoneclient.zoneapi.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ElasticMethodHolder {

	public static ConcurrentHashMap<String, Map<String, Set<String>>> elasticMethodMap = new ConcurrentHashMap<String, Map<String, Set<String>>>();

	public static void put(String appName, String interfaze, String method) {
		// The containsKey check avoids allocating a map when one already exists, and putIfAbsent
		// keeps a racing thread from replacing a map that another thread already filled.
		if (!elasticMethodMap.containsKey(appName)) {
			elasticMethodMap.putIfAbsent(appName,
					new ConcurrentHashMap<String, Set<String>>());
		}
		Map<String, Set<String>> map = elasticMethodMap.get(appName);
		if (!map.containsKey(interfaze)) {
			map.putIfAbsent(interfaze, ConcurrentHashMap.<String>newKeySet());
		}
		map.get(interfaze).add(method);
	}

	public static boolean contains(String appName, String interfaze,
			String method) {
		if (elasticMethodMap.containsKey(appName)) {
			Map<String, Set<String>> map = elasticMethodMap.get(appName);
			if (map.containsKey(interfaze)) {
				return map.get(interfaze).contains(method);
			}
		}
		return false;
	}
}
