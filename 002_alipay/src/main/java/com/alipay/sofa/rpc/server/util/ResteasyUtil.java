/*
 * Finds out which RESTEasy line is on the classpath. It loads ResteasyDeployment through the
 * current class loader and checks whether that type is an interface.
 */
package com.alipay.sofa.rpc.server.util;

import com.alipay.sofa.rpc.common.utils.ClassLoaderUtils;

public class ResteasyUtil {

    /**
     * 检查当前依赖的Resteasy版本
     * @return Resteasy版本号
     */
    public static ResteasyVersion checkResteasyVersion() {
        ClassLoader cl = ClassLoaderUtils.getCurrentClassLoader();
        try {
            Class check = cl.loadClass("org.jboss.resteasy.spi.ResteasyDeployment");
            if (check != null) {
                // An interface is taken to mean 4.x, and a concrete class means 3.x.
                if (check.isInterface()) {
                    return ResteasyVersion.RESTEASY_4;
                } else {
                    return ResteasyVersion.RESTEASY_3;
                }
            } else {
                return ResteasyVersion.UNKNOWN;
            }
        } catch (ClassNotFoundException e) {
            // 当前类加载器下找不到这个类，说明未引用Resteasy
            return ResteasyVersion.UNKNOWN;
        }
    }
}
