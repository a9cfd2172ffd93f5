/*
 * Builds a data id for a request from its target service name. When the request has no target, the
 * name comes from the current tracer span's "service" tag. The name is put into a colon-separated
 * form that carries a version, then gets a REST or default end tag. The end tag depends on the
 * request's "protocol" property, or else on the span's "protocol" tag. A null or empty service
 * name is returned unchanged, with no end tag.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.google.common.base.Strings;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataIdUtils {

    public static final String END_TAG      = "@DEFAULT";

    public static final String END_TAG_REST = "@rest";

    public static final String DEFAULT_VERSION = "1.0";

    /**
     * Worked trace: a target of "app" with no protocol anywhere becomes "app:1.0" and then
     * "app:1.0@DEFAULT"; with protocol "rest" it becomes "app:1.0@rest".
     */
    public static String buildDataId(SofaRequest request) {
        Map<String, String> tagsWithStr = getTagsWithStr();
        String serviceInfo = request.getTargetServiceUniqueName();
        if (serviceInfo == null) {
            serviceInfo = tagsWithStr.get("service");
        }
        serviceInfo = rebuildServiceInfo(serviceInfo);
        if (Strings.isNullOrEmpty(serviceInfo)) { // 这里如果为空，直接短路返回，走默认值
            return serviceInfo;
        }
        Object protocol = request.getRequestProp("protocol");
        // A request property whose string form is empty counts as absent, so the span tag is
        // consulted instead.
        if (protocol == null || Strings.isNullOrEmpty(protocol.toString())) {
            protocol = tagsWithStr.get("protocol");
        }
        // The comparison ignores case, so "REST" also gets "@rest"; any other value, or none at
        // all, gets "@DEFAULT".
        if (protocol != null && "rest".equalsIgnoreCase(protocol.toString())) {
            serviceInfo += END_TAG_REST;
        } else {
            serviceInfo += END_TAG;
        }
        return serviceInfo;
    }

    /**
     * Returns an empty map instead of null when no span is active, so callers can call get without
     * a null check.
     */
    private static Map<String, String> getTagsWithStr() {
        SofaTracerSpan tracerSpan = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        if (tracerSpan == null) {
            return new LinkedHashMap<String, String>();
        }
        return tracerSpan.getTagsWithStr();
    }

    /**
    * 调整数据格式为：应用名:版本号:group
    * 如果是之前老用法，就兼容，补齐版本号
    */
    private static String rebuildServiceInfo(String serviceInfo) {
        if (serviceInfo == null) {
            return null;
        }
        // Worked cases: "app:grp" becomes "app:1.0:grp", while "app:1.0" (version matched ignoring
        // case) and any string of three or more parts stay as they are; split drops trailing empty
        // strings, so "app:" counts as one part and becomes "app::1.0".
        String[] info = serviceInfo.split(":");
        if (info.length == 1) {
            // 没有版本号，去调用老的接口，以为应用名
            serviceInfo += ":" + DEFAULT_VERSION;
        } else if (info.length == 2 && !DEFAULT_VERSION.equalsIgnoreCase(info[1])) {
            // 有版本号为group内容
            serviceInfo = info[0] + ":" + DEFAULT_VERSION + ":" + info[1];
        }
        return serviceInfo;
    }
}
