/*
 * Gates RPC requests with per-rule circuit breakers and records their outcomes. One shared
 * instance keeps a CircuitBreakerContext per metric key, rebuilt from rule maps by
 * resetCircuitBreakerCommand. Callers look a context up, call startCommand before sending and
 * endCommand once the outcome is known, passing the same traceId, metricKey, request and traffic
 * type. Each matching MetricCollector holds an atomic status: CLOSE trips to OPEN past the
 * thresholds, a status task is scheduled after the sleep window to move it to half-open, and a
 * single half-open probe decides whether it closes or reopens. Non-AVG_RT rules also arm a timeout
 * task per request, tracked in startedCommand.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricEnum;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerCommandResult;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRuleItem;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.task.CircuitBreakerServerTimeoutTask;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.task.CircuitBreakerStatusTask;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.utils.SofaScheduledExecutorService;
import com.alipay.sofa.rpc.servcegovern.utils.TrafficConditionUtils;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreakerCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(CircuitBreakerCommand.class);

    /**
     * Volatile, so the double-checked locking in getInstance never publishes a partly built
     * instance. The private constructor makes getInstance the only way to obtain it.
     */
    private static volatile CircuitBreakerCommand INSTANCE;

    public static CircuitBreakerCommand getInstance() {
        if (INSTANCE == null) {
            synchronized (CircuitBreakerCommand.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CircuitBreakerCommand();
                }
            }
        }
        return INSTANCE;
    }

    private CircuitBreakerCommand() {
    }

    /**
     * Holds contexts keyed by metric key. A changed rule replaces its context wholesale, while
     * callers still holding the old context keep working on its old collectors.
     */
    private final ConcurrentHashMap<String, CircuitBreakerContext> circuitBreakerContextHolder = new ConcurrentHashMap<>();

    /**
     * Holds pending timeout futures, keyed by traceId concatenated with ruleId; for example, "t1"
     * and "r7" give "t1r7". An entry lives from reportStart until something removes it, such as
     * endMetricCollectorCommand.
     */
    private final ConcurrentHashMap<String, ScheduledFuture> startedCommand = new ConcurrentHashMap<>();

    /**
     * Runs CircuitBreakerStatusTask after a rule's sleep window, both when a closed breaker trips
     * and when a half-open probe fails.
     */
    private final SofaScheduledExecutorService CIRCUIT_BREAKER_STATUS_EXECUTOR = new SofaScheduledExecutorService(2,
        100000, "SOFA-RPC-CIRCUIT-BREAKER-STATUS-CHANGE");

    /**
     * Runs CircuitBreakerServerTimeoutTask after a rule's rpcTimeout for each started non-AVG_RT
     * request. endMetricCollectorCommand cancels the task when the request ends first.
     */
    private final SofaScheduledExecutorService CIRCUIT_BREAKER_TIMEOUT_EXECUTOR = new SofaScheduledExecutorService(2,
        100000, "SOFA-RPC-CIRCUIT-BREAKER-TIMEOUT");

    /**
     * update circuitBreakerContext and reset metricCollector
     */
    public void resetCircuitBreakerCommand(ConcurrentHashMap<String, CircuitBreakerRule> oldCircuitBreakerRuleMap,
                                           ConcurrentHashMap<String, CircuitBreakerRule> newCircuitBreakerRuleMap) {
        //process delete
        if (isMapEmpty(newCircuitBreakerRuleMap)) {
            // A null or empty new map disables every breaker: all metrics are reset and all
            // contexts dropped.
            MetricCollector.resetAllMetrics();
            circuitBreakerContextHolder.clear();
            return;
        }
        if (isMapEmpty(oldCircuitBreakerRuleMap)) {
            //first update rule
            MetricCollector.resetAllMetrics();
            // With no previous rules, every new rule gets a context with fresh collectors after a
            // full metric reset.
            for (Map.Entry<String, CircuitBreakerRule> entry : newCircuitBreakerRuleMap.entrySet()) {
                CircuitBreakerContext circuitBreakerContext = new CircuitBreakerContext(entry.getValue());
                circuitBreakerContextHolder.put(entry.getKey(), circuitBreakerContext);
            }
            return;
        }
        // Guava compares the two maps by key and by the rules' equals. Keys with equal rules fall
        // into none of the three views below, so their contexts and collected metrics survive the
        // update.
        MapDifference<String, CircuitBreakerRule> difference = Maps.difference(oldCircuitBreakerRuleMap, newCircuitBreakerRuleMap);
        //process delete case
        Map<String, CircuitBreakerRule> deleteMap = difference.entriesOnlyOnLeft();
        if (!isMapEmpty(deleteMap)) {
            for (Map.Entry<String, CircuitBreakerRule> entry : deleteMap.entrySet()) {
                // For a removed rule, the metric is reset and the context dropped, so
                // getCircuitBreakerContext returns null for that key afterwards.
                MetricCollector.resetMetric(entry.getKey());
                circuitBreakerContextHolder.remove(entry.getKey());
            }
        }
        //process update value case
        Map<String, MapDifference.ValueDifference<CircuitBreakerRule>> differenceMap = difference.entriesDiffering();
        if (!isMapEmpty(differenceMap)) {
            for (Map.Entry<String, MapDifference.ValueDifference<CircuitBreakerRule>> entry : differenceMap.entrySet()) {
                // For a changed rule, a context built from the new value replaces the old one, and
                // its collectors start from zero.
                circuitBreakerContextHolder.put(entry.getKey(), new CircuitBreakerContext(entry.getValue().rightValue()));
            }
        }
        //process add case
        Map<String, CircuitBreakerRule> addMap = difference.entriesOnlyOnRight();
        if (!isMapEmpty(addMap)) {
            for (Map.Entry<String, CircuitBreakerRule> entry : addMap.entrySet()) {
                // An added rule gets a new context; entries for unchanged keys stay untouched.
                circuitBreakerContextHolder.put(entry.getKey(), new CircuitBreakerContext(entry.getValue()));
            }
        }

    }

    /**
     * get circuit breaker context by metric key
     */
    public CircuitBreakerContext getCircuitBreakerContext(String metricKey) {
        // This guard is needed because ConcurrentHashMap.get throws NullPointerException on a null
        // key.
        if (metricKey == null) {
            return null;
        }
        return circuitBreakerContextHolder.get(metricKey);
    }

    public CircuitBreakerCommandResult startCommand(String traceId, String metricKey,
                                                    CircuitBreakerContext circuitBreakerContext,
                                                    SofaRequest request, TrafficType trafficType) {
        // Only collectors whose traffic conditions match this request take part. When none match,
        // the loop is skipped and CLOSE is returned.
        List<MetricCollector> preMatchMetricCollectors = getMatchMetricCollectors(
            circuitBreakerContext.getMetricCollectors(), request, trafficType);
        for (MetricCollector metricCollector : preMatchMetricCollectors) {
            AtomicReference<CircuitBreakerStatusEnum> circuitBreakerStatus = metricCollector
                .getCircuitBreakerStatus();
            // An open breaker rejects the request at once with this collector, and collectors
            // later in the list are not checked.
            if (CircuitBreakerStatusEnum.OPEN == circuitBreakerStatus.get()) {
                String errorMsg = "[circuit-breaker][" + traceId
                    + "][" + metricCollector.getRuleId() + "] request reject because circuit-breaker-status is open";
                logMsg(metricCollector.isReject(), errorMsg);
                return new CircuitBreakerCommandResult(CircuitBreakerStatusEnum.OPEN, metricCollector);
            }
            //half open status, let a single probe request through
            if (circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.HALFOPEN, CircuitBreakerStatusEnum.OPEN)) {
                //在半开状态下,只允许一个请求命中到服务端,其余请求会在上面的case(CircuitBreakerStatusEnum.OPEN == circuitBreakerStatus.get())下被拒绝
                boolean requestStarted = reportStart(metricCollector, traceId, metricKey);
                // Only the thread whose compare-and-set moved HALFOPEN to OPEN reaches here. If
                // reportStart refuses the probe, the status is put back to HALFOPEN so a later
                // request can try.
                if (requestStarted) {
                    //记录半开状态下放行的命令
                    metricCollector.getHalfOpenStatusPassedCommand().compareAndSet(null, metricKey);
                    // The probe's metricKey is stored only if no probe is recorded yet.
                    // endMetricCollectorCommand clears it with a matching compare-and-set to judge
                    // the probe's outcome.
                    LOGGER.warn("[circuit-breaker][" + traceId
                        + "][" + metricKey + "] request allow because circuit-breaker-status is half-open");
                } else {
                    circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.OPEN, CircuitBreakerStatusEnum.HALFOPEN);
                }
            } else {
                //close status, handle below
                CircuitBreakerRuleItem ruleItem = metricCollector.getRuleItem();
                // Any status that is neither open nor won from half-open is handled as closed: the
                // collected totals decide whether the request passes.
                long totalNum = metricCollector.getTotalRequests().sum();
                //count判断最小请求量,超过阈值才判断
                if (totalNum > 0 && totalNum > ruleItem.getConfig().getRequestVolumeThreshold()) {
                    // A rule is judged only once total requests exceed requestVolumeThreshold.
                    // This also keeps totalNum above zero for the divisions below.
                    if (CircuitBreakerTypeEnum.ERROR_RATIO.getValue().equalsIgnoreCase(ruleItem.getRuleType())) {
                        long errorsNum = metricCollector.getErrors().sum();
                        long timeoutsNum = metricCollector.getTimeouts().sum();
                        // Errors and timeouts both count as failures, and integer division
                        // truncates. For example, 3 errors and 2 timeouts in 20 requests give 500
                        // / 20 = 25, which exceeds a threshold of 20 but not one of 25.
                        long errorPercent = (errorsNum + timeoutsNum) * 100 / totalNum;
                        // A rate at or below the threshold passes; the request is counted and the
                        // next collector is checked.
                        if (errorPercent <= ruleItem.getConfig().getErrorPercentThreshold()) {
                            reportStart(metricCollector, traceId, metricKey);
                            continue;
                        } else {
                            logMsg(metricCollector.isReject(), "[circuit-breaker][" + traceId
                                + "][" + metricCollector.getRuleId()
                                + "] request rejected because circuit-breaker-metric beyond threshold, "
                                + totalNum + " > " + ruleItem.getConfig().getRequestVolumeThreshold()
                                + " and "
                                + errorPercent + "%>" + ruleItem.getConfig().getErrorPercentThreshold() + "%");
                        }
                    } else {//(AVG_RT)
                        long totalRTT = metricCollector.getAvgRTT().sum();
                        // The summed RTT is divided by total requests. For example, 12000 ms over
                        // 30 requests gives 400, which is compared with averageRtThreshold.
                        long avgRTT = (totalRTT) / totalNum;
                        if (avgRTT <= ruleItem.getConfig().getAverageRtThreshold()) {
                            reportStart(metricCollector, traceId, metricKey);
                            continue;
                        } else {
                            logMsg(metricCollector.isReject(), "[circuit-breaker][" + traceId
                                + "][" + metricCollector.getRuleId()
                                + "] request rejected because circuit-breaker-metric beyond threshold, "
                                + totalNum + " > " + ruleItem.getConfig().getRequestVolumeThreshold()
                                + " and "
                                + avgRTT + "%>" + ruleItem.getConfig().getAverageRtThreshold() + "%");
                        }
                    }
                    // Past the threshold, only the thread winning the CLOSE-to-OPEN
                    // compare-and-set schedules the status task, so concurrent trips submit it
                    // once. If submission fails, the status goes back to CLOSE.
                    if (circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.CLOSE, CircuitBreakerStatusEnum.OPEN)) {
                        try {
                            CIRCUIT_BREAKER_STATUS_EXECUTOR.schedule(
                                new CircuitBreakerStatusTask(metricCollector.getRuleId(), traceId, circuitBreakerStatus),
                                metricCollector.getRuleItem().getConfig().getSleepWindow());
                            LOGGER.warn("[circuit-breaker][" + traceId +
                                "][" + metricCollector.getRuleId() +
                                "] circuit-breaker-status-task submitted and will run after " +
                                metricCollector.getRuleItem().getConfig().getSleepWindow() +
                                "ms, " +
                                "to change status to half-open");
                        } catch (Exception e) {
                            circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.OPEN, CircuitBreakerStatusEnum.CLOSE);
                            LOGGER.error("[circuit-breaker][" + traceId + "][" + metricKey +
                                "] circuit-breaker-status should change to open, but circuit-breaker-status-task submit error, so change to close fallback", e);
                        }
                    }
                    // A rejecting rule returns OPEN here. Otherwise the loop moves on to the next
                    // collector, and reportStart is not called for this one.
                    if (metricCollector.isReject()) {
                        return new CircuitBreakerCommandResult(CircuitBreakerStatusEnum.OPEN, metricCollector);
                    }
                } else {
                    // Below the volume threshold every request passes and is counted as started.
                    reportStart(metricCollector, traceId, metricKey);
                }
            }
        }
        // Reached only when no matching collector rejected the request.
        return new CircuitBreakerCommandResult(CircuitBreakerStatusEnum.CLOSE, null);
    }

    /**
     * Builds a new list in the original order, leaving the context's list unchanged; an empty list
     * means no rule applies.
     */
    public List<MetricCollector> getMatchMetricCollectors(List<MetricCollector> metricCollectors, SofaRequest request, TrafficType trafficType) {
        List<MetricCollector> newMetricCollectors = new ArrayList<>();
        for (MetricCollector metricCollector : metricCollectors) {
            if (TrafficConditionUtils.isMatched(metricCollector.getRuleItem().getTrafficConditions(), null, request, trafficType)) {
                newMetricCollectors.add(metricCollector);
            }
        }
        return newMetricCollectors;
    }

    public void endMetricCollectorCommand(String traceId, String metricKey, int currentRTT, MetricEnum metricEnum, MetricCollector metricCollector) {
        //根据熔断类型走不同判断逻辑
        if (!CircuitBreakerTypeEnum.AVG_RT.getValue().equalsIgnoreCase(metricCollector.getRuleItem().getRuleType())) {
            // For non-AVG_RT rules, the pending timeout future is claimed with remove, so only one
            // path can end the request. A missing entry ends the call without recording anything.
            ScheduledFuture scheduledFuture = startedCommand.remove(traceId + metricCollector.getRuleId());
            if (scheduledFuture == null) {
                //已经在熔断器超时任务执行
                return;
            }
            // Cancelling the future, with interrupt, keeps the timeout task from also firing for a
            // request that already finished.
            CIRCUIT_BREAKER_TIMEOUT_EXECUTOR.cancel(scheduledFuture, true);
        }

        // The outcome is counted first. A TIMEOUT outcome adds nothing to the RTT sum that the
        // AVG_RT check divides.
        metricCollector.report(metricEnum);
        if (MetricEnum.TIMEOUT != metricEnum) {
            metricCollector.addAvgRTT(currentRTT);
        }
        //半开状态下放行的请求,根据结果决定熔断器状态
        if (metricCollector.getHalfOpenStatusPassedCommand().compareAndSet(metricKey, null)) {
            // Only the probe whose metricKey was stored clears it, so the breaker's next status is
            // decided once per probe.
            handleHalfOpenPassedCommand(traceId, metricKey, metricEnum, metricCollector);
        }
        if (metricEnum == MetricEnum.ERROR) {
            //记录日志
            logMsg(metricCollector.isReject(), "[circuit-breaker][" + traceId + "][" + metricKey +
                metricCollector.getRuleId() + "] server error, because sofaResponse.isError or throw exception");
        }
        if (metricEnum == MetricEnum.TIMEOUT) {
            //记录日志
            logMsg(metricCollector.isReject(), "[circuit-breaker][" + traceId + "][" + metricKey + "] server timeout, because server process timeout beyond threshold "
                + metricCollector.getRuleItem().getConfig().getRpcTimeout() + "ms");
        }
    }

    /**
     * Runs the traffic match again on the same request and traffic type, so the outcome reaches
     * the collectors that startCommand used, then ends each one.
     */
    public void endCommand(String traceId, String metricKey, MetricEnum metricEnum,
                           CircuitBreakerContext circuitBreakerContext, int currentRTT,
                           SofaRequest request, TrafficType trafficType) {
        //request匹配trafficConditions
        List<MetricCollector> preMatchMetricCollector = getMatchMetricCollectors(
            circuitBreakerContext.getMetricCollectors(), request, trafficType);
        for (MetricCollector metricCollector : preMatchMetricCollector) {
            endMetricCollectorCommand(traceId, metricKey, currentRTT, metricEnum, metricCollector);
        }
    }

    private void handleHalfOpenPassedCommand(String traceId, String metricKey, MetricEnum metricEnum, MetricCollector metricCollector) {
        // On a successful probe, metrics are reset before the status goes from OPEN back to CLOSE,
        // so old failures no longer count toward a new trip.
        if (metricEnum == MetricEnum.SUCCESS) {
            metricCollector.reset();
            metricCollector.getCircuitBreakerStatus().compareAndSet(CircuitBreakerStatusEnum.OPEN, CircuitBreakerStatusEnum.CLOSE);
            LOGGER.warn("[circuit-breaker][" + traceId + "][" + metricCollector.getRuleId()
                + "][" + metricKey + "] circuit-breaker-status changed from open to close because this request is success, and reset metric");
        } else {
            // On a failed probe, the status stays OPEN and a status task is scheduled for another
            // sleep window. If submission fails, the status goes back to HALFOPEN so a later
            // request can probe.
            try {
                CIRCUIT_BREAKER_STATUS_EXECUTOR.schedule(new CircuitBreakerStatusTask(metricCollector.getRuleId(),
                    traceId, metricCollector.getCircuitBreakerStatus()), metricCollector.getRuleItem().getConfig().getSleepWindow());
                LOGGER.warn("[circuit-breaker][" + traceId + "][" + metricKey +
                    "] circuit-breaker-status-task submitted and will run after " +
                    metricCollector.getRuleItem().getConfig().getSleepWindow() +
                    "ms, to change status to half-open");
            } catch (Exception e) {
                metricCollector.getCircuitBreakerStatus().compareAndSet(CircuitBreakerStatusEnum.OPEN, CircuitBreakerStatusEnum.HALFOPEN);
                LOGGER.error("[circuit-breaker][" + traceId + "][" + metricKey +
                    "] circuit-breaker-status should change to open, but circuit-breaker-status-task submit error, so change to half-open fallback");
            }
        }
    }

    private boolean reportStart(MetricCollector metricCollector, String traceId, String metricKey) {
        // AVG_RT rules are judged from recorded RTT alone, so no timeout task is armed and the
        // start always succeeds.
        if (CircuitBreakerTypeEnum.AVG_RT.getValue().equalsIgnoreCase(metricCollector.getRuleItem().getRuleType())) {
            metricCollector.report(MetricEnum.START);
            return true;
        }
        //提交超时任务
        String ruleId = metricCollector.getRuleId();
        CircuitBreakerServerTimeoutTask timeoutTask = new CircuitBreakerServerTimeoutTask(metricKey, traceId, metricCollector);
        ScheduledFuture scheduledFuture;
        try {
            // Arms a timeout task to fire after rpcTimeout. If submission fails, the request is
            // not counted and false is returned.
            scheduledFuture = CIRCUIT_BREAKER_TIMEOUT_EXECUTOR.schedule(timeoutTask, metricCollector.getRuleItem().getConfig().getRpcTimeout());
        } catch (Exception e) {
            LOGGER.error("[" + traceId + "][" + ruleId + "] request server timeout task submit error by circuit-breaker, so ignore this request", e);
            return false;
        }
        //超时任务已设置则取消新提交的任务
        ScheduledFuture result = startedCommand.putIfAbsent(traceId + ruleId, scheduledFuture);
        if (result != null) {
            CIRCUIT_BREAKER_TIMEOUT_EXECUTOR.cancel(scheduledFuture, true);
            LOGGER.error("[" + traceId + "][" + ruleId + "] request already start by circuit-breaker, so ignore this request");
            return false;
        }
        // START is reported only after the timeout future is registered under its key.
        metricCollector.report(MetricEnum.START);
        return true;
    }

    private boolean isMapEmpty(Map map) {
        // Treats null like empty, so absent rule maps and empty difference views are handled the
        // same way.
        return map == null || map.isEmpty();
    }

    private void logMsg(boolean reject, String msg) {
        // Rejecting rules log at error level; the others only warn.
        if (reject) {
            LOGGER.error(msg);
        } else {
            LOGGER.warn(msg);
        }
    }
}
