/*
 * Turns an elastic-rule JSON string into an ElasticRuleInfo. parse reads the version and hands the
 * elasticBiz object to parseToElasticInfo. That method recurses through nested objects, building
 * one ElasticRuleTree level per object, and turns each string value into a leaf through
 * parseEmptyTree.
 */
package com.alipay.zoneclient.internal.parser;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 应用单元化弹性规则信息解析
 */
public class ElasticRuleInfoParser {
    private static final String VER         = "version";
    private static final String ELASTIC_BIZ = "elasticBiz";

    /**
     * 将字符串解析为弹性规则信息
     * @param elasticInfoStr
     * @return
     */
    @SuppressWarnings("unchecked")
    public static ElasticRuleInfo parse(String elasticInfoStr) {
        // Any failure below, including a missing elasticBiz object or a malformed leaf, surfaces
        // as a RuntimeException that wraps the cause.
        try {
            if (StringUtil.isBlank(elasticInfoStr)) {
                return null;
            }
            ElasticRuleInfo elasticRuleInfo = new ElasticRuleInfo();
            JSONObject jsonObject = JSONObject.parseObject(elasticInfoStr);

            elasticRuleInfo.setVersion(jsonObject.getString(VER));

            JSONObject elasticTree = jsonObject.getJSONObject(ELASTIC_BIZ);
            // An empty elasticBiz yields a root with an empty child map, so every contains lookup
            // on it misses.
            if (elasticTree.isEmpty()) {
                elasticRuleInfo.setElasticRuleTree(new ElasticRuleTree());
            } else {
                elasticRuleInfo.setElasticRuleTree(parseToElasticInfo(elasticTree));
            }
            return elasticRuleInfo;
        } catch (Exception e) {
            throw new RuntimeException("解析弹性业务规则异常", e);
        }
    }

    private static ElasticRuleTree parseToElasticInfo(JSONObject jsonObj) {
        Set<String> keySet = jsonObj.keySet();
        // A nested empty object becomes an INVALID leaf rather than an inner node.
        if (keySet.size() <= 0) {
            return ElasticRuleTree.emptyTree(false, ElasticSubRuleStatusEnum.INVALID);
        }
        ElasticRuleTree elasticInfo = new ElasticRuleTree();
        for (String key : keySet) {
            Object value = JSON.toJSON(jsonObj.get(key));
            if (value instanceof JSONObject) {
                elasticInfo.put(key, parseToElasticInfo((JSONObject) value));
            } else {
                elasticInfo.put(key, parseEmptyTree(((String) value)));
            }
        }

        return elasticInfo;
    }

    /**
     * 解析叶子节点
     * @param value
     * @return
     */
    private static ElasticRuleTree parseEmptyTree(String value) {
        // A leaf is exactly two characters: the status code, then the default-eid flag, where only
        // "0" means false. For example, "21" gives VALID with the flag set, and an unknown first
        // character gives a null status.
        if (value.length() != 2) {
            throw new RuntimeException("叶子节点格式不正确");
        }
        ElasticSubRuleStatusEnum status = ElasticSubRuleStatusEnum.getStatusByValue(value
            .substring(0, 1));
        boolean isUseDefaultEid = !StringUtils.equals(value.substring(1, 2), "0");
        return ElasticRuleTree.emptyTree(isUseDefaultEid, status);
    }

}
