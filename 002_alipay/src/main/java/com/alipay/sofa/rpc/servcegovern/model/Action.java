/*
 * Holds one configured action: a type string, an on/off flag and a list of key/value extension
 * entries, with lookup of an extension value by key and value-based equality over all three
 * fields.
 */
package com.alipay.sofa.rpc.servcegovern.model;

import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.google.common.base.Objects;

import java.util.List;

/**
 * 动作
 *
 */
public class Action {

    // 动作类型
    private String type;

    // 开关
    private boolean enabled;

    // 扩展参数
    private List<KVPair> extension;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<KVPair> getExtension() {
        return extension;
    }

    public void setExtension(List<KVPair> extension) {
        this.extension = extension;
    }

    /**
     * Scans the extension list in order and returns the value of the first pair whose key equals
     * the given key, so with duplicate keys the earliest entry wins; a null or empty list, or no
     * match, gives null.
     */
    public String getExtensionValue(String key) {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        for (KVPair kvPair : extension) {
            if (StringUtils.equals(key, kvPair.getKey())) {
                return kvPair.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Action{" +
                "type='" + type + '\'' +
                ", enabled=" + enabled +
                ", extension=" + extension +
                '}';
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {return true;}
        if (object == null || getClass() != object.getClass()) {return false;}
        Action action = (Action) object;
        return enabled == action.enabled &&
                Objects.equal(type, action.type) &&
                Objects.equal(extension, action.extension);
    }

    /**
     * Built from the same three fields that equals compares, so equal actions hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(type, enabled, extension);
    }
}
