/*
 * Reads the ZonePublish annotation from a class into a ZonePublishParserContext, normalising each
 * zone type by trimming and upper-casing it.
 */
package com.alipay.zoneclient.zoneapi.core;

import com.alipay.zoneclient.zoneapi.annotation.ZonePublish;
import com.alipay.zoneclient.zoneapi.support.ZonePublishParserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Service ZonePublish消息解析器
 * 
 * 
 */
public class DefaultZonePublishParser {
    public static ZonePublishParserContext parse(Class<?> targetClass, Class<?> interfaze) {
    	ZonePublishParserContext context = new ZonePublishParserContext();

        // zone publish
        ZonePublish zonePublish = getZonePublishAnnotation(targetClass);
        // Without the annotation, the returned context never has its zone type set.
        if (zonePublish != null) {
            
            String[] zoneTypeArray = zonePublish.zoneType();
            if (zoneTypeArray != null) {
                List<String> zoneTypeList = new ArrayList<String>();
                for (String type : zoneTypeArray) {
                    // For example, " rzbj " becomes "RZBJ". Duplicates are kept, and a null
                    // element in the array would throw here.
                    type = type.trim().toUpperCase(); // zone转大写，兼容大小写
                    zoneTypeList.add(type);
                }
                context.setZoneType(zoneTypeList);
            }
        }
        return context;
    }
    
    public static ZonePublish getZonePublishAnnotation(Class<?> targetClass) {
        // A null class yields null rather than an exception.
        if (targetClass != null && 
            targetClass.isAnnotationPresent(ZonePublish.class)) {
            return targetClass.getAnnotation(ZonePublish.class);
        }
        return null;
    }
}
