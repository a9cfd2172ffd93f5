/*
 * Stand-in for the RPC framework's named thread factory (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common.struct;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "&lt;prefix&gt;-&lt;n&gt;".
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();

    private final String        prefix;

    private final boolean       daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
