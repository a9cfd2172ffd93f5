/*
 * Handler kinds, and a ZoneRouteHandler keeps one in zoneRouteType.
 */
package com.alipay.zoneclient.zoneapi.core;

public enum ZoneRouteHandlerType {

    ZONE, UID, ZONEBATCH;

}
