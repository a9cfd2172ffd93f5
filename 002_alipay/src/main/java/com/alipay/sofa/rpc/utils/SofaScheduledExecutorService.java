package com.alipay.sofa.rpc.utils;

import com.alipay.sofa.rpc.common.struct.NamedThreadFactory;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Caps the number of scheduled but unfinished tasks with a counter, because the queue of
 * ScheduledThreadPoolExecutor is unbounded.
 */
public class SofaScheduledExecutorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SofaScheduledExecutorService.class);

    /**
     * 实际线程池
     */
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * 排队大小
     */
    private final AtomicInteger queueSize;

    /**
     * 最大排队大小
     */

    private final int maxQueueSize;

    public SofaScheduledExecutorService(int coreSize, int maxQueueSize, String name) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(coreSize,
            new NamedThreadFactory(name, true)
        ) {
            @Override
            public boolean remove(Runnable task) {
                // A future cancelled before its run is taken out of the queue here, so its slot is
                // freed; its delegate never runs.
                boolean removed = super.remove(task);
                if (removed) {
                    queueSize.decrementAndGet();
                }
                return removed;
            }
        };
        executor.setRemoveOnCancelPolicy(true);
        this.scheduledExecutorService = executor;
        this.queueSize = new AtomicInteger(0);
        this.maxQueueSize = maxQueueSize;
    }

    /**
     * The delay is in milliseconds.
     */
    public ScheduledFuture<?> schedule(Runnable command, long delay) {
        // The counter is incremented first and rolled back on overflow, so two concurrent callers
        // can never both take the last slot. For example, with a maximum of 2 and 2 pending, a
        // third call sees 3, drops back to 2 and is rejected.
        if(queueSize.incrementAndGet() > maxQueueSize) {
            queueSize.decrementAndGet();
            /**
             * 超过队列最大值,当前请求拒绝
             */
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_COMMAND_BEYOND_QUEUE_SIZE,
                maxQueueSize));
            throw new RejectedExecutionException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_COMMAND_BEYOND_QUEUE_SIZE,
                maxQueueSize));
        }
        // The delegate frees the slot when the task finishes, whether or not it throws; a cancel
        // before the run frees it in remove.
        return scheduledExecutorService.schedule(new SofaScheduledRunnableDelegate(queueSize, command), delay,
            TimeUnit.MILLISECONDS);
    }
}
