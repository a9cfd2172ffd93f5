/*
 * Resolves what ZoneBatchAspect needs for batching: the ZoneRoute annotation that applies to a
 * method, and an instance of the handler class that annotation names, created by reflection.
 */
package com.alipay.zoneclient.zoneapi;

import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;

import java.lang.reflect.Method;
import java.util.Properties;

public class ZoneBatchHelper {
	
	public static final String UNIQUEID = "Uniqueid";
	
	/**
	 * An annotation on the method takes precedence over one on its declaring class. Only the
	 * declaring class is checked. Returns null when neither carries ZoneRoute.
	 */
	public static ZoneRoute getZoneRouteFromMethod(Method method) {
        ZoneRoute zoneRoute = null;
        if (method.isAnnotationPresent(ZoneRoute.class)) {
        	zoneRoute = method.getAnnotation(ZoneRoute.class);
        } else if (method.getDeclaringClass().isAnnotationPresent(ZoneRoute.class)) {
        	zoneRoute = method.getDeclaringClass().getAnnotation(ZoneRoute.class);
        } 
        return  zoneRoute;
    }

    /**
     * On every call the class is loaded and initialized through the context class loader, then
     * built with its no-arg constructor. A class implementing ZoneBatchHandlerUniqueid is wrapped
     * in a ZoneRouteProcess that carries the properties and uniqueid; that branch wins even if the
     * class also implements ZoneBatchHandler. Any other class must implement ZoneBatchHandler, or
     * the cast throws ClassCastException. Loading and instantiation failures propagate to the
     * caller.
     */
    public static ZoneBatchHandler getZoneBatchHandler(String uidBatchHandlerPlain,Properties properties, String uniqueid) throws Exception {
        // 加载批量处理类
        Class<?> uidBatchHandlerDefinition = Class.forName(uidBatchHandlerPlain, true,
            Thread.currentThread().getContextClassLoader());
        // 实例化批量处理类，带uniqueid的实现由ZoneRouteProcess包装
        ZoneBatchHandler uidBatchHandler;
        if (ZoneBatchHandlerUniqueid.class.isAssignableFrom(uidBatchHandlerDefinition)) {
        	ZoneRouteProcess zoneRouteProcess = new ZoneRouteProcess();
        	zoneRouteProcess.setProperties(properties);
        	zoneRouteProcess.setUniqueId(uniqueid);
        	zoneRouteProcess.setZoneBatchHandlerUniqueid((ZoneBatchHandlerUniqueid) uidBatchHandlerDefinition.newInstance());
        	uidBatchHandler = zoneRouteProcess;
        } else {
            uidBatchHandler = (ZoneBatchHandler) uidBatchHandlerDefinition.newInstance();
        }
        return uidBatchHandler;
    } 
}
