package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 自动保存uid到本地线程接口
 */
public interface UidGeneratorUniqueid {

    /**
     * 生成uid
     * 
     * @param method
     * @param args
     * @param uniqueid
     * @param properties
     * @return
     */
    public String generateUid(Method method, Object[] args, String uniqueid, Properties properties);
}
