package com.alipay.zoneclient.zoneapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *该注解类的服务调用,是可以弹性的（注册到eid的,能够走弹性,并不是一定走弹性），请求带上EID
 *
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Elastic {
    /**
     * 获取EID生成器的类型
     *
     * @return EID生成器
     */
    String eidGenerator() default "";
}
