/*
 * Stand-in for the VIP-service client's server tag names.
 */
package com.telnonor.antvip.common.enums;

/**
 * Stand-in: tags a real server may carry, by key.
 */
public enum AntVipServerTag {

    REGION("region");

    private final String tagKey;

    AntVipServerTag(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagKey() {
        return tagKey;
    }
}
