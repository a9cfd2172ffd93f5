/*
 * Contract for generating a domain from a host id and a CityIdcInfo list, updating the switch and
 * scope from rule text, and registering listeners.
 */
package com.alipay.routeclient;

import java.util.List;

public interface DomainConvertStrategy {
    String generateDomain(String domain, String hostId, List<CityIdcInfo> ldcInfo);

    void updateIdcDomainFlag(String ruleConfig);

    boolean ifIdcDomainSwitch();

    void setIdcDomainScope(String ruleConfig);

    String getIdcDomainScope();

    void addGenerateDomainChangeListener(GenerateDomainChangeListener dataListener);

    void setDomainChangeStrategy(DomainChangeStrategy domainChangeStrategy);
}
