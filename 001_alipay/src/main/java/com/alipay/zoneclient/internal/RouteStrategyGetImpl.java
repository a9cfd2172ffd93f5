package com.alipay.zoneclient.internal;

import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouteStrategyGetter;
import com.alipay.routeclient.ZoneRouteStrategy;

public class RouteStrategyGetImpl implements RouteStrategyGetter {

	private DefaultRouteStrategyFactory routeStrategyInitater;
	
	
	public RouteStrategyGetImpl() {
		super();
		// Takes the shared factory once; every lookup delegates to it.
		this.routeStrategyInitater = DefaultRouteStrategyFactory.getInstance();
	}


	@Override
	public ZoneRouteStrategy getRouteStrategy(
			RouteStrategyConfig routeStrategyConfig) {
		return routeStrategyInitater.creatZoneRouteStrategy(routeStrategyConfig);
	}
}
