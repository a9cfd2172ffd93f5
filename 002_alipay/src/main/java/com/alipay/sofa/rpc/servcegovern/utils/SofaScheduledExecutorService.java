/*
 * Wraps a ScheduledThreadPoolExecutor whose threads come from a NamedThreadFactory, and caps how
 * many one-shot tasks may be pending. A shared counter rises when schedule accepts a task. It
 * falls when the task's delegate finishes running, or when cancel takes the task out of the queue
 * before it starts. Fixed-rate tasks never touch the counter.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.sofa.rpc.common.struct.NamedThreadFactory;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SofaScheduledExecutorService {

    private static final Logger        LOGGER = LoggerFactory
        .getLogger(SofaScheduledExecutorService.class);

    private final ScheduledThreadPoolExecutor scheduledExecutorService;

    /**
     * Counts one-shot tasks accepted but not yet finished; each SofaScheduledRunnableDelegate
     * shares it and decrements it.
     */
    private final AtomicInteger            queueSize;

    private final int                      maxQueueSize;

    public SofaScheduledExecutorService(int coreSize, int maxQueueSize, String name) {
        this.scheduledExecutorService = new ScheduledThreadPoolExecutor(coreSize,
            new NamedThreadFactory(name, true));
        queueSize = new AtomicInteger(0);
        this.maxQueueSize = maxQueueSize;
    }

    public ScheduledFuture<?> schedule(Runnable command, long delayMillis) {

        // Incrementing before the check stops two concurrent callers from both passing at the
        // limit: with maxQueueSize 2 and two pending tasks, a third call sees 3, undoes it and
        // throws RejectedExecutionException.
        if (queueSize.incrementAndGet() > maxQueueSize) {
            queueSize.decrementAndGet();
            LOGGER.error("Submitted command num is beyond the maxQueueSize " + maxQueueSize);
            throw new RejectedExecutionException("Submitted command num is beyond the maxQueueSize "
                                                 + maxQueueSize);
        }
        // The delegate frees the slot after the command runs, even if the command throws.
        return scheduledExecutorService.schedule(new SofaScheduledRunnableDelegate(queueSize,
            command), delayMillis, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initDelay,
                                                  long delayMillis) {
        // Not wrapped and not counted against maxQueueSize, so the cap does not limit fixed-rate
        // tasks.
        return scheduledExecutorService.scheduleAtFixedRate(command, initDelay, delayMillis,
            TimeUnit.MILLISECONDS);
    }

    /**
     * A null future is ignored. The count drops by one only when a counted one-shot task was still
     * waiting in the queue: a task that has started, even one cancelling itself, frees its slot in
     * its delegate, and a fixed-rate task never held one.
     */
    public void cancel(ScheduledFuture scheduledFuture, boolean mayInterruptIfRunning) {
        if (scheduledFuture == null) {
            return;
        }

        try {
            // The three checks run in order and stop at the first false; the casts hold for
            // futures this executor returned, and any exception is logged instead of thrown.
            if (scheduledFuture.cancel(mayInterruptIfRunning)
                && scheduledExecutorService.remove((Runnable) scheduledFuture)
                && !((RunnableScheduledFuture<?>) scheduledFuture).isPeriodic()) {
                queueSize.decrementAndGet();
            }
        } catch (Exception e) {
            LOGGER.error("cancel command error: ", e);
        }
    }
}
