/*
 * Hands out zone route strategies by delegating each request to the singleton
 * DefaultRouteStrategyFactory, which is fetched once when an instance is constructed.
 */
package com.alipay.zoneclient.internal;

import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouteStrategyGetter;
import com.alipay.routeclient.ZoneRouteStrategy;

public class RouteStrategyGetImpl implements RouteStrategyGetter {

	private DefaultRouteStrategyFactory routeStrategyFactory;
	
	
	public RouteStrategyGetImpl() {
		super();
		this.routeStrategyFactory = DefaultRouteStrategyFactory.getInstance();
	}


	@Override
	public ZoneRouteStrategy getRouteStrategy(
			RouteStrategyConfig routeStrategyConfig) {
		return routeStrategyFactory.creatZoneRouteStrategy(routeStrategyConfig);
	}
}
