/*
 * Produces the uid for a routed call. getGenerator loads the class named in a ZoneRoute annotation
 * and, when it implements UidGeneratorUniqueid, wraps it in a ZoneRouteProcess. Later, parse takes
 * the generator held by the handler, sets fresh Properties and the unique id when it is that
 * wrapper, and then generates. The uid is stored in the parser context.
 */
package com.alipay.zoneclient.zoneapi.core;

import com.alipay.zoneclient.zoneapi.UidGenerator;
import com.alipay.zoneclient.zoneapi.UidGeneratorUniqueid;
import com.alipay.zoneclient.zoneapi.ZoneRouteProcess;
import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

import java.lang.reflect.Method;
import java.util.Properties;

public class UidGeneratorRouteParser {

    public static void parse(ZoneRouteParserContext context, Method method, Object[] args,
                             ZoneRouteHandler zoneRouteHandler,String uniqueid) {

        UidGenerator uidGenerator = null;
        try {
            uidGenerator = zoneRouteHandler.getUidGenerator();
            String uid = null;
            // Properties and unique id are set on the wrapper instance itself right before
            // generateUid reads them, so this order must stay. A null generator falls to the else
            // branch, and its NullPointerException is wrapped below.
            if(uidGenerator instanceof ZoneRouteProcess){
                ZoneRouteProcess zoneRouteProcess = (ZoneRouteProcess)uidGenerator;
                zoneRouteProcess.setProperties(new Properties());
                zoneRouteProcess.setUniqueId(uniqueid);
                uid = zoneRouteProcess.generateUid(method, args);
            }else{
                uid = uidGenerator.generateUid(method, args);
            }

            // Only null is rejected, so an empty string is stored as the uid.
            if (uid == null) {
                throw new RuntimeException("解析uid异常！生成uid为null！");
            }
            context.setUid(uid);
        } catch (Exception e) {
            throw new RuntimeException("解析uid异常！", e);
        }
    }

    public static UidGenerator getGenerator(ZoneRoute zoneRoute) {
        String uidGeneratorPlain = zoneRoute.uidGenerator().trim();
        Class<?> uidGeneratorDefinition = null;
        try {
            ClassLoader classLoader = Thread.currentThread()
                    .getContextClassLoader();
            uidGeneratorDefinition = Class.forName(uidGeneratorPlain, true,
                    classLoader);
            if(UidGeneratorUniqueid.class.isAssignableFrom(uidGeneratorDefinition)){
                ZoneRouteProcess zoneRouteProcess = new ZoneRouteProcess();
                zoneRouteProcess.setUidGeneratorUniqueid((UidGeneratorUniqueid)uidGeneratorDefinition.newInstance());
                return zoneRouteProcess;
            }else{
                return (UidGenerator) uidGeneratorDefinition
                        .newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException("解析uid异常！", e);
        }
    }

}
