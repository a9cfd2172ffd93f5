/*
 * EidGenerator that ignores all of its inputs and returns EidConstant.DEFAULT_EID, so every call
 * yields the same eid.
 */
package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;
import java.util.Properties;

public class DefaultEidGenerator implements EidGenerator {

    @Override
    public String generateEid(Method method, Object[] args, String uniqueId, Properties properties) {
        return EidConstant.DEFAULT_EID;
    }
}
