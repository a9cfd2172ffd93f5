/*
 * Contract for deriving an eid string from an invoked method, its arguments, a unique id and
 * configuration properties.
 */
package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;
import java.util.Properties;

public interface EidGenerator {
    public String generateEid(Method method,Object[] args,String uniqueId, Properties properties);
}
