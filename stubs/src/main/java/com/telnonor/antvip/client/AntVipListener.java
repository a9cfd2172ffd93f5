/*
 * Stand-in for the VIP-service client's change listener.
 */
package com.telnonor.antvip.client;

import java.util.List;

/**
 * Stand-in: told the whole new server list of an instance when it changes.
 */
public interface AntVipListener {

    void onChanged(List<RealServer> realServers);
}
