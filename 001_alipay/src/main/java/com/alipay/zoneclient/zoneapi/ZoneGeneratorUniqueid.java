package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Same as ZoneGenerator, but also receives uniqueId and properties. ZoneRouteProcess adapts it to
 * ZoneGenerator.
 */
public interface ZoneGeneratorUniqueid {

    /**
     * 获取ZONE生成器
     * 
     * @param method
     *            method
     * @param args
     *            args
     * @param uniqueId uniqueId
     * @param properties properties
     * @return 返回ZONE
     */
    String generateZone(Method method, Object[] args, String uniqueId,
                        Properties properties);

}
