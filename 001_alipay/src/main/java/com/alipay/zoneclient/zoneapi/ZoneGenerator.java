package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;

/**
 * ZONE生成器，注册到ZoneClient中,即可通过标注ZoneRoute注解的方式调用， 获取ZONE参考下面例子：
 * 
 * <pre>
 * public class ZoneGeneratorExample1 implements ZoneGenerator {
 *     public String generateZone(Method method, Object[] args) {
 *         return &quot;RZBJ&quot;;
 *     }
 * }
 * </pre>
 * 
 * 
 */
public interface ZoneGenerator {
    /**
     * 获取ZONE生成器
     * 
     * @param method
     *            method
     * @param args
     *            args
     * @return 返回ZONE
     */
    public String generateZone(Method method, Object[] args);
}
