/*
 * Holds what ElasticRuleInfoParser.parse produces: the version string from the JSON and the root
 * ElasticRuleTree built from its elasticBiz object, which is queried through
 * ElasticRuleTree.contains.
 */
package com.alipay.zoneclient.internal.parser;

/**
 * 应用单元化弹性规则信息
 */
public class ElasticRuleInfo {
    private String          version;

    private ElasticRuleTree elasticRuleTree;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ElasticRuleTree getElasticRuleTree() {
        return elasticRuleTree;
    }

    public void setElasticRuleTree(ElasticRuleTree elasticRuleTree) {
        this.elasticRuleTree = elasticRuleTree;
    }

}
