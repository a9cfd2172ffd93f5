/*
 * Stand-in for the mobile gateway's adapter-service model base class.
 */
package com.alipay.mobilegw.adapterservice.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Serializable base of request models; toString lists the fields.
 */
public class ToString implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
