/*
 * Decides whether a request matches a rule's traffic conditions. Every condition must match, and a
 * null or empty list matches. For each condition it reads the actual value through
 * RequestValueUtils, according to the condition's field type. It records the field and value in
 * the optional log context, then tests them with OperationUtils.match.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.servcegovern.enums.FieldType;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.alipay.sofa.rpc.servcegovern.model.KVPair;

import java.util.List;

public class TrafficConditionUtils {

    /**
     * 根据流量匹配条件，来确定是否命中规则
     */
    public static boolean isMatched(List<BaseCondition> conditions, List<KVPair> logContext,
                                    SofaRequest request, TrafficType trafficType) {
        if (conditions == null || conditions.isEmpty()) {
            // 匹配条件为空，默认为匹配成功。
            return true;
        }
        for (BaseCondition condition : conditions) {
            String type = condition.getType();
            String field = condition.getField();
            String operation = condition.getOperation();
            List<String> values = condition.getValue();

            String actualValue = null;
            FieldType fieldType = FieldType.valueOfCode(type);
            // A type code for which valueOfCode gives null fails the whole rule at once, before
            // any pair is logged for that condition.
            if (fieldType == null) {
                return false;
            }
            // HEADER_INFO and CUSTOM both read request properties; any other field type leaves
            // actualValue null, which OperationUtils.match treats as no match.
            switch (fieldType) {
                case SYSTEM:
                    actualValue = RequestValueUtils.getSystemRequestValue(field, request,
                        trafficType);
                    if (logContext != null) {
                        logContext.add(new KVPair(field, actualValue));
                    }
                    break;
                case HEADER_INFO:
                case CUSTOM:
                    actualValue = RequestValueUtils.getCustomRequestValue(request, field);
                    if (logContext != null) {
                        logContext.add(new KVPair(field, actualValue));
                    }
                    break;
                case TRACER:
                    actualValue = RequestValueUtils.getRequestValueFromTracer(field);
                    if (logContext != null) {
                        logContext.add(new KVPair(field, actualValue));
                    }
                    break;
                default:
                    break;
            }
            boolean match = OperationUtils.match(actualValue, operation, values);
            // Evaluation stops at the first failing condition, so the log context only holds pairs
            // up to it: with three conditions where the second fails, two pairs are added and the
            // third is never read.
            if (!match) {
                return false;
            }
        }
        return true;
    }
}
