/*
 * Runs the wrapped command, then decrements the shared counter in finally. The slot is freed
 * whether the command returns or throws, balancing the increment made when the task was scheduled.
 */
package com.alipay.sofa.rpc.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class SofaScheduledRunnableDelegate implements Runnable {

    private final AtomicInteger queueSize;

    private final Runnable command;

    public SofaScheduledRunnableDelegate(AtomicInteger queueSize, Runnable command) {
        this.queueSize = queueSize;
        this.command = command;
    }

    @Override
    public void run() {
        try {
            command.run();
        } finally {
            queueSize.decrementAndGet();
        }
    }
}
