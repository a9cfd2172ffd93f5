/*
 * Runnable that asks one MetricCollector to drop its old entries through removeOld. The key is
 * used only to label debug log lines.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.task;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricCleanJob implements Runnable {

    /**
     * SLF4J Logging
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MetricCleanJob.class);

    private final String key;
    private final MetricCollector metricCollector;

    public MetricCleanJob(String key, MetricCollector metricCollector) {
        this.key = key;
        this.metricCollector = metricCollector;
    }

    @Override
    public void run() {
        try {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("[circuit-breaker][" + key + "] circuit-breaker-metric-clean-task is starting");
            }

            // An exception raised here, including one caused by a null collector, is caught and
            // logged at error level instead of reaching the thread that runs the job.
            metricCollector.removeOld();

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("[circuit-breaker][" + key + "] circuit-breaker-metric-clean-task is done");
            }
        } catch (Exception e) {
            LOGGER.error("[circuit-breaker][" + key + "] circuit-breaker-metric-clean-task error: ", e);
        }
    }
}
