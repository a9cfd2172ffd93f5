/*
 * Contract that picks a new host for a domain from zone inputs.
 */
package com.alipay.routeclient;

import java.util.List;

public interface DomainChangeStrategy {
    String getNewHost(String domain, String currentZone, List<String> updateZones,
                      String uniqueId);
}
