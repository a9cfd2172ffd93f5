/*
 * Builds the data id used to look up auth metadata for a target service. The protocol comes from
 * the request's "protocol" prop, or, when that is missing or empty, from the current tracer span's
 * tags. Only "rest" (any case) switches to the rest form; anything else, including no protocol, is
 * treated as bolt.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.google.common.base.Strings;

import java.util.Map;

public class AuthDrmDataIdUtils {

    private static final char   SPLIT_TAG  = ':';

    private static final String END_TAG = "@DEFAULT";
    private static final String END_TAG_REST = "@rest";

    /**
     * 获取鉴权元数据 id（bolt 或 rest）
     */
    public String getBoltDrmDataId(String targetServiceUniqueName, SofaRequest request) {
        // A null or empty name is returned as is, before the request is read.
        if (StringUtils.isEmpty(targetServiceUniqueName)) {
            return targetServiceUniqueName;
        }


        Object protocol = request.getRequestProp("protocol");
        if(protocol == null || Strings.isNullOrEmpty(protocol.toString())) {
            SofaTracerSpan tracerSpan = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
            if(tracerSpan != null) {
                Map<String,String> tagMap = tracerSpan.getTagsWithStr();
                protocol = tagMap.get("protocol");
            }
        }

        String endTagStr  = END_TAG;
        boolean isBolt = true;
        if(protocol != null && "rest".equalsIgnoreCase(protocol.toString())) {
            endTagStr = END_TAG_REST;
            isBolt = false;
        }

        // For bolt, the request's own non-empty target name overrides the argument.
        if(isBolt && !Strings.isNullOrEmpty(request.getTargetServiceUniqueName())) {
            targetServiceUniqueName = request.getTargetServiceUniqueName();
        }
        int index = targetServiceUniqueName.indexOf(SPLIT_TAG);
        if (index == -1) {
            return targetServiceUniqueName;
        } else {
            if (isBolt && index == targetServiceUniqueName.lastIndexOf(SPLIT_TAG)) {
                return targetServiceUniqueName.substring(0, index);
            } else {
                // A name already ending in either tag gets no second tag, even if that tag differs
                // from the current protocol.
                if (!targetServiceUniqueName.endsWith(END_TAG) && !targetServiceUniqueName.endsWith(END_TAG_REST)) {
                    return targetServiceUniqueName.replaceAll(SPLIT_TAG + "", "@") + endTagStr;
                } else {
                    return targetServiceUniqueName.replaceAll(SPLIT_TAG + "", "@");
                }
            }
        }
    }

}
