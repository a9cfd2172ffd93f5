/*
 * Turns ZoneRoute and Elastic annotations into a map from Method to ZoneRouteHandler, and later
 * uses such a map to fill a ZoneRouteParserContext for one call. The parseZoneRoute variants build
 * the map, either for one method or for every public method of an interface. getContext receives
 * the map under the "ZoneRouteMap" key and matches the invoked method against it. It then fills in
 * uid, eid or zone data according to the handler's type, and for batched calls it takes the zone
 * from ZoneBatchThreadLocal. getZoneRouteHandler and checkDuplicate enforce that each annotation
 * sets exactly one routing attribute.
 */
package com.alipay.zoneclient.zoneapi.core;

import com.alipay.zoneclient.zoneapi.ZoneBatchThreadLocal;
import com.alipay.zoneclient.zoneapi.ZoneGenerator;
import com.alipay.zoneclient.zoneapi.annotation.Elastic;
import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * ZoneRoute 解析器
 */
public class DefaultZoneRouteParser {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultZoneRouteParser.class);
    
    /**
     * "ZoneRouteMap" must hold a Map<Method, ZoneRouteHandler> and "Uniqueid" a String, or the
     * casts throw ClassCastException. If the map is missing or empty, an empty context is
     * returned.
     */
    public static ZoneRouteParserContext getContext(Method method, Object[] args, Map<String, Object> properties) {
        ZoneRouteParserContext context = new ZoneRouteParserContext();
        @SuppressWarnings("unchecked")
        Map<Method, ZoneRouteHandler> zoneroutemap = (Map<Method, ZoneRouteHandler>) properties.get("ZoneRouteMap");
        String uniqueid = (String) properties.get("Uniqueid");
        //第一步，通过对象方法，找到确定的ZoneRouteHandler; 第二步，通过规则生成ZoneGenerator,UidGenerator
        if(null != zoneroutemap && zoneroutemap.size() > 0){
            for(Map.Entry<Method, ZoneRouteHandler> entry : zoneroutemap.entrySet()){
                
                Method m = entry.getKey();
                // Methods are matched by name and parameter types, not by Method equality. An
                // implementation's Method therefore matches the interface Method with the same
                // signature, and each matching entry is applied to the same context.
                if(m.getName().equals(method.getName()) && 
                    Arrays.equals(m.getParameterTypes(), method.getParameterTypes())){
                    
                    ZoneRouteHandler zoneRouteHandler = entry.getValue();
                    switch (zoneRouteHandler.getZoneRouteType()) {
                        case UID: {     
                            UidGeneratorRouteParser.parse(context, method, args, zoneRouteHandler, uniqueid);
                            // The EID generator is present only when a parseZoneRoute(Class)
                            // variant attached one from an Elastic annotation.
                            if (zoneRouteHandler.getEidGenerator() != null) {
                                EidGeneratorParser.parse(context, method, args, zoneRouteHandler, uniqueid);
                            }
                            break;
                        }
                        case ZONE: {
                            ZoneGeneratorRouteParser.parse(context, method, args, zoneRouteHandler, uniqueid);
                            break;
                        }
                        case ZONEBATCH: {
                            // This zone is set by ZoneBatchInterceptor for the current per-zone
                            // call. Outside such a call it is empty, so only a warning is logged
                            // and the target zone stays unset.
                            String zoneThread = ZoneBatchThreadLocal.getZone();
                            if (StringUtils.hasText(zoneThread)) {
                                context.setTargetZone(zoneThread);
                            }else{
                                logger.warn("批量调用, 获取上下文的zone信息失败!");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        return context;
    }
    
    /**
     * The map is built on the fly from this one method. No "Uniqueid" is supplied, so the uniqueid
     * is null, and Elastic is not read, so no EID is generated.
     */
    public static ZoneRouteParserContext getContext(Method method, Object[] args) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("ZoneRouteMap", parseZoneRoute(method));
        return getContext(method, args, properties);
    }
    
    /**
     * The method's own ZoneRoute takes precedence over its declaring class's. The result holds at
     * most one entry and is empty when neither is annotated.
     */
    public static Map<Method, ZoneRouteHandler> parseZoneRoute(Method method) {
        if(method == null){
            throw new RuntimeException("ZoneRoute解析异常, method不能为空!");
        }
        Map<Method, ZoneRouteHandler> map = new HashMap<Method, ZoneRouteHandler>();
        ZoneRoute zoneRoute = null;
        // For a method taken from an implementation class, this is that class rather than its
        // interface.
        Class<?> declaringClass = method.getDeclaringClass();
        // 如果方法有，直接采用。
        if (method.isAnnotationPresent(ZoneRoute.class)) {
            zoneRoute = method.getAnnotation(ZoneRoute.class);
            // 如果方法没有，用接口的。
        } else if (declaringClass.isAnnotationPresent(ZoneRoute.class)) {
            zoneRoute = declaringClass.getAnnotation(ZoneRoute.class);
            //如果接口，方法都没有，则不需要生成ZoneRouteHandler。
        }
        ZoneRouteHandler zoneRouteHandlerMethod = getZoneRouteHandler(zoneRoute);
        if(null != zoneRouteHandlerMethod){
            map.put(method, zoneRouteHandlerMethod);
        }
        return map;
    }


    /**
     * 获取ZoneRouteHandler集合
     * 
     * @param clazz 接口对象
     * @return 方法与ZoneRouteHandler的对应关系集合
     */
    @Deprecated
    public static Map<Method, ZoneRouteHandler> parseZoneRoute(Class<?> clazz) {
        // Only interfaces are accepted; a class or a null argument throws.
        if (clazz == null || !clazz.isInterface()) {
            throw new RuntimeException("ZoneRoute解析异常, 注解应该批注在服务接口或者对应服务方法上!");
        }
        ZoneRoute zoneRoute = null;
        Elastic elastic = null;
        // 如果接口有，方法没有，用接口上配置的。
        if (clazz.isAnnotationPresent(ZoneRoute.class)) {
            zoneRoute = clazz.getAnnotation(ZoneRoute.class);
        }
        if (clazz.isAnnotationPresent(Elastic.class)) {
            elastic = clazz.getAnnotation(Elastic.class);
        }
        // This one handler is shared by every method that has no ZoneRoute of its own.
        ZoneRouteHandler zoneRouteHandlerInterface = getZoneRouteHandler(zoneRoute);
        Map<Method, ZoneRouteHandler> map = new HashMap<Method, ZoneRouteHandler>();
        // getMethods returns the public methods, including those inherited from superinterfaces.
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            ZoneRouteHandler zoneRouteHandlerMethod = null;
            ZoneRoute zoneRouteM = null;
            // 如果方法有，直接采用。
            if (method.isAnnotationPresent(ZoneRoute.class)) {
                zoneRouteM = method.getAnnotation(ZoneRoute.class);
            }
            zoneRouteHandlerMethod = getZoneRouteHandler(zoneRouteM);
            // 如果方法没有，用接口的。
            if (zoneRouteHandlerMethod != null) {
                map.put(method, zoneRouteHandlerMethod);
            } else if (zoneRouteHandlerInterface != null) {
                map.put(method, zoneRouteHandlerInterface);
            }
            //如果接口，方法都没有，则不需要生成ZoneRouteHandler。
            //专门处理EID
            ZoneRouteHandler handler = map.get(method);
            if (handler == null) {
                continue;
            }
            // Elastic only takes effect for UID-type handlers; on ZONE or ZONEBATCH methods it is
            // ignored.
            if (handler.getZoneRouteType() == ZoneRouteHandlerType.UID) {
                if (method.isAnnotationPresent(Elastic.class)) {
                    // The shared interface handler is copied, so this EID generator stays off the
                    // other methods.
                    if (zoneRouteHandlerMethod == null) {
                        handler = handler.copy();
                        map.put(method, handler);
                    }
                    Elastic elasticM = method.getAnnotation(Elastic.class);
                    handler.setEidGenerator(EidGeneratorParser.getGenerator(elasticM));
                } else if (elastic != null) {
                    // The interface-level Elastic is set on the handler already in the map, which
                    // for methods without their own ZoneRoute is the shared interface handler.
                    handler.setEidGenerator(EidGeneratorParser.getGenerator(elastic));
                }
            }

        }
        return map;
    }

    /**
     * 获取ZoneRouteHandler集合
     * 
     * @param clazz 接口对象
     * @return 方法与ZoneRouteHandler的对应关系集合
     */
    public static Map<Method, ZoneRouteHandler> parseZoneRoute(String appName, Class<?> clazz) {
        if (clazz == null || !clazz.isInterface()) {
            throw new RuntimeException("ZoneRoute解析异常, 注解应该批注在服务接口或者对应服务方法上!");
        }
        ZoneRoute zoneRoute = null;
        Elastic elastic = null;
        // 如果接口有，方法没有，用接口上配置的。
        if (clazz.isAnnotationPresent(ZoneRoute.class)) {
            zoneRoute = clazz.getAnnotation(ZoneRoute.class);
        }
        if (clazz.isAnnotationPresent(Elastic.class)) {
            elastic = clazz.getAnnotation(Elastic.class);
        }
        ZoneRouteHandler zoneRouteHandlerInterface = getZoneRouteHandler(zoneRoute);
        Map<Method, ZoneRouteHandler> map = new HashMap<Method, ZoneRouteHandler>();
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            ZoneRouteHandler zoneRouteHandlerMethod = null;
            ZoneRoute zoneRouteM = null;
            // 如果方法有，直接采用。
            if (method.isAnnotationPresent(ZoneRoute.class)) {
                zoneRouteM = method.getAnnotation(ZoneRoute.class);
            }
            zoneRouteHandlerMethod = getZoneRouteHandler(zoneRouteM);
            // 如果方法没有，用接口的。
            if (zoneRouteHandlerMethod != null) {
                map.put(method, zoneRouteHandlerMethod);
            } else if (zoneRouteHandlerInterface != null) {
                map.put(method, zoneRouteHandlerInterface);
            }
            //如果接口，方法都没有，则不需要生成ZoneRouteHandler。
            //专门处理EID
            ZoneRouteHandler handler = map.get(method);
            if (handler == null) {
                continue;
            }
            if (handler.getZoneRouteType() == ZoneRouteHandlerType.UID) {
                if (method.isAnnotationPresent(Elastic.class)) {
                    //动态处理，每个方法都有可能不一样，所以重新赋值一份。
                    ZoneRouteHandler methodHandler = handler;
                    // When the method has its own handler, that handler is used as is; only the
                    // shared interface handler is copied, and in the first case the put below just
                    // re-stores the same object.
                    if(zoneRouteHandlerMethod == null){
                        methodHandler = handler.copy();
                    }
                    map.put(method, methodHandler);
                    Elastic elasticM = method.getAnnotation(Elastic.class);
                    methodHandler.setEidGenerator(EidGeneratorParser.getGenerator(elasticM));
                    ElasticMethodHolder.put(appName, clazz.getName(), method.getName());
                } else if (elastic != null) {
                    // Here the handler may be the shared interface handler, so its generator is
                    // set once for all methods that share it.
                    handler.setEidGenerator(EidGeneratorParser.getGenerator(elastic));
                    ElasticMethodHolder.put(appName, clazz.getName(), method.getName());
                }
            }
        }
        return map;
    }

    /**
     * 通过ZoneRoute注解，生成ZoneRouteHandler
     * 
     * @param zoneRoute 注解
     * @return ZoneRouteHandler
     */
    private static ZoneRouteHandler getZoneRouteHandler(ZoneRoute zoneRoute) {
        // The attributes are checked in order: targetZone, then zoneGenerator, then uidGenerator,
        // then zoneBatchHandler. A null annotation yields a null handler.
        ZoneRouteHandler zoneRouteHandler = null;
        if (zoneRoute != null) {
            checkDuplicate(zoneRoute);
            zoneRouteHandler = new ZoneRouteHandler();
            if (StringUtils.hasText(zoneRoute.targetZone())) {
                // A fixed targetZone becomes a generator that ignores the method and arguments,
                // and always returns that zone.
                final String targetZone = zoneRoute.targetZone();
                zoneRouteHandler.setZoneGenerator(new ZoneGenerator() {
                    @Override
                    public String generateZone(Method method, Object[] args) {
                        return targetZone;
                    }
                });
                zoneRouteHandler.setZoneRouteType(ZoneRouteHandlerType.ZONE);
            } else if (StringUtils.hasText(zoneRoute.zoneGenerator())) {
                zoneRouteHandler.setZoneGenerator(ZoneGeneratorRouteParser.getGenerator(zoneRoute));
                zoneRouteHandler.setZoneRouteType(ZoneRouteHandlerType.ZONE);
            } else if (StringUtils.hasText(zoneRoute.uidGenerator())) {
                zoneRouteHandler.setUidGenerator(UidGeneratorRouteParser.getGenerator(zoneRoute));
                zoneRouteHandler.setZoneRouteType(ZoneRouteHandlerType.UID);
            } else if (StringUtils.hasText(zoneRoute.zoneBatchHandler())) {
                // A ZONEBATCH handler gets no generator; the type alone tells getContext to take
                // the zone from the thread-local value set by the batch interceptor.
                zoneRouteHandler.setZoneRouteType(ZoneRouteHandlerType.ZONEBATCH);
            } else {
                throw new RuntimeException("ZoneRoute解析异常, 注解没有设置正确的值!");
            }
        }
        return zoneRouteHandler;
    }

    /**
     * 检测重复
     * 
     * @param zoneRoute 注解
     */
    private static void checkDuplicate(ZoneRoute zoneRoute) {
        // This counts the attributes that contain text, so a whitespace-only value counts as
        // unset. For example, targetZone="RZ" together with uidGenerator="x" gives 2 and throws,
        // and no attributes at all gives 0 and also throws.
        int i = 0;
        if (StringUtils.hasText(zoneRoute.targetZone())) {
            i++;
        }
        if (StringUtils.hasText(zoneRoute.zoneGenerator())) {
            i++;
        }
        if (StringUtils.hasText(zoneRoute.uidGenerator())) {
            i++;
        }
        if (StringUtils.hasText(zoneRoute.zoneBatchHandler())) {
            i++;
        }
        if (i != 1) {
            throw new RuntimeException("注解zoneRoute只能配置一个值, 不能同时配置多个值!");
        }
    }

}
