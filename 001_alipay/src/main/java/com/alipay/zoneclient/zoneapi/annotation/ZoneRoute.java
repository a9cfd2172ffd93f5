package com.alipay.zoneclient.zoneapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解定义类或者方法的调用路由信息
 * 
 * 
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ZoneRoute {
    /**
     * 指定服务调用到的zone.
     * 
     * @return string ZONE
     */
    String targetZone() default "";

    /**
     * 支持用户自定义ZONE生成器的类型，参考ZoneGenerator类
     * 
     * @return string ZONE
     */
    String zoneGenerator() default "";

    /**
     * 支持依据规则修改请求的UID
     * 
     * @return string UID
     */
    String uidGenerator() default "";

    /**
     * 获取服务调用ZONE的批量处理器类型，参考ZoneBatchHandler类.
     * 
     * @return 批量处理器类型
     */
    String zoneBatchHandler() default "";
}
