/*
 * Single no-argument callback used to signal that a resource has changed.
 */
package com.alipay.routeclient;

public interface GenerateDomainChangeListener {

    void resoureChange();
}
