/*
 * Keeps counters keyed by epoch second in a concurrent map; increment adds to one second, sum
 * totals a trailing range, and removeOldBuckets drops old keys.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.BadRequestException;

/**
 * 波动桶计数
 */
public class RollingBucket {
    //  过去时间
    private final int    window;

    //  <时间戳、相关计数器>
    private final ConcurrentHashMap<Long, AtomicLong> number;

    public RollingBucket(int window) {
        // A window of zero or less is rejected at construction.
        if (window <= 0) {
            throw new BadRequestException("RollingBucket metric window is illegal");
        }
        this.window = window;
        this.number = new ConcurrentHashMap<Long, AtomicLong>();
    }

    public int getWindow() {
        return window;
    }

    public ConcurrentHashMap<Long, AtomicLong> getNumber() {
        return number;
    }

    /**
     * 自增
     */
    public void increment(Long key, int delta) {
        // Non-positive keys and deltas are ignored, so a delta of 0 never creates a bucket.
        if (key <= 0 || delta <= 0) {
            return;
        }
        AtomicLong atomicLong = number.get(key);
        if (atomicLong != null) {
            atomicLong.addAndGet(delta);
            return;
        }
        //  2个线程同时来到，只有一个putIfAbsent一定会为null
        //  之后再进来的，就一定会从get里面获取到
        AtomicLong oldOne = number.putIfAbsent(key, new AtomicLong(delta));
        // Losing the putIfAbsent race means adding to the winner's counter, so no delta is lost.
        if (oldOne != null) {
            oldOne.addAndGet(delta);
        }
    }

    /**
     * 存储的时间就是秒
     */
    public long sum() {
        long sum = 0;
        long current = System.currentTimeMillis() / 1000;
        long win = current - window;
        // The inclusive range spans window + 1 seconds; window 10 at second 1000 sums keys 990
        // through 1000.
        for (long i = win; i <= current; i++) {
            AtomicLong atomicLong = number.get(i);
            if (atomicLong != null) {
                sum += atomicLong.get();
            }
        }
        return sum;
    }

    public void removeOldBuckets(long current) {
        Enumeration<Long> allKeys = number.keys();

        if (allKeys == null) {
            return;
        }

        while (allKeys.hasMoreElements()) {
            Long key = allKeys.nextElement();
            // A key is dropped once it is window or more seconds older than current; window 10 and
            // current 1000 remove 990 and earlier.
            if (current - key >= window) {
                //It is thread-safe. If 2 threads will try to remove the same element only one of them will do it
                //and return the previous value
                number.remove(key);
            }
        }
    }
}
