/*
 * Stand-in for the VIP/service-address client: it knows the VIP domains it was given, held in memory.
 * Whoever plays the VIP server (a test or example) gives the domains with addDomain.
 */
package com.alipay.antvip.client;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in VIP client singleton.
 */
public class AntVipClient4CE {

    private static final AntVipClient4CE INSTANCE = new AntVipClient4CE();

    private final Set<String>            domains  = new CopyOnWriteArraySet<String>();

    public static AntVipClient4CE getInstance() {
        return INSTANCE;
    }

    /** Starts the client; the stand-in needs none of the settings. */
    public void init(AntVipConfigure configure) {
    }

    /** Whether a VIP domain of this name is known. */
    public boolean exist(String domain) {
        return domain != null && domains.contains(domain);
    }

    /** Gives the client VIP domains, as the VIP server would. */
    public void addDomain(String... names) {
        domains.addAll(Arrays.asList(names));
    }
}
