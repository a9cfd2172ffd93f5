/*
 * Runs a wrapped command, then decrements the shared pending-task counter in a finally block, so a
 * command that throws still frees its slot.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class SofaScheduledRunnableDelegate implements Runnable {

    private final AtomicInteger queueSize;

    private final Runnable      command;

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
