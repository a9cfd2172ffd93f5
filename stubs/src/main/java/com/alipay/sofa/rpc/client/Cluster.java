/*
 * Stand-in for the RPC framework's cluster (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.client;

/**
 * A consumer's cluster: here only the holder of its addresses.
 */
public class Cluster {

    private final AddressHolder addressHolder;

    public Cluster(AddressHolder addressHolder) {
        this.addressHolder = addressHolder;
    }

    public AddressHolder getAddressHolder() {
        return addressHolder;
    }
}
