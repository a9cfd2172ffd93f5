/*
 * Resolves the actual value of a condition field for the current call from one of three sources:
 * tags of the current tracer span, properties of the SofaRequest, or tracer baggage. For the
 * built-in source and destination fields, the traffic direction decides which side is this host.
 * In inbound traffic the remote peer is the source; in outbound traffic it is the destination.
 * Field names compare ignoring case, and each IP and application field accepts two spellings.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.SystemInfo;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;

import java.util.Map;

public class RequestValueUtils {

    private static final String KEY_SOURCE_IP         = "source.connection.ip";
    private static final String KEY_SOURCE_IP2        = "sourceIp";

    private static final String KEY_SOURCE_APP        = "source.application.id";
    private static final String KEY_SOURCE_APP2       = "sourceApp";

    private static final String KEY_DEST_APP_ID       = "destination.application.id";
    private static final String KEY_DEST_APP_ID2      = "targetApp";

    private static final String KEY_DEST_SERVICE_NAME = "destination.service.name";
    private static final String KEY_DEST_METHOD_NAME  = "destination.method.name";

    private static final String KEY_DEST_IP           = "destination.connection.ip";
    private static final String KEY_DEST_IP2          = "targetIp";

    /**
     * Returns null when no span is active and "" for an unrecognised field. It also returns "" for
     * an application field when the traffic type is neither INBOUND nor OUTBOUND, because the
     * break leaves the chain without a value.
     */
    public static String getSystemRequestValue(String field, SofaRequest request,
                                               TrafficType trafficType) {
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan tracerSpan = sofaTraceContext.getCurrentSpan();
        // With no active span every field yields null, even those that would not read span tags,
        // such as this host's address.
        if (tracerSpan == null) {
            return null;
        }
        Map<String, String> tagsWithStr = tracerSpan.getTagsWithStr();
        // Source IP: inbound gives the span's "remote.ip" tag and outbound gives this host's
        // address; any other type falls back to the remote tag.
        if ((KEY_SOURCE_IP.equalsIgnoreCase(field) || KEY_SOURCE_IP2.equalsIgnoreCase(field))) {
            switch (trafficType) {
                case INBOUND:
                    return tagsWithStr.get("remote.ip");
                case OUTBOUND:
                    return SystemInfo.getLocalHost();
                default:
                    return tagsWithStr.get("remote.ip");
            }
        } else if (KEY_DEST_IP.equalsIgnoreCase(field) || KEY_DEST_IP2.equalsIgnoreCase(field)) {
            // Mirrors the source case: the destination is this host for inbound traffic and the
            // remote peer otherwise.
            switch (trafficType) {
                case INBOUND:
                    return SystemInfo.getLocalHost();
                case OUTBOUND:
                    return tagsWithStr.get("remote.ip");
                default:
                    return tagsWithStr.get("remote.ip");
            }
        } else if (KEY_DEST_APP_ID.equalsIgnoreCase(field) || KEY_DEST_APP_ID2.equalsIgnoreCase(field)) {
            switch (trafficType) {
                case INBOUND:
                    return tagsWithStr.get("local.app");
                case OUTBOUND:
                    return tagsWithStr.get("remote.app");
                default:
                    break;
            }
        } else if (KEY_SOURCE_APP.equalsIgnoreCase(field) || KEY_SOURCE_APP2.equalsIgnoreCase(field)) {
            switch (trafficType) {
                case INBOUND:
                    return tagsWithStr.get("remote.app");
                case OUTBOUND:
                    return tagsWithStr.get("local.app");
                default:
                    break;
            }
        } else if (KEY_DEST_SERVICE_NAME.equalsIgnoreCase(field)) {
            // The "service" tag is used as is, without the version form DataIdUtils.buildDataId
            // builds, and only the request property chooses the suffix; a missing tag gives
            // "null@DEFAULT".
            Object protocol = request.getRequestProp("protocol");
            String protocolStr;
            if (protocol != null && "rest".equalsIgnoreCase(protocol.toString())) {
                protocolStr = DataIdUtils.END_TAG_REST;
            } else {
                protocolStr = DataIdUtils.END_TAG;
            }
            return tagsWithStr.get("service") + protocolStr;
        } else if (KEY_DEST_METHOD_NAME.equalsIgnoreCase(field)) {
            return tagsWithStr.get("method");
        }
        return "";
    }

    /**
     * Non-null properties are turned into text with String.valueOf, so an Integer 42 becomes "42";
     * a missing property gives null.
     */
    public static String getCustomRequestValue(SofaRequest request, String field) {
        Object requestProp = request.getRequestProp(field);
        if (requestProp == null) {
            return null;
        }
        return String.valueOf(requestProp);
    }

    /**
     * Reads a baggage item of the active span; gives null when no span is active.
     */
    public static String getRequestValueFromTracer(String field) {
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan currentSpan = sofaTraceContext.getCurrentSpan();
        if (currentSpan != null) {
            return currentSpan.getBaggageItem(field);
        }
        return null;
    }
}
