/*
 * Holds the result of RuleInfoParser.parse: the version string read from the rule JSON and the
 * root RuleInfoTree that collects the DR-type routing rules.
 */
package com.alipay.zoneclient.internal.parser;

/**
 * 单元化决策规则信息
 */
public class DecisionRuleInfo {
    private String       version;
    private RuleInfoTree decisonRuleTree;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public RuleInfoTree getDecisonRuleTree() {
        return decisonRuleTree;
    }

    public void setDecisonRuleTree(RuleInfoTree decisonRuleTree) {
        this.decisonRuleTree = decisonRuleTree;
    }
}
