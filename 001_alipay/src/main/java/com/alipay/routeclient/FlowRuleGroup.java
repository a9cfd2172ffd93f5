/*
 * Describes one routing group: its uid ranges, the zones it spreads traffic over and its group
 * type, and answers whether a uid belongs to the group and how its zones are weighted. The range
 * text fields are parsed into UidMultiRange objects only by init(), so callers set the string
 * fields and then call init() before any lookup. The default range is the exception: it is parsed
 * as soon as its setter runs. The elastic flag chooses between the normal ranges and the elastic
 * ones, and an elastic group and its source group can point at each other through the correspond
 * fields.
 */
package com.alipay.routeclient;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * 描述分组的规则，uid范围和半流量分布
 *
 */
public class FlowRuleGroup {

    private String groupName;

    /**
     * Used only as the fallback bound pair that init() adds when uidStringMultiRange has no text.
     */
    @Deprecated
    private Integer uidMinValue;

    @Deprecated
    private Integer uidMaxValue;
    // 用户范围值
    private String uidStringMultiRange;
    // 异地多活
    private String elasticUidStringMultiRange;
    // 分组对应的标记流量
    private String markUidStringMultiRange;
    // 异地多活
    private String elasticMarkUidStringMultiRange;

    /**
     * Primary range built by init(); findUidRange and inUidRange read it whatever the elastic flag
     * says.
     */
    private UidMultiRange uidMultiRange;
    // 异地多活
    private UidMultiRange elsticUidMultiRange;

    private UidMultiRange markUidMultiRange;
    // 异地多活
    private UidMultiRange elasticMarkUidMultiRange;

    /**
     * zoneFromGroup and flowAvg iterate this list and need it non-null, while queryDrInfo returns
     * null for a null or empty list.
     */
    private List<ZoneInfo> zones;
    private String defaultGzone;
    /**
     * Compared case-insensitively by the four group type checks further down.
     */
    private String groupType;

    //默认的分组id
    private String defaultsStringUidRange;
    /**
     * Built by setDefaultsStringUidRange, not by init(); stays null until that setter or
     * setDefaultUidRange runs.
     */
    private UidMultiRange defaultUidRange;

    /**
     * 是否为异地多活规则
     */
    private boolean isElastic;

    /**
     * 如果为异地多活规则，则对应的原始规则信息
     */
    private FlowRuleGroup correspondSourceGroup;

    /**
     * 如果不是异地多活规则，那么对应的异地多活规则
     */
    private List<FlowRuleGroup> correspondElasticGroups;

    public FlowRuleGroup() {
    }

    /**
     * init() runs inside the constructor while the mark and elastic string fields are still null,
     * so those three ranges come out empty; set their strings and call init() again to load them.
     */
    public FlowRuleGroup(String groupName, Integer uidMinValue, Integer uidMaxValue, String uidStringMultiRange, List<ZoneInfo> zones) {
        this.groupName = groupName;
        this.uidMinValue = uidMinValue;
        this.uidMaxValue = uidMaxValue;
        this.uidStringMultiRange = uidStringMultiRange;
        init();
        this.zones = zones;
    }

    /**
     * 获取当前的uid和流量分组
     *
     * @return
     */
    @Deprecated
    public List<UidRange> findCurUidRange() {
        // Picks the elastic range when the group itself is elastic, else the primary one; the mark
        // ranges are never consulted here.
        return (isElastic ? elsticUidMultiRange : uidMultiRange).getListUidRange();
    }

    /**
     * 获取当前的uid和流量分组
     *
     * @param isMark
     * @return
     */
    public List<UidRange> findCurUidRange(boolean isMark) {
        // Four-way choice: mark and elastic gives elasticMarkUidMultiRange, mark alone gives
        // markUidMultiRange, elastic alone gives elsticUidMultiRange, and neither gives
        // uidMultiRange.
        if (isMark) {
            return (isElastic ? elasticMarkUidMultiRange : markUidMultiRange).getListUidRange();
        } else {
            return (isElastic ? elsticUidMultiRange : uidMultiRange).getListUidRange();
        }
    }

    public List<UidRange> findUidRange() {
        // Always the primary range, whatever the elastic flag.
        return uidMultiRange.getListUidRange();
    }

    public List<UidRange> findDefaultUidRange() {
        // Null only when no default range object exists; setDefaultsStringUidRange always creates
        // one, even for blank text.
        return defaultUidRange != null ? defaultUidRange.getListUidRange() : null;
    }

    /**
     * 非异地多活规则时，展开弹性uid范围内的所有非负uid
     */
    public Set<Integer> getElasticUidSet() {
        // An elastic group gets an empty set. For a non-elastic group whose elastic ranges are
        // -3..2 and 1..4, the result is {0,1,2,3,4}: the negatives are dropped and the overlap
        // collapses in the set.
        Set<Integer> uidSet = new HashSet<Integer>();
        if (!isElastic) {
            List<UidRange> uidRanges = elsticUidMultiRange.getListUidRange();
            for (UidRange uidRange : uidRanges) {
                for (int uid = Math.max(0, uidRange.getUidMinValue()); uid <= uidRange.getUidMaxValue(); uid++) {
                    // Negative uids are skipped by starting at 0. If the maximum is
                    // Integer.MAX_VALUE, uid++ wraps to a negative value and the break ends the loop.
                    if (uid > -1) {
                        uidSet.add(uid);
                    } else {
                        break;
                    }
                }
            }
        }
        return uidSet;
    }

    /**
     * Rebuilds all four range objects from their string fields and replaces any set through the
     * range setters; the string setters do not reparse, so call this again after changing them.
     */
    public void init() {
        uidMultiRange = new UidMultiRange();
        // A non-blank range string wins; the deprecated min/max pair is used only when the string
        // is null, empty or whitespace.
        if (StringUtils.hasText(uidStringMultiRange)) {
            uidMultiRange.buildFromString(uidStringMultiRange);
        } else {
            uidMultiRange.addRange(uidMinValue, uidMaxValue);

        }

        // When their strings are blank, the mark and elastic ranges are left empty rather than
        // null, so the lookups that use them after init() always find an object.
        markUidMultiRange = new UidMultiRange();
        if (StringUtils.hasText(markUidStringMultiRange)) {
            markUidMultiRange.buildFromString(markUidStringMultiRange);
        }

        //弹性UID
        elsticUidMultiRange = new UidMultiRange();
        if (StringUtils.hasText(elasticUidStringMultiRange)) {
            elsticUidMultiRange.buildFromString(elasticUidStringMultiRange);
        }
        //弹性标记UID
        elasticMarkUidMultiRange = new UidMultiRange();
        if (StringUtils.hasText(elasticMarkUidStringMultiRange)) {
            elasticMarkUidMultiRange.buildFromString(elasticMarkUidStringMultiRange);
        }
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<ZoneInfo> getZones() {
        return zones;
    }

    public Boolean inUidRange(int value) {
        // Checks only the primary range; the elastic flag is not applied.
        return uidMultiRange.inMultiRange(value);
    }

    public Boolean inMarkUidRange(int value) {
        return markUidMultiRange.inMultiRange(value);
    }

    public ZoneInfo zoneFromGroup(String zoneName) {

        // The match ignores case and the first matching zone wins; no match, or a null zoneName,
        // returns null.
        ZoneInfo zoneInfo = null;

        for (ZoneInfo z : zones) {

            if (z.getZoneName().equalsIgnoreCase(zoneName)) {
                zoneInfo = z;
                break;
            }
        }

        return zoneInfo;

    }

    public boolean flowAvg(boolean ifMark) {

        // True only when every zone has weight exactly 50, using the mark weight when ifMark is
        // set: weights 50/50 give true, 60/40 give false, and an empty zone list gives true.
        boolean allAvg = true;

        for (ZoneInfo z : zones) {

            if (ifMark) {

                if (z.getMarkRouteWeigth() != 50) {
                    allAvg = false;
                    break;
                }

            } else {

                if (z.getRouteWeigth() != 50) {
                    allAvg = false;
                    break;
                }

            }

        }

        return allAvg;

    }

    /**
     * 暂时只返回一个dr，多个暂时返回null
     *
     * @return
     */
    public List<DrMetaInfo> queryDrInfo() {

        // Returns the first zone's DR list only when every zone's list equals it; any mismatch
        // returns null. The loop keeps going after a mismatch, but the result is the same.
        boolean sameDrInfo = true;

        if (null != zones && zones.size() > 0) {
            List<DrMetaInfo> drInfo = zones.get(0).getDrInfo();

            // When the first zone's drInfo is null, sameDrInfo stays true and null is returned.
            if (null != drInfo) {
                for (ZoneInfo z : zones) {
                    if (!drInfo.equals(z.getDrInfo())) {
                        sameDrInfo = false;
                    }
                }
            }

            if (sameDrInfo) {
                return drInfo;
            } else {
                return null;
            }

        } else {

            return null;

        }

    }

    public void setZones(List<ZoneInfo> zones) {
        this.zones = zones;
    }

    public Integer getUidMinValue() {
        return uidMinValue;
    }

    public void setUidMinValue(Integer uidMinValue) {
        this.uidMinValue = uidMinValue;
    }

    public Integer getUidMaxValue() {
        return uidMaxValue;
    }

    public void setUidMaxValue(Integer uidMaxValue) {
        this.uidMaxValue = uidMaxValue;
    }

    public String getDefaultGzone() {
        return defaultGzone;
    }

    public void setDefaultGzone(String defaultGzone) {
        this.defaultGzone = defaultGzone;
    }

    public String getUidStringMultiRange() {
        return uidStringMultiRange;
    }

    public void setUidStringMultiRange(String uidStringMultiRange) {
        this.uidStringMultiRange = uidStringMultiRange;
    }

    public String getMarkUidStringMultiRange() {
        return markUidStringMultiRange;
    }

    public void setMarkUidStringMultiRange(String markUidStringMultiRange) {
        this.markUidStringMultiRange = markUidStringMultiRange;
    }

    public String getDefaultsStringUidRange() {
        return defaultsStringUidRange;
    }

    public void setDefaultsStringUidRange(String defaultsStringUidRange) {

        this.defaultsStringUidRange = defaultsStringUidRange;

        // Unlike the other ranges, this one is parsed at once and with buildFromStringOther rather
        // than buildFromString; blank text leaves an empty, non-null range.
        defaultUidRange = new UidMultiRange();

        if (StringUtils.hasText(this.defaultsStringUidRange)) {
            defaultUidRange.buildFromStringOther(this.defaultsStringUidRange);
        }

    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }


    /**
     * groupType must be set before any of these four checks, because equalsIgnoreCase is called on
     * it directly.
     */
    public boolean cGroupIs() {
        return groupType.equalsIgnoreCase("CZG");
    }

    public boolean gGroupIs() {
        return groupType.equalsIgnoreCase("GZG");
    }

    public boolean rGroupIs() {
        return groupType.equalsIgnoreCase("RZG");
    }

    public boolean rBetaGroupIs() {
        return groupType.equalsIgnoreCase("RZGBETA");
    }

    /**
     * 获取弹性uid规则
     *
     * @return
     */
    public String getElasticUidStringMultiRange() {
        return elasticUidStringMultiRange;
    }

    /**
     * 设置弹性uid
     *
     * @param elasticUidStringMultiRange
     */
    public void setElasticUidStringMultiRange(String elasticUidStringMultiRange) {
        this.elasticUidStringMultiRange = elasticUidStringMultiRange;
    }

    /**
     * 弹性的灰度规则
     *
     * @return
     */
    public String getElasticMarkUidStringMultiRange() {
        return elasticMarkUidStringMultiRange;
    }

    /**
     * 弹性的灰度规则
     *
     * @param elasticMarkUidStringMultiRange
     */
    public void setElasticMarkUidStringMultiRange(String elasticMarkUidStringMultiRange) {
        this.elasticMarkUidStringMultiRange = elasticMarkUidStringMultiRange;
    }

    public UidMultiRange getUidMultiRange() {
        return uidMultiRange;
    }

    /**
     * A range set here is replaced by the next init() call.
     */
    public void setUidMultiRange(UidMultiRange uidMultiRange) {
        this.uidMultiRange = uidMultiRange;
    }

    public UidMultiRange getMarkUidMultiRange() {
        return markUidMultiRange;
    }

    public void setMarkUidMultiRange(UidMultiRange markUidMultiRange) {
        this.markUidMultiRange = markUidMultiRange;
    }

    public UidMultiRange getDefaultUidRange() {
        return defaultUidRange;
    }

    public void setDefaultUidRange(UidMultiRange defaultUidRange) {
        this.defaultUidRange = defaultUidRange;
    }

    /**
     * 获取弹性的uid
     *
     * @return
     */
    public UidMultiRange getElsticUidMultiRange() {
        return elsticUidMultiRange;
    }

    /**
     * 设置弹性的uid
     *
     * @param elsticUidMultiRange
     */
    public void setElsticUidMultiRange(UidMultiRange elsticUidMultiRange) {
        this.elsticUidMultiRange = elsticUidMultiRange;
    }

    /**
     * 获取弹性的灰度uid范围
     *
     * @return
     */
    public UidMultiRange getElasticMarkUidMultiRange() {
        return elasticMarkUidMultiRange;
    }

    /**
     * 设置弹性的灰度范围
     *
     * @param elasticMarkUidMultiRange
     */
    public void setElasticMarkUidMultiRange(UidMultiRange elasticMarkUidMultiRange) {
        this.elasticMarkUidMultiRange = elasticMarkUidMultiRange;
    }

    public boolean getIsElastic() {
        return isElastic;
    }

    /**
     * Changes which ranges findCurUidRange returns and whether getElasticUidSet expands anything;
     * it does not re-run init().
     */
    public void setIsElastic(boolean isElastic) {
        this.isElastic = isElastic;
    }

    public FlowRuleGroup getCorrespondSourceGroup() {
        return correspondSourceGroup;
    }

    /**
     * The links are plain references; setting one side does not update the other group's list or
     * back-reference.
     */
    public void setCorrespondSourceGroup(FlowRuleGroup correspondSourceGroup) {
        this.correspondSourceGroup = correspondSourceGroup;
    }

    public List<FlowRuleGroup> getCorrespondElasticGroups() {
        return correspondElasticGroups;
    }

    public void setCorrespondElasticGroups(List<FlowRuleGroup> correspondElasticGroups) {
        this.correspondElasticGroups = correspondElasticGroups;
    }
}
