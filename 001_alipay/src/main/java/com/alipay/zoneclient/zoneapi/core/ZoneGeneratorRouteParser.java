/*
 * Produces the target zone for a routed call in the same way as the uid parser. getGenerator loads
 * the class named by ZoneRoute.zoneGenerator and wraps ZoneGeneratorUniqueid implementations in a
 * ZoneRouteProcess. parse runs the handler's generator and writes the zone into the parser
 * context.
 */
package com.alipay.zoneclient.zoneapi.core;

import com.alipay.zoneclient.zoneapi.ZoneGenerator;
import com.alipay.zoneclient.zoneapi.ZoneGeneratorUniqueid;
import com.alipay.zoneclient.zoneapi.ZoneRouteProcess;
import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

import java.lang.reflect.Method;
import java.util.Properties;

public class ZoneGeneratorRouteParser {

	public static void parse(ZoneRouteParserContext context, Method method, Object[] args,
                             ZoneRouteHandler zoneRouteHandler,String uniqueid){

		ZoneGenerator zoneGenerator = null;
		try{
			zoneGenerator = zoneRouteHandler.getZoneGenerator();
			String zone = null;
			// The wrapper gets new Properties and the unique id on the instance the handler holds,
			// just before generateZone reads them.
			if(zoneGenerator instanceof ZoneRouteProcess){
				ZoneRouteProcess zoneRouteProcess = (ZoneRouteProcess)zoneGenerator;
				zoneRouteProcess.setProperties(new Properties());
				zoneRouteProcess.setUniqueId(uniqueid);
				zone = zoneRouteProcess.generateZone(method, args);
			}else{
				zone = zoneGenerator.generateZone(method, args);
			}
			// Only null is rejected, so an empty zone passes, and
			// ZoneRouteParserContext.isTargetZoneNotEmpty later reports it as empty.
			if(zone == null){
				throw new RuntimeException("生成zone为null！");
			}
			context.setTargetZone(zone);
                } catch (Exception e) {
                        throw new RuntimeException("生成zone异常！", e);
                }
	}
	
	public static ZoneGenerator getGenerator(ZoneRoute zoneRoute) {
		String zoneGeneratorPlain = zoneRoute.zoneGenerator().trim();
		Class<?> zoneGeneratorDefinition = null;
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			zoneGeneratorDefinition = Class.forName(zoneGeneratorPlain, true, classLoader);
			if(ZoneGeneratorUniqueid.class.isAssignableFrom(zoneGeneratorDefinition)){
				ZoneRouteProcess zoneRouteProcess = new ZoneRouteProcess();
				zoneRouteProcess.setZoneGeneratorUniqueid((ZoneGeneratorUniqueid)zoneGeneratorDefinition.newInstance());
				return zoneRouteProcess;
			}else{
				return (ZoneGenerator)zoneGeneratorDefinition.newInstance();
			}
		} catch (Exception e) {
			// Unlike the uid parser, this appends the cause's message to its own.
			throw new RuntimeException("生成zone异常！" + e.getMessage(), e);
		}

	}
}
