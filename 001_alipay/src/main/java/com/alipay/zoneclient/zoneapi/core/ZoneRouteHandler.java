/*
 * Bundles the zone, uid and eid generators, a batch handler and a ZoneRouteHandlerType. The
 * parsers in this package take their generator from here through the getters. No field is checked,
 * so a parser whose generator was never set fails with a wrapped NullPointerException.
 */
package com.alipay.zoneclient.zoneapi.core;

import com.alipay.zoneclient.zoneapi.EidGenerator;
import com.alipay.zoneclient.zoneapi.UidGenerator;
import com.alipay.zoneclient.zoneapi.ZoneBatchHandler;
import com.alipay.zoneclient.zoneapi.ZoneGenerator;

public class ZoneRouteHandler {

    private ZoneGenerator      zoneGenerator;
    
    private UidGenerator      uidGenerator;
    
    private EidGenerator      eidGenerator;
    
    private ZoneBatchHandler zoneBatchHandler;
    
    private ZoneRouteHandlerType zoneRouteType;
    
    /**
     * Shallow copy: the new handler shares the same generator and batch handler instances. A
     * ZoneRouteProcess in one copy therefore receives the Properties and unique id that parsers
     * set through the other.
     */
    public ZoneRouteHandler copy(){
        ZoneRouteHandler zoneRouteHandler = new ZoneRouteHandler();
        zoneRouteHandler.setUidGenerator(uidGenerator);
        zoneRouteHandler.setZoneRouteType(zoneRouteType);
        zoneRouteHandler.setEidGenerator(eidGenerator);
        zoneRouteHandler.setZoneBatchHandler(zoneBatchHandler);
        zoneRouteHandler.setZoneGenerator(zoneGenerator);
        return zoneRouteHandler;
    }

    public ZoneGenerator getZoneGenerator() {
        return zoneGenerator;
    }

    public void setZoneGenerator(ZoneGenerator zoneGenerator) {
        this.zoneGenerator = zoneGenerator;
    }


	public UidGenerator getUidGenerator() {
		return uidGenerator;
	}


	public void setUidGenerator(UidGenerator uidGenerator) {
		this.uidGenerator = uidGenerator;
	}


	public EidGenerator getEidGenerator() {
		return eidGenerator;
	}


	public void setEidGenerator(EidGenerator eidGenerator) {
		this.eidGenerator = eidGenerator;
	}


	public ZoneBatchHandler getZoneBatchHandler() {
		return zoneBatchHandler;
	}


	public void setZoneBatchHandler(ZoneBatchHandler zoneBatchHandler) {
		this.zoneBatchHandler = zoneBatchHandler;
	}


	public ZoneRouteHandlerType getZoneRouteType() {
		return zoneRouteType;
	}


	public void setZoneRouteType(ZoneRouteHandlerType zoneRouteType) {
		this.zoneRouteType = zoneRouteType;
	}
	
}
