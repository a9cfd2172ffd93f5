/*
 * Wraps a target object in a CGLIB proxy that fans one call out across zones. For a method whose
 * ZoneRoute annotation names a zoneBatchHandler, the handler splits the arguments into one
 * argument array per zone name. The target is then invoked once per zone, with that zone name
 * stored in ZoneBatchThreadLocal, where the ZONEBATCH branch of DefaultZoneRouteParser.getContext
 * reads it. Each result or thrown error is merged into a single ZoneBatchResult, whose value is
 * returned. Every other method is passed straight to the target.
 */
package com.alipay.zoneclient.zoneapi;

import com.alipay.zoneclient.internal.LogUtil;
import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 批量调用代理
 *
 */
public class ZoneBatchInterceptor implements MethodInterceptor {

    private static final Logger LOGGER = LoggerFactory
                                           .getLogger(ZoneBatchInterceptor.class);
    
    private Object targetObject;
    
    private String uniqueid;
    
    private Properties properties;
    
    public ZoneBatchInterceptor(Object targetObject, Properties properties) {
        this.targetObject = targetObject;
        this.properties = properties;
        if(null != properties){
            // The uniqueid comes from the "Uniqueid" key and stays null when no properties are
            // given; it is only passed on when the batch handler is resolved.
            uniqueid = (String)properties.get("Uniqueid");
        }
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args,
                            MethodProxy proxy) throws Throwable {

        // This start time is logged only on the batched path.
        long time = System.currentTimeMillis();
        
        // A missing annotation, or one whose zoneBatchHandler is blank, falls through to a plain
        // invocation on the target.
        ZoneRoute zoneRoute = ZoneBatchHelper.getZoneRouteFromMethod(method);
        if (null != zoneRoute) {
            String uidBatchHandlerPlain = zoneRoute.zoneBatchHandler();
            if (StringUtils.hasText(uidBatchHandlerPlain)) {
                Object objectret = processZoneInvoke(method, proxy, args, uidBatchHandlerPlain);
                LogUtil.info(LOGGER, "按照zone分组批量执行耗时："+(System.currentTimeMillis() - time));
                return objectret;
            }
        }
        
        // The call is made on targetObject rather than the proxy obj, so it reaches the real
        // object instead of re-entering this interceptor.
        return proxy.invoke(targetObject, args);
    }

    private Object processZoneInvoke(Method method, MethodProxy methodProxy, Object[] args,
                                     String uidBatchHandlerPlain) {
        LogUtil.info(LOGGER, "按照zone分组批量执行...");
        Object retObject = null;
        try {
            // The handler is resolved by name on every batched call.
            ZoneBatchHandler uidBatchHandler = ZoneBatchHelper.getZoneBatchHandler(
                uidBatchHandlerPlain, properties, uniqueid);
            Map<String, Object[]> zoneArgs = uidBatchHandler.generateZoneArgs(method, args);
            // This exception is caught by the outer catch below and rethrown wrapped as "批量调用失败！".
            if (zoneArgs == null) {
                LOGGER.error("按照zone分组解析调用参数异常！");
                throw new RuntimeException("按照zone分组解析调用参数异常！" + uidBatchHandlerPlain
                                           + "生成的批量参数失败！");
            } else {
                ZoneBatchResult zoneBatchResult = new ZoneBatchResult();
                // Each key is a zone name and each value is that zone's argument array; the calls
                // run one after another, in the map's iteration order.
                for (Map.Entry<String, Object[]> zoneArg : zoneArgs.entrySet()) {
                    Object ret = null;
                    try {
                        // The zone must be set before the call, so that route parsing inside the
                        // call sees which zone this slice belongs to.
                        ZoneBatchThreadLocal.setZone(zoneArg.getKey());
                        ret = methodProxy.invoke(targetObject, zoneArg.getValue());
                    } catch (Throwable e) {
                        // A failing zone does not stop the others: the Throwable itself is handed
                        // to merge as that zone's result, and continue skips the success merge.
                        ZoneBatchThreadLocal.reset();
                        uidBatchHandler.merge(method, zoneBatchResult, e);
                        continue;
                    }
                    uidBatchHandler.merge(method, zoneBatchResult, ret);
                }
                // With an empty map, merge is never called, so the result value stays null and
                // null is returned.
                retObject = zoneBatchResult.getResultValue();
            }
        } catch (Throwable e) {
            LOGGER.error("按照zone分组批量调用失败！", e);
            throw new RuntimeException("批量调用失败！", e);
        } finally {
            // Clearing the zone here stops a reused thread from carrying a stale zone into a
            // later, unrelated call.
            ZoneBatchThreadLocal.reset();
        }
        return retObject;
    }

    /**
     * If the target's class implements interfaces, the proxy implements exactly those, so callers
     * must cast it to an interface. Otherwise the proxy subclasses the target's class, and
     * create() calls that class's no-argument constructor.
     */
    public static Object createProxy(Object target, Properties properties) {
        Enhancer enhancer = new Enhancer();
        if (target.getClass().getInterfaces().length > 0) {
            enhancer.setInterfaces(target.getClass().getInterfaces());
        } else {
            enhancer.setSuperclass(target.getClass());
        }
        enhancer.setCallback(new ZoneBatchInterceptor(target, properties));
        // The proxy class is defined in the calling thread's context class loader.
        enhancer.setClassLoader(Thread.currentThread().getContextClassLoader());  
        return enhancer.create();

    }
}
