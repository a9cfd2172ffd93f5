/*
 * Keeps rolling per-second counts for one circuit-breaker rule item: requests, successes, errors,
 * timeouts and summed round-trip times, plus breaker status and a half-open marker in atomic
 * references. The constructor derives a rule id from the item and cancels any cleanup job already
 * registered under that id. It then builds five buckets sized by the rule's metric window and
 * schedules a MetricCleanJob for itself in a shared static registry. report and addAvgRTT write
 * into the current second; removeOld and reset prune buckets; resetMetric and resetAllMetrics
 * cancel scheduled jobs.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerOperation;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerStatusEnum;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.TrafficConditionTypeEnum;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRuleItem;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.task.MetricCleanJob;
import com.alipay.sofa.rpc.servcegovern.enums.ActionType;
import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.alipay.sofa.rpc.servcegovern.utils.SofaScheduledExecutorService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.digest.DigestUtils;

public class MetricCollector {

    /**
     * One executor, shared by all collectors, runs their cleanup jobs.
     */
    private static final SofaScheduledExecutorService SOFA_SCHEDULED_EXECUTOR_SERVICE = new SofaScheduledExecutorService(
                                                                                           2,
                                                                                           10000,
                                                                                           "SOFA-RPC-CIRCUIT-BREAKER-METRIC-CLEAR");

    /**
     * Maps rule id to its scheduled cleanup job; a new collector with the same id cancels and
     * replaces the entry.
     */
    private static final ConcurrentHashMap<String, ScheduledFuture> SUBMITTED_JOB      = new ConcurrentHashMap<String, ScheduledFuture>();

    //  总请求量
    private final RollingBucket                                     totalRequests;
    //  成功量
    private final RollingBucket                                     successes;
    //  异常量
    private final RollingBucket                                     errors;
    //  超时量
    private final RollingBucket                                     timeouts;
    //  调用耗时累计
    private final RollingBucket                                     avgRTT;
    //  熔断策略
    private final CircuitBreakerRuleItem                            ruleItem;
    //  满足策略拒绝对应请求
    private final boolean                                           isReject;
    /**
     * Hash prefix plus traffic letter from getRuleId; rule items with equal toString and traffic
     * type share it, and so share one job slot.
     */
    private final String                                            ruleId;

    //  熔断状态
    private final AtomicReference<CircuitBreakerStatusEnum>         circuitBreakerStatus;

    //  半开状态尝试的命令
    private final AtomicReference<String>                           halfOpenStatusPassedCommand;

    /**
     * Cancels and forgets the job for one id; an unknown id does nothing.
     */
    public static void resetMetric(String metricKey) {
        ScheduledFuture scheduledFuture = SUBMITTED_JOB.remove(metricKey);
        if (scheduledFuture != null) {
            SOFA_SCHEDULED_EXECUTOR_SERVICE.cancel(scheduledFuture, true);
        }
    }

    /**
     * Cancels every registered job, then empties the registry.
     */
    public static void resetAllMetrics() {
        for (Map.Entry<String, ScheduledFuture> entry : SUBMITTED_JOB.entrySet()) {
            SOFA_SCHEDULED_EXECUTOR_SERVICE.cancel(entry.getValue(), true);
        }
        SUBMITTED_JOB.clear();
    }

    public MetricCollector(CircuitBreakerRuleItem ruleItem) {
        this.ruleId = getRuleId(ruleItem);
        // The id must exist before this call so that a previous collector's job under the same id
        // is cancelled first.
        resetMetric(this.ruleId);
        this.ruleItem = ruleItem;
        // All five buckets share the rule's window; a window of zero or less makes RollingBucket
        // throw here, after the old job was already cancelled.
        this.totalRequests = new RollingBucket(ruleItem.getConfig().getTotalMetricWindow());
        this.successes = new RollingBucket(ruleItem.getConfig().getTotalMetricWindow());
        this.errors = new RollingBucket(ruleItem.getConfig().getTotalMetricWindow());
        this.timeouts = new RollingBucket(ruleItem.getConfig().getTotalMetricWindow());
        this.avgRTT = new RollingBucket(ruleItem.getConfig().getTotalMetricWindow());
        // Fixed at construction from the action type; a null action means no rejection.
        this.isReject = isReject(ruleItem.getAction());
        this.circuitBreakerStatus = new AtomicReference<CircuitBreakerStatusEnum>(
            CircuitBreakerStatusEnum.CLOSE);
        this.halfOpenStatusPassedCommand = new AtomicReference<String>();

        // The job receives this collector, with 500 passed for both timing arguments; its future
        // is registered under the rule id so later resets can cancel it.
        ScheduledFuture scheduledFuture = SOFA_SCHEDULED_EXECUTOR_SERVICE.scheduleAtFixedRate(
            new MetricCleanJob(ruleId, this),
            500L,
            500L);
        SUBMITTED_JOB.put(ruleId, scheduledFuture);
    }

    public String getRuleId() {
        return ruleId;
    }

    private boolean isReject(Action action) {
        if (action != null) {
            ActionType actionType = ActionType.valueOfCode(action.getType());
            if (actionType == ActionType.REJECT) {
                return true;
            }
        }
        return false;
    }

    public AtomicReference<CircuitBreakerStatusEnum> getCircuitBreakerStatus() {
        return circuitBreakerStatus;
    }

    public AtomicReference<String> getHalfOpenStatusPassedCommand() {
        return halfOpenStatusPassedCommand;
    }

    /**
     * 计算所指定熔断的ruleId，并作为唯一标识，和流控场景的不一样；
     * 流控做的是微观的全维度的精确控制；
     * 而熔断做的是整体的统计，更偏大观，只控制引用的是否是测试还是正式流量两种
     */
    private String getRuleId(CircuitBreakerRuleItem ruleItem) {
        // First six hex characters of the MD5 of the item's toString; a digest starting abc123
        // with online-only traffic gives abc123-o.
        String prefix = DigestUtils.md5Hex(ruleItem.toString()).substring(0, 6);
        return prefix + "-" + getTrafficType(ruleItem.getTrafficConditions());
    }

    private String getTrafficType(List<BaseCondition> trafficConditions) {
        // No traffic conditions means the rule covers all traffic, giving a.
        if (trafficConditions == null || trafficConditions.isEmpty()) {
            return TrafficConditionTypeEnum.A.getValue();
        }
        //  这里可能会有多个流量，需要针对每一个判断；至于这些流量是否能同时生效，这里不做判断，毕竟要没有一个流量区别概念，这里也不会拍断
        boolean haveOnline = false;
        boolean haveTest = false;
        for (BaseCondition trafficCondition : trafficConditions) {
            //  如果是交通管制，判断是否是生产流量或者测试流量，一旦判断上了，就是永久了
            if ("trafficType".equalsIgnoreCase(trafficCondition.getField())) {
                if (!haveOnline) {
                    haveOnline = isMatch(trafficCondition.getOperation(),
                        "online", trafficCondition.getValue());
                }
                if (!haveTest) {
                    haveTest = isMatch(trafficCondition.getOperation(), "test",
                        trafficCondition.getValue());
                }
            }
        }
        //  如果只有生产流量
        if (haveOnline && !haveTest) {
            return TrafficConditionTypeEnum.O.getValue();
        } else if (!haveOnline && haveTest) {
            //  如果只有测试流量
            return TrafficConditionTypeEnum.T.getValue();
        }

        // 如果交通管制流量为all
        return TrafficConditionTypeEnum.A.getValue();
    }

    private boolean isMatch(String operation, String trafficType, List<String> values) {
        // Empty values match nothing, whatever the operation.
        if (values == null || values.isEmpty()) {
            return false;
        }

        // Operation names compare ignoring case but values compare exactly, so "Online" does not
        // match online.
        if (CircuitBreakerOperation.EQUAL.equalsIgnoreCase(operation)
            || CircuitBreakerOperation.IN.equalsIgnoreCase(operation)) {
            return values.contains(trafficType);
        } else if (CircuitBreakerOperation.NOT_EQUAL.equalsIgnoreCase(operation)
                   || CircuitBreakerOperation.NOT_IN.equalsIgnoreCase(operation)) {
            return !values.contains(trafficType);
        }
        return false;
    }

    public RollingBucket getAvgRTT() {
        return avgRTT;
    }

    public RollingBucket getTotalRequests() {
        return totalRequests;
    }

    public RollingBucket getSuccesses() {
        return successes;
    }

    public RollingBucket getErrors() {
        return errors;
    }

    public RollingBucket getTimeouts() {
        return timeouts;
    }

    public void removeOld() {
        // Prunes every bucket at least one window older than the current second.
        long current = System.currentTimeMillis() / 1000;
        resetAll(current);
    }

    public CircuitBreakerRuleItem getRuleItem() {
        return ruleItem;
    }

    public boolean isReject() {
        return isReject;
    }

    /**
     * metric的汇报
     */
    public void report(MetricEnum metricEnum) {
        // Counts go into the bucket for the current epoch second; AVGRTT falls to the default
        // branch and is not counted.
        long key = System.currentTimeMillis() / 1000;
        switch (metricEnum) {
            case START:
                totalRequests.increment(key, 1);
                break;
            case SUCCESS:
                successes.increment(key, 1);
                break;
            case ERROR:
                errors.increment(key, 1);
                break;
            case TIMEOUT:
                timeouts.increment(key, 1);
                break;
            default:
        }
    }

    public void addAvgRTT(int time) {
        long key = System.currentTimeMillis() / 1000;
        // The bucket holds a sum of times per second rather than an average, and a time of 0 is
        // dropped by increment.
        avgRTT.increment(key, time);
    }

    public void reset() {
        // Shifting current forward by one window clears every bucket up to now; window 10 at
        // second 1000 gives 1010, so key 1000 goes because 1010 - 1000 >= 10.
        long current = System.currentTimeMillis() / 1000 + ruleItem.getConfig().getTotalMetricWindow();
        resetAll(current);
    }


    private void resetAll(long current) {
        timeouts.removeOldBuckets(current);
        errors.removeOldBuckets(current);
        successes.removeOldBuckets(current);
        totalRequests.removeOldBuckets(current);
        avgRTT.removeOldBuckets(current);
    }
}
