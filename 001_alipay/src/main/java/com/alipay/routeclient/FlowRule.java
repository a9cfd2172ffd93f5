/*
 * Holds one flow-routing rule: a name, an enable flag, a rule expression string, flow groups and a
 * domain map. It also carries optional CityIdcInfo, disaster, elastic, gray and extra info, with
 * version and creation metadata. Two constructors fill the core fields, and everything else comes
 * through setters. Nothing here evaluates the expression or checks that the fields agree with each
 * other.
 */
package com.alipay.routeclient;

import com.alipay.zoneclient.internal.disaster.DisasterInfo;

import java.util.List;
import java.util.Map;

public class FlowRule {

    String ruleName;

    /**
     * Boxed Boolean with a default of false. The constructors store the argument as given, so
     * passing null leaves it null, and unboxing it would then throw.
     */
    Boolean enable = false;

    /**
     * groovy表达式
     */
    String rule;

    /**
     * The domain map is stored by reference, and its keys and values are not interpreted here.
     */
    private Map<String, String> domain;

    /**
     * 流量分组信息
     */
    private List<FlowRuleGroup> flowRuleGroupes;


    private List<CityIdcInfo> ldc;

    //容灾信息
    private List<DrRuleInfo> drRule;

    private ElasticInfo elasticInfo;

    private DisasterInfo disasterInfo;

    private GrayInfo grayInfo;

    /**
     * ExtraInfo repeats the groups, disaster rules, elastic, disaster and CityIdcInfo data. The
     * getters in this class return this object's own fields and never read from extraInfo.
     */
    private ExtraInfo extraInfo;

    /**
     * The version and creation time are plain strings with no format checks.
     */
    private String version;
    private String gmtCreate;

    /**是否是应用自身规则，否则是规则服务器的规则*/
    private boolean isAppRule;

    /**
     * Leaves enable false, isAppRule false and every other field null.
     */
    public FlowRule() {
    }

    /**
     * Sets only the four core fields; ldc, domain and all the info objects stay null.
     */
    public FlowRule(String ruleName, Boolean enable, String rule, List<FlowRuleGroup> flowRuleGroupes) {
        this.ruleName = ruleName;
        this.enable = enable;
        this.rule = rule;
        this.flowRuleGroupes = flowRuleGroupes;
    }

    /**
     * The lists and map are kept by reference, so later changes the caller makes to them show
     * through here.
     */
    public FlowRule(String ruleName, Boolean enable, String rule, List<FlowRuleGroup> flowRuleGroupes,
                    List<CityIdcInfo> ldc, Map<String, String> domain) {
        this.ruleName = ruleName;
        this.enable = enable;
        this.rule = rule;
        this.flowRuleGroupes = flowRuleGroupes;
        this.ldc = ldc;
        this.domain = domain;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public List<FlowRuleGroup> getFlowRuleGroupes() {
        return flowRuleGroupes;
    }

    public void setFlowRuleGroupes(List<FlowRuleGroup> flowRuleGroups) {
        this.flowRuleGroupes = flowRuleGroups;
    }

    public Map<String, String> getDomain() {
        return domain;
    }

    public void setDomain(Map<String, String> domain) {
        this.domain = domain;
    }

    public List<CityIdcInfo> getLdc() {
        return ldc;
    }

    public void setLdc(List<CityIdcInfo> ldc) {
        this.ldc = ldc;
    }

    public List<DrRuleInfo> getDrRule() {
        return drRule;
    }

    public void setDrRule(List<DrRuleInfo> drRule) {
        this.drRule = drRule;
    }

    public ElasticInfo getElasticInfo() {
        return elasticInfo;
    }

    public void setElasticInfo(ElasticInfo elasticInfo) {
        this.elasticInfo = elasticInfo;
    }

    public DisasterInfo getDisasterInfo() {
        return disasterInfo;
    }

    public void setDisasterInfo(DisasterInfo disasterInfo) {
        this.disasterInfo = disasterInfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(String gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    /**
     * No constructor sets this flag, so it stays false until setIsAppRule is called.
     */
    public boolean isAppRule() {
        return isAppRule;
    }

    public void setIsAppRule(boolean isAppRule) {
        this.isAppRule = isAppRule;
    }

    public GrayInfo getGrayInfo() {
        return grayInfo;
    }

    public void setGrayInfo(GrayInfo grayInfo) {
        this.grayInfo = grayInfo;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

}
