/*
 * Runnable that moves a shared circuit-breaker status from OPEN to HALFOPEN when it runs. It works
 * on an AtomicReference handed in by its creator, so the change is seen by every other holder of
 * that same reference. The trace id and rule id serve only to label log lines.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.task;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerStatusEnum;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreakerStatusTask implements Runnable {

    /**
     * SLF4J Logging
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CircuitBreakerStatusTask.class);

    private final String ruleId;
    private final String traceId;
    private final AtomicReference<CircuitBreakerStatusEnum> circuitBreakerStatus;

    public CircuitBreakerStatusTask(String ruleId,
                                    String traceId,
                                    AtomicReference<CircuitBreakerStatusEnum> circuitBreakerStatus) {
        this.ruleId = ruleId;
        this.traceId = traceId;
        this.circuitBreakerStatus = circuitBreakerStatus;
    }

    @Override
    public void run() {
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[circuit-breaker][" + traceId + "][" + ruleId + "] circuit-breaker-status-task is starting");
            }

            if(circuitBreakerStatus != null) {
                // compareAndSet swaps the value only if it is OPEN at that instant. A status that
                // is not OPEN, or that another thread changed first, is left untouched, and result
                // is logged as false. If the reference itself is null, the guard above skips the
                // step and only the start and done lines are logged.
                boolean result = circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.OPEN,CircuitBreakerStatusEnum.HALFOPEN);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("[circuit-breaker][" + traceId + "][" + ruleId + "] circuit-breaker-status-task change status from open to half-open " + result);
                }
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[circuit-breaker][" + traceId + "][" + ruleId + "] circuit-breaker-status-task is done");
            }
        } catch (Exception e) {
            LOGGER.error("[circuit-breaker][" + traceId + "][" + ruleId + "] circuit-breaker-status-task error: ", e);
        }
    }
}
