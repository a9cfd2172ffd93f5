/*
 * Runnable that records a timeout for one call. When run, it hands its trace id, metric key and
 * MetricCollector to endMetricCollectorCommand on the CircuitBreakerCommand singleton, with
 * MetricEnum.TIMEOUT. It keeps no state beyond the three values fixed at construction, so one
 * instance stands for one call and can be submitted to any executor.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.task;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerCommand;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreakerServerTimeoutTask implements Runnable {

    /**
     * SLF4J Logging
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CircuitBreakerServerTimeoutTask.class);

    private final String metricKey;
    private final String traceId;
    private final MetricCollector metricCollector;

    public CircuitBreakerServerTimeoutTask(String metricKey,
                                           String traceId,
                                           MetricCollector metricCollector) {
        this.metricKey = metricKey;
        this.traceId = traceId;
        this.metricCollector = metricCollector;
    }

    @Override
    public void run() {
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[circuit-breaker][" + traceId + "][" + metricKey + "] circuit-breaker-server-timeout-task is starting");
            }

            // try save metric
            CircuitBreakerCommand.getInstance().endMetricCollectorCommand(traceId, metricKey, 0, MetricEnum.TIMEOUT, metricCollector);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[circuit-breaker][" + traceId + "][" + metricKey + "] circuit-breaker-server-timeout-task is done");
            }
        } catch (Exception e) {
            LOGGER.error("[circuit-breaker][" + traceId + "][" + metricKey + "] circuit-breaker-server-timeout-task error: ", e);
        }
    }
}
