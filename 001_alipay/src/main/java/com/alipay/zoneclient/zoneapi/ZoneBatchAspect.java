/*
 * Around-advice that splits one call into several calls, one per zone. For each public method it
 * looks for a ZoneRoute annotation on the method or its class. If the annotation names a batch
 * handler class, that handler splits the arguments into a map from zone to argument array. The
 * target is then invoked once per zone with ZoneBatchThreadLocal set to that zone, and each result
 * or thrown exception is passed to the handler's merge into one shared ZoneBatchResult. Calls
 * without such an annotation proceed unchanged. creatProxy wraps a target in a Spring AspectJ
 * proxy that uses this aspect.
 */
package com.alipay.zoneclient.zoneapi;

import com.alipay.zoneclient.internal.LogUtil;
import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.util.StringUtils;

@Aspect
public class ZoneBatchAspect {
	private static final Logger logger = LoggerFactory.getLogger(ZoneBatchAspect.class);
	/**
	 * Read from properties under ZoneBatchHelper.UNIQUEID. It stays null when properties is null
	 * or the key is absent; a non-String value under that key makes the constructor's cast throw
	 * ClassCastException.
	 */
	private String uniqueid;
	private Properties	properties;
	
	
	public ZoneBatchAspect(Properties properties) {
		this.properties = properties;
		if(null != properties) {
			uniqueid = (String) properties.get(ZoneBatchHelper.UNIQUEID);
		}
	}
	
	/**
	 * The pointcut matches the execution of every public method on the proxied target.
	 */
	@Around("execution(public * *(..))")
	public Object doAround(ProceedingJoinPoint pjp) throws Throwable {
		long time = System.currentTimeMillis();
		if (pjp.getSignature() instanceof MethodSignature) {
            MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
            //ZoneRoute
            ZoneRoute zoneRoute = ZoneBatchHelper.getZoneRouteFromMethod(methodSignature.getMethod());
            if (null != zoneRoute) {
                String uidBatchHandlerPlain = zoneRoute.zoneBatchHandler();
                // A blank or whitespace-only handler name turns batching off; otherwise the name
                // is trimmed before the class is loaded.
                if (StringUtils.hasText(uidBatchHandlerPlain)) {
                    Object objectret = processZoneInvockJp(methodSignature.getMethod(), pjp,
                        uidBatchHandlerPlain.trim());
                    LogUtil.info(logger, "按照zone分组批量执行耗时：" + (System.currentTimeMillis() - time));
                    return objectret;
                }
            }
        }
		// Plain path: no ZoneRoute annotation, or no handler named, so the original arguments are
		// passed through.
		Object ret = pjp.proceed();
		time = System.currentTimeMillis() - time;
		return ret;
	}
	
	private Object processZoneInvockJp(Method method, ProceedingJoinPoint pjp, String uidBatchHandlerPlain) {
		LogUtil.info(logger, "按照zone分组批量执行...");
        Object retObject = null;
        try { 
            // The handler class is loaded and instantiated anew on every batched call.
            ZoneBatchHandler uidBatchHandler = ZoneBatchHelper.getZoneBatchHandler(uidBatchHandlerPlain, properties, uniqueid);
            Map<String/*zone*/, Object[]> zoneArgs = uidBatchHandler.generateZoneArgs(method,pjp.getArgs());
            // A null split aborts the call. The RuntimeException thrown here is caught by the
            // outer catch and wrapped again.
            if(zoneArgs == null) {
                logger.error("按照zone分组解析调用参数异常！");
                throw new RuntimeException("按照zone分组解析调用参数异常！" + uidBatchHandlerPlain + "生成的批量参数失败！");
            }
            Object ret = null;
            ZoneBatchResult zoneBatchResult = new ZoneBatchResult();
            // Zones run in the iteration order of the map the handler returned. With an empty map
            // the target is never invoked.
            for (Map.Entry<String, Object[]> zoneArg : zoneArgs.entrySet()) {
                try {
                    // 设置需要执行的zone
                    ZoneBatchThreadLocal.setZone(zoneArg.getKey());
                    // Proceeds with that zone's argument array in place of the caller's original
                    // arguments.
                    ret = pjp.proceed(zoneArg.getValue());
                } catch (Throwable e) {
                    // A failing zone clears the thread-local zone, has its exception merged as
                    // that zone's result, and the loop moves on, so one failing zone does not stop
                    // the rest. The next iteration sets the zone again.
                    ZoneBatchThreadLocal.reset();
                    uidBatchHandler.merge(method, zoneBatchResult, e);
                    continue;
                }
                uidBatchHandler.merge(method, zoneBatchResult, ret);
            }
            retObject = zoneBatchResult.getResultValue();
        } catch (Throwable e) {
            logger.error("按照zone分组批量调用失败！", e);
            throw new RuntimeException("批量调用失败！", e);
        } finally {
            // Clears the zone thread-local on every exit path, so no zone is left set on the
            // calling thread.
            ZoneBatchThreadLocal.reset();
        }  
        return retObject;
    }
    
	/**
     * 创建单元化批量处理代理<br>
     * 
     * <pre>
     * 使用方式：
     * XxxService target = ...;
     * XxxService proxy = ZoneBatchAspect.creatProxy(target, properties);
     * </pre>
     * 
     * @param target
     * @param properties
     * @return
     */
    public static <T> T creatProxy(T target, Properties properties) {
        // The proxy class is created with the calling thread's context class loader.
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        factory.addAspect(new ZoneBatchAspect(properties));
        @SuppressWarnings("unchecked")
        T obj = (T) factory.getProxy(Thread.currentThread().getContextClassLoader());
        return obj;
    }
    
    /**
     * 创建单元化批量处理代理<br>
     * 
     * <pre>
     * 使用方式：
     * XxxService target = ...;
     * XxxService proxy = ZoneBatchAspect.creatProxy(target);
     * </pre>
     * 
     * @param target
     * @return
     */
    public static <T> T creatProxy(T target) {
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        // Registers an aspect instance without Properties, so uniqueid stays null.
        factory.addAspect(new ZoneBatchAspect(null));
        @SuppressWarnings("unchecked")
        T obj = (T) factory.getProxy(Thread.currentThread().getContextClassLoader());
        return obj;
    }
    
    
}
