/*
 * Maps a field-kind string from configuration to one of four constants, matched
 * case-insensitively.
 */
package com.alipay.sofa.rpc.servcegovern.enums;

public enum FieldType {
    /**
     * 系统支持的匹配类型
     */
    SYSTEM("SYSTEM"),
    /**
     * 用于支持任意字段匹配类型
     */
    CUSTOM("CUSTOM"),
    /**
     * 请求头中的特定字段
     */
    HEADER_INFO("header_info"),
    /**
     * 从 tracer 中获取的字段
     */
    TRACER("tracer");

    private String code;

    FieldType(String code) {
        this.code = code;
    }

    /**
     * Matching ignores case, so "HEADER_INFO" gives HEADER_INFO even though its code is
     * lower-case; null or unrecognised text returns null rather than throwing.
     */
    public static FieldType valueOfCode(String code) {
        if (SYSTEM.code.equalsIgnoreCase(code)) {
            return SYSTEM;
        }
        if (CUSTOM.code.equalsIgnoreCase(code)) {
            return CUSTOM;
        }
        if (HEADER_INFO.code.equalsIgnoreCase(code)) {
            return HEADER_INFO;
        }
        if (TRACER.code.equalsIgnoreCase(code)) {
            return TRACER;
        }

        return null;
    }
}
