/*
 * A trie of rule keys whose leaves carry an elastic status and a default-eid flag. Inner nodes
 * come from the no-arg constructor and own a child map. Leaves come from emptyTree and have no
 * map, which isEmpty treats as empty. contains walks a key path down the trie, then checks the
 * leaf's status against the set that statusMap allows for marked or unmarked traffic.
 */
package com.alipay.zoneclient.internal.parser;

import com.alipay.zoneclient.internal.BizElastic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 弹性规则信息
 */
public class ElasticRuleTree {

    private static final String                               ALL       = "*";

    /**
     * Allowed statuses per isMark value: marked (true) accepts PRESS and VALID, while unmarked
     * (false) accepts only VALID.
     */
    private static final Map<Boolean, Set<ElasticSubRuleStatusEnum>> statusMap = new HashMap<Boolean, Set<ElasticSubRuleStatusEnum>>();

    private boolean                                           isUseDefaultEid = false;

    private ElasticSubRuleStatusEnum                         status;

    private Map<String, ElasticRuleTree>                     elasticRuleMap;

    static {
        Set<ElasticSubRuleStatusEnum> pressSet = new HashSet<ElasticSubRuleStatusEnum>();
        pressSet.add(ElasticSubRuleStatusEnum.PRESS);
        pressSet.add(ElasticSubRuleStatusEnum.VALID);

        statusMap.put(true, pressSet);

        Set<ElasticSubRuleStatusEnum> validSet = new HashSet<ElasticSubRuleStatusEnum>();
        validSet.add(ElasticSubRuleStatusEnum.VALID);

        statusMap.put(false, validSet);
    }

    public ElasticRuleTree() {

        this.elasticRuleMap = new HashMap<String, ElasticRuleTree>();
    }

    public ElasticRuleTree(boolean isUseDefaultEid, ElasticSubRuleStatusEnum status) {
        this.isUseDefaultEid = isUseDefaultEid;
        this.status = status;
    }

    /**
     * add sub ruleInfo
     * @param key
     * @param elasticInfo
     */
    public void put(String key, ElasticRuleTree elasticInfo) {
        this.elasticRuleMap.put(key, elasticInfo);
    }

    public static ElasticRuleTree emptyTree(boolean isUseDefaultEid, ElasticSubRuleStatusEnum status) {
        return new ElasticRuleTree(isUseDefaultEid, status);
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(elasticRuleMap);
    }

    /**
     * 是否包含key,若包含返回key的开关值
     * @param keyStrs
     * @return
     */
    public BizElastic contains(String[] keyStrs, boolean isMark) {

        // Keys are consumed one level per element and trimmed before lookup. A "*" child at the
        // current level wins over any key and ends the walk with that node's flags.
        Map<String, ElasticRuleTree> map = elasticRuleMap;

        ElasticSubRuleStatusEnum status = null;
        boolean isUseDefaultEid = false;

        for (String keyStr : keyStrs) {
            if (map.containsKey(ALL)) {//通配符匹配
                ElasticRuleTree all = map.get(ALL);
                isUseDefaultEid = all.isUseDefaultEid();
                status = all.getStatus();
                break;
            }
            String key = StringUtils.trim(keyStr);
            // A key missing at its level means no rule applies, so a default BizElastic is
            // returned at once.
            if (!map.containsKey(key)) {//未匹配到key
                return new BizElastic();
            }
            ElasticRuleTree elasticInfo = map.get(key);
            if (!elasticInfo.isEmpty()) {//不是空树继续筛选
                map = elasticInfo.getElasticRuleMap();
            } else {
                isUseDefaultEid = elasticInfo.isUseDefaultEid();
                status = elasticInfo.getStatus();
                // After a leaf the map is emptied, so a key path longer than the rule path misses
                // at the next key.
                map = new HashMap<String, ElasticRuleTree>();
            }
        }

        // Status stays null when the keys run out on an inner node. Example: with tree
        // {a:{b:"11"}} and keys [a, b] the leaf is PRESS with the flag set, so isMark true returns
        // BizElastic(true, true) and isMark false returns a default BizElastic.
        if (status == null || !statusMap.get(isMark).contains(status)) {
            return new BizElastic();
        }

        return new BizElastic(true, isUseDefaultEid);
    }

    public Map<String, ElasticRuleTree> getElasticRuleMap() {
        return elasticRuleMap;
    }

    public boolean isUseDefaultEid() {
        return isUseDefaultEid;
    }

    public void setUseDefaultEid(boolean isUseDefaultEid) {
        this.isUseDefaultEid = isUseDefaultEid;
    }

    public ElasticSubRuleStatusEnum getStatus() {
        return status;
    }

    public void setStatus(ElasticSubRuleStatusEnum status) {
        this.status = status;
    }

}
