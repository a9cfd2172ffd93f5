/*
 * Stand-in for the VIP-service client's lookup key.
 */
package com.telnonor.antvip.client;

/**
 * Stand-in: names the servers asked for, by instance id and product.
 */
public class AntVipInstanceInfo {

    private String instanceId;

    private String product;

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    /** The key the stand-in client keeps servers and listeners under. */
    String key() {
        return instanceId + "/" + product;
    }
}
