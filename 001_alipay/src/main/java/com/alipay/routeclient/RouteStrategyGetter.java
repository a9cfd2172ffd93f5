/*
 * Single-method contract that turns a RouteStrategyConfig into a ZoneRouteStrategy.
 */
package com.alipay.routeclient;

public interface RouteStrategyGetter {

    ZoneRouteStrategy getRouteStrategy(RouteStrategyConfig routeStratgyConfig);
}
