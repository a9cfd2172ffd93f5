package com.alipay.zoneclient.zoneapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在服务接口上标注此声明，此服务将发布到online集群，并带上标签
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ZonePublish {
    /**
     * 指定本服务发布的ZONE标签，支持配置多个
     * 
     * @return String[] ZONE标签集合.
     */
    String[] zoneType();
}
