/*
 * Stand-in for the VIP-service client. It answers from the servers it was given in memory:
 * whoever plays the VIP server (an example or a test) gives them with setRealServers, which also
 * tells the instance's listeners.
 */
package com.telnonor.antvip.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in VIP-service client: server lists and listeners by instance id and product.
 */
public class AntVipCommonClient {

    private static final AntVipCommonClient               INSTANCE  = new AntVipCommonClient();

    private final Map<String, List<RealServer>>           servers   = new ConcurrentHashMap<String, List<RealServer>>();

    private final Map<String, List<AntVipListener>>       listeners = new ConcurrentHashMap<String, List<AntVipListener>>();

    /**
     * Sets the data centre this client runs in. The real client picks its VIP server by it; the
     * stand-in has one in-memory server, so nothing depends on it.
     */
    public static void setDatacenter(String dc) {
    }

    public static AntVipCommonClient getInstance() {
        return INSTANCE;
    }

    public void addListener(AntVipInstanceInfo info, AntVipListener listener) {
        listenersOf(info).add(listener);
    }

    public void addListeners(AntVipInstanceInfo info, AntVipListener listener) {
        addListener(info, listener);
    }

    /** The servers last given for the instance; empty when none were. */
    public List<RealServer> getRealServers(AntVipInstanceInfo info) {
        List<RealServer> list = servers.get(info.key());
        return list == null ? new ArrayList<RealServer>() : new ArrayList<RealServer>(list);
    }

    /**
     * Not in the real client: the VIP server's side. Replaces the instance's servers and tells
     * each listener of the instance the new list.
     */
    public void setRealServers(AntVipInstanceInfo info, List<RealServer> realServers) {
        servers.put(info.key(), new ArrayList<RealServer>(realServers));
        for (AntVipListener listener : listenersOf(info)) {
            listener.onChanged(getRealServers(info));
        }
    }

    private List<AntVipListener> listenersOf(AntVipInstanceInfo info) {
        List<AntVipListener> list = listeners.get(info.key());
        if (list == null) {
            listeners.putIfAbsent(info.key(), new CopyOnWriteArrayList<AntVipListener>());
            list = listeners.get(info.key());
        }
        return list;
    }
}
