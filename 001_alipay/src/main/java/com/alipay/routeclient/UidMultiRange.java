/*
 * Holds a list of inclusive integer ranges and answers whether a value falls in any of them.
 * Ranges are added one by one with addRange or parsed from text such as 0~19,40~59. Parsing builds
 * a fresh list and swaps it in, and toString writes the same text form back.
 */
package com.alipay.routeclient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UidMultiRange {
    protected final static Logger logger         = LoggerFactory.getLogger(UidMultiRange.class);
    /**
     * The build methods and the setter replace this list rather than clear it, so a list fetched
     * earlier through getListUidRange stops reflecting later updates.
     */
    List<UidRange>                listUidRange   = new ArrayList<UidRange>();



    public void addRange(Integer uidMin, Integer uidMax) {
        UidRange uidRange = new UidRange(uidMin, uidMax);
        listUidRange.add(uidRange);
    }

    /**
     * Scans ranges in order and stops at the first match; an empty list gives false, and a null
     * value throws once a range compares it.
     */
    public Boolean inMultiRange(Integer value) {
        Boolean inRange = false;
        for (UidRange r : listUidRange) {
            if (r.inRange(value)) {
                inRange = true;
                break;
            }
        }
        return inRange;
    }

    public void buildFromString(String multiRange) {
        List<UidRange> tempRange = new ArrayList<UidRange>();
        String[] arrayMultiRange = multiRange.split(",");
        for (String range : arrayMultiRange) {
            // Each piece must be two integers around ~, so 40~59 gives [40,59]; any bad piece
            // throws before listUidRange is touched, so the old ranges stay.
            tempRange.add(parseUidRange(range, "~"));
        }
        if (tempRange.size() > 0) {
            listUidRange = tempRange;
        } else {
            logger.warn("多段uid没有被更新，正确的格式为0~19,40~59 请检查参数："+multiRange);
        }
    }
    
    public void buildFromStringOther(String multiRange) {
        //不含"~"时按单段"min,max"格式解析
        if (StringUtils.contains(multiRange, "~")) {
            buildFromString(multiRange);
        } else {
            List<UidRange> tempRange = new ArrayList<UidRange>();
            // For example 5,9 gives the single range [5,9], while 5,9,10 splits into three parts
            // and throws.
            tempRange.add(parseUidRange(multiRange, ","));
            listUidRange = tempRange;
        }
    }

    private UidRange parseUidRange(String multiRange, String splitStr) {
        String[] arrayMultiRange = multiRange.split(splitStr);
        if (arrayMultiRange.length != 2) {
            throw new IllegalArgumentException(multiRange);
        }
       return new UidRange(Integer.valueOf(arrayMultiRange[0]), Integer.valueOf(arrayMultiRange[1]));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listUidRange.size(); i++) {
            UidRange r = listUidRange.get(i);
            if (i > 0) {
                sb.append(",");
            }
            sb.append(r.getUidMinValue()).append("~").append(r.getUidMaxValue());
        }
        return sb.toString();
    }

    public List<UidRange> getListUidRange() {
        return listUidRange;
    }

    public void setListUidRange(List<UidRange> listUidRange) {
        this.listUidRange = listUidRange;
    }

}
