/*
 * Adapts the three single-signature interfaces (uid generation, zone generation and zone batching)
 * onto their uniqueid-aware counterparts. Each generate method forwards to its delegate, adding
 * the stored uniqueId and properties. The delegates, uniqueId and properties are all injected
 * through setters, and each forwarding method dereferences its delegate directly. The delegate
 * that a method uses must therefore be set before that method is called.
 */
package com.alipay.zoneclient.zoneapi;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

public class ZoneRouteProcess
                             implements ZoneBatchHandler, ZoneGenerator, UidGenerator {

    private ZoneGeneratorUniqueid    zoneGeneratorUniqueid;

    private UidGeneratorUniqueid      uidGeneratorUniqueid;

    private ZoneBatchHandlerUniqueid zoneBatchHandlerUniqueid;

    /**
     * The uniqueId and properties are passed unchanged to every generate call, but merge does not
     * receive them.
     */
    private String                   uniqueId;

    private Properties               properties;

    public ZoneRouteProcess() {
    }

    @Override
    public String generateUid(Method method, Object[] args) {
        return uidGeneratorUniqueid.generateUid(method, args, uniqueId,
                                                properties);
    }

    @Override
    public String generateZone(Method method, Object[] args) {
        return zoneGeneratorUniqueid.generateZone(method, args, uniqueId,
                                                  properties);
    }

    @Override
    public Map<String, Object[]> generateZoneArgs(Method method, Object[] args) {
        // The returned map is what ZoneBatchInterceptor iterates over: each zone name maps to the
        // argument array used for that zone's call.
        return zoneBatchHandlerUniqueid.generateZoneArgs(method, args,
                                                         uniqueId, properties);
    }

    @Override
    public void merge(Method method, ZoneBatchResult finalresult, Object result) {
        // Merge receives either a per-zone return value or the Throwable that the zone's call
        // threw.
        zoneBatchHandlerUniqueid.merge(method, finalresult, result);
    }

    public ZoneGeneratorUniqueid getZoneGeneratorUniqueid() {
        return zoneGeneratorUniqueid;
    }

    public void setZoneGeneratorUniqueid(
                                         ZoneGeneratorUniqueid zoneGeneratorUniqueid) {
        this.zoneGeneratorUniqueid = zoneGeneratorUniqueid;
    }

    public UidGeneratorUniqueid getUidGeneratorUniqueid() {
        return uidGeneratorUniqueid;
    }

    public void setUidGeneratorUniqueid(
                                        UidGeneratorUniqueid uidGeneratorUniqueid) {
        this.uidGeneratorUniqueid = uidGeneratorUniqueid;
    }

    public ZoneBatchHandlerUniqueid getZoneBatchHandlerUniqueid() {
        return zoneBatchHandlerUniqueid;
    }

    public void setZoneBatchHandlerUniqueid(
                                            ZoneBatchHandlerUniqueid zoneBatchHandlerUniqueid) {
        this.zoneBatchHandlerUniqueid = zoneBatchHandlerUniqueid;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

}
