/*
 * Holds one match condition in four read-only fields and gives it value semantics. equals and
 * hashCode cover all four fields through Guava's null-tolerant Objects.equal and Objects.hashCode,
 * so two conditions with equal fields, including value lists equal element by element, act as the
 * same key in a set or map.
 */
package com.alipay.sofa.rpc.servcegovern.model;

import com.google.common.base.Objects;

import java.util.List;

/**
 * 匹配条件：字段类型、字段名、操作符和期望值，由规则的 JSON 填充
 *
 */
public class BaseCondition {

    // 字段类型，见 FieldType
    private String       type;

    // 字段名
    private String       field;

    // 操作符，见 OperationUtils
    private String       operation;

    // 期望值
    private List<String> value;

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getValue() {
        return value;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {return true;}
        // Compares with getClass rather than instanceof, so an instance of a subclass never equals
        // a plain BaseCondition.
        if (object == null || getClass() != object.getClass()) {return false;}
        BaseCondition that = (BaseCondition) object;
        // The value lists are compared with List.equals, so order matters: ["a","b"] does not
        // equal ["b","a"].
        return Objects.equal(type, that.type) &&
                Objects.equal(field, that.field) &&
                Objects.equal(operation, that.operation) &&
                Objects.equal(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, field, operation, value);
    }

    @Override
    public String toString() {
        return "BaseCondition{" +
                "type='" + type + '\'' +
                ", field='" + field + '\'' +
                ", operation='" + operation + '\'' +
                ", value=" + value +
                '}';
    }
}
