/*
 * Creates a ZoneRouteStrategy from a config, and looks strategies up by application name,
 * optionally narrowed to a zone.
 */
package com.alipay.routeclient;

public interface RouteStrategyFactory {

    public ZoneRouteStrategy creatZoneRouteStrategy(RouteStrategyConfig routeStratgyConfig);

    public ZoneRouteStrategy getZoneRouteStrategy(String appName);

    public ZoneRouteStrategy getZoneRouteStrategy(String appName, String zone);
}
