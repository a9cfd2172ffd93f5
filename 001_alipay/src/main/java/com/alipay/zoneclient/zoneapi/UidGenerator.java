package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;

/**
 * 自动保存uid到本地线程接口
 */
public interface UidGenerator {
    
    /**
     * 生成uid
     * 
     * @param method
     * @param args
     * @return
     */
    public String generateUid(Method method, Object[] args);
}
