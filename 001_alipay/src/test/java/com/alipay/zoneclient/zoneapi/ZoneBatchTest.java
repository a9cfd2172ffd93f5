/*
 * Checks that both proxy kinds split an annotated batch call into one call per zone and merge the
 * results. SplitByUid sends each uid to a zone by uid % 100 and groups the uids in a TreeMap, so
 * zones are handled in name order. Its merge joins the zone results with spaces and writes
 * "failed" for a zone whose call threw. The implementation reports the zone from
 * ZoneBatchThreadLocal, which the test expects to be set during each split call and null
 * afterwards and for methods without the annotation.
 */
package com.alipay.zoneclient.zoneapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Test;

import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;

/**
 * Job 11: a batch call is split per zone, the target runs once per zone, the results are merged.
 */
public class ZoneBatchTest {

    public interface Accounts {
        /**
         * The handler is named by its binary class name, with $ before the nested class name.
         */
        @ZoneRoute(zoneBatchHandler = "com.alipay.zoneclient.zoneapi.ZoneBatchTest$SplitByUid")
        String load(String uids);

        String name();
    }

    /** uids 0~49 live in RZ00A, the others in RZ01A; results are joined in zone order. */
    public static class SplitByUid implements ZoneBatchHandler {
        public Map<String, Object[]> generateZoneArgs(Method method, Object[] args) {
            Map<String, List<String>> split = new TreeMap<String, List<String>>();
            for (String uid : ((String) args[0]).split(",")) {
                // Below 50 goes to RZ00A and the rest to RZ01A; "12,61,30" becomes RZ00A with
                // 12,30 and RZ01A with 61.
                String zone = Integer.parseInt(uid) % 100 < 50 ? "RZ00A" : "RZ01A";
                if (!split.containsKey(zone)) {
                    split.put(zone, new ArrayList<String>());
                }
                split.get(zone).add(uid);
            }
            Map<String, Object[]> zoneArgs = new TreeMap<String, Object[]>();
            for (Map.Entry<String, List<String>> zone : split.entrySet()) {
                zoneArgs.put(zone.getKey(), new Object[] { String.join(",", zone.getValue()) });
            }
            return zoneArgs;
        }

        public void merge(Method method, ZoneBatchResult result, Object newRet) {
            // A Throwable passed as newRet marks that zone as failed, and the results from the
            // other zones are kept.
            String ret = newRet instanceof Throwable ? "failed" : (String) newRet;
            // The first result starts the value and each later one is appended after a space.
            result.setResultValue(result.getResultValue() == null ? ret : result.getResultValue() + " " + ret);
        }
    }

    /** Answers with the zone it runs in and the uids it was given; RZ01A fails for uid 99. */
    public static class AccountsImpl implements Accounts {
        public String load(String uids) {
            // In "1,99" uid 99 goes to RZ01A, so that zone throws while RZ00A returns "RZ00A:1".
            if (uids.contains("99")) {
                throw new IllegalStateException("down");
            }
            return ZoneBatchThreadLocal.getZone() + ":" + uids;
        }

        public String name() {
            return "accounts in " + ZoneBatchThreadLocal.getZone();
        }
    }

    private static void assertSplitByZone(Accounts proxy) {
        assertEquals("RZ00A:12,30 RZ01A:61", proxy.load("12,61,30"));
        assertEquals("RZ00A:1 failed", proxy.load("1,99"));
        assertNull(ZoneBatchThreadLocal.getZone());
        // name() has no annotation, so it runs once with no zone set.
        assertEquals("accounts in null", proxy.name());
    }

    @Test
    public void springAopProxySplitsByZone() {
        Properties properties = new Properties();
        // One proxy is built with a unique id property and one without it, and both must split the
        // same way.
        properties.put(ZoneBatchHelper.UNIQUEID, "u1");
        assertSplitByZone(ZoneBatchAspect.creatProxy((Accounts) new AccountsImpl(), properties));
        assertSplitByZone(ZoneBatchAspect.creatProxy((Accounts) new AccountsImpl()));
    }

    @Test
    public void cglibProxySplitsByZone() {
        assertSplitByZone((Accounts) ZoneBatchInterceptor.createProxy(new AccountsImpl(), new Properties()));
    }
}
