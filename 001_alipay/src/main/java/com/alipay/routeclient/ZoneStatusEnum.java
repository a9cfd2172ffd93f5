/*
 * Declares exactly two constants, BUILDING and RUNNING, with no fields or methods.
 */
package com.alipay.routeclient;

public enum ZoneStatusEnum {

    BUILDING, RUNNING;
}
