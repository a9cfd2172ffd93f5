/*
 * Builds a DecisionRuleInfo from a rule JSON string. parse reads the version and walks the rules
 * array. For each rule whose route converts to a RouteInfo of type DR, parseToRuleTree merges that
 * rule's services object into one shared RuleInfoTree. parseEmptyTree turns each string leaf into
 * a leaf node carrying the rule's RouteInfo. Rules of other types, or whose route converts to
 * null, are skipped.
 */
package com.alipay.zoneclient.internal.parser;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 单元化决策规则信息解析
 */
public class RuleInfoParser {
    private static final String VER      = "version";
    private static final String RULES    = "rules";
    private static final String SERVICES = "services";
    private static final String ROUTE    = "route";

    /**
     * 将字符串解析为规则信息
     * @param ruleInfoStr
     * @return
     */
    public static DecisionRuleInfo parse(String ruleInfoStr) {
        // Returns null for blank input or for a JSON object without a version. Any exception
        // during parsing is rethrown as a RuntimeException with the cause.
        try {
            if (StringUtil.isBlank(ruleInfoStr)) {
                return null;
            }
            DecisionRuleInfo appDrRuleInfo = new DecisionRuleInfo();

            RuleInfoTree ruleInfoTree = new RuleInfoTree();
            appDrRuleInfo.setDecisonRuleTree(ruleInfoTree);
            JSONObject ruleInfoJsonObject = JSONObject.parseObject(ruleInfoStr);
            if (!ruleInfoJsonObject.containsKey(VER)) {
                return null;
            }
            appDrRuleInfo.setVersion(ruleInfoJsonObject.getString(VER));

            // Missing or empty rules still return the info with its version and an empty tree.
            if (!ruleInfoJsonObject.containsKey(RULES)) {
                return appDrRuleInfo;
            }
            // The rules value is read back as a string and reparsed as an array.
            String rulesStr = ruleInfoJsonObject.getString(RULES);
            JSONArray rulesJSONArray = JSONArray.parseArray(rulesStr);
            if (rulesJSONArray.size() == 0) {
                return appDrRuleInfo;
            }

            for (int i = 0; i < rulesJSONArray.size(); i++) {
                JSONObject jsonObject = rulesJSONArray.getJSONObject(i);
                JSONObject serviceJsonObject = jsonObject.getJSONObject(SERVICES);
                Object routeJsonObject = jsonObject.get(ROUTE);
                RouteInfo routeInfo = TypeUtils.castToJavaBean(routeJsonObject,
                    RouteInfo.class);
                if (routeInfo == null) {//有问题了
                    continue;
                }
                String type = routeInfo.getType();
                // The type check ignores case, so "dr" and "DR" both pass.
                if (!RouteTypeEnum.DR.name().equalsIgnoreCase(type)) {//只解析切流规则
                    continue;
                }
                parseToRuleTree(ruleInfoTree, serviceJsonObject, routeInfo);
            }
            return appDrRuleInfo;
        } catch (Exception e) {
            throw new RuntimeException("解析规则信息异常", e);
        }
    }

    /**
     * Merges one rule's services object into the shared tree. An object value reuses the existing
     * child with the same key, so rules sharing a key prefix share inner nodes. A string value
     * puts a leaf that replaces any earlier entry under that key. A null services object adds
     * nothing.
     */
    @SuppressWarnings("unchecked")
    private static void parseToRuleTree(RuleInfoTree ruleInfoTree, JSONObject jsonObject,
                                        RouteInfo routeInfo) {
        if (jsonObject != null) {
            Set<String> keySet = jsonObject.keySet();
            for (String key : keySet) {
                Object value = JSON.toJSON(jsonObject.get(key));
                if (value instanceof JSONObject) {
                    RuleInfoTree subRuleTree = null;
                    boolean isSubTreeExist = ruleInfoTree.getRuleInfoMap().containsKey(key);
                    if (!isSubTreeExist) {
                        subRuleTree = new RuleInfoTree();
                        ruleInfoTree.put(key, subRuleTree);
                    } else {
                        subRuleTree = ruleInfoTree.getRuleInfoMap().get(key);
                    }
                    parseToRuleTree(subRuleTree, (JSONObject) value, routeInfo);
                } else {
                    RuleInfoTree emptyTree = RuleInfoParser.parseEmptyTree(((String) value),
                        routeInfo);
                    ruleInfoTree.put(key, emptyTree);
                }
            }
        }
    }

    /**
     * 解析叶子节点
     * @param value
     * @return
     */
    private static RuleInfoTree parseEmptyTree(String value, RouteInfo routeInfo) {
        // Uses the same two-character leaf format as the elastic parser: the RuleStatusEnum code,
        // then the default-eid flag, which is false only for "0". For example, "10" gives PRESS
        // without the flag. The leaf keeps routeInfo so its details can be looked up later.
        if (value.length() != 2) {
            throw new RuntimeException("叶子节点格式不正确");
        }
        RuleStatusEnum status = RuleStatusEnum.getStatusByValue(value.substring(0, 1));
        boolean isUseDefaultEid = !StringUtils.equals(value.substring(1, 2), "0");
        return RuleInfoTree.emptyTree(status, isUseDefaultEid, routeInfo);
    }

}
