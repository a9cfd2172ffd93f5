/*
 * Stand-in for the RPC framework's tracer entry point (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.tracer;

import com.alipay.sofa.rpc.module.SofaTracerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracer: writes profile lines to the "RPC-PROFILE" log and keeps the latest ones in memory.
 */
public class Tracers {

    private static final org.slf4j.Logger PROFILE_LOGGER = org.slf4j.LoggerFactory.getLogger("RPC-PROFILE");

    private static final int              KEEP           = 100;

    private static final List<String>     PROFILES       = new ArrayList<String>();

    public static boolean isEnable() {
        return SofaTracerModule.isEnable();
    }

    /** Writes one profile line of the app and protocol. */
    public static void profile(String appName, String protocol, String profileMessage) {
        String line = appName + "," + protocol + "," + profileMessage;
        PROFILE_LOGGER.info(line);
        synchronized (PROFILES) {
            if (PROFILES.size() == KEEP) {
                PROFILES.remove(0);
            }
            PROFILES.add(line);
        }
    }

    /** The latest profile lines, oldest first. */
    public static List<String> getProfiles() {
        synchronized (PROFILES) {
            return new ArrayList<String>(PROFILES);
        }
    }
}
