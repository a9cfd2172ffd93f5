/*
 * Drives the governance filters "circuitbreaker", "downgrade" and "faultInject" and the router
 * "serviceGovRouter". Each is obtained through ExtensionLoader by alias and fed rules and on/off
 * switches through the DRMClient singleton. call() wraps the chosen filters around an invoker that
 * counts calls in invoked, sleeps, and answers "ok" or an error, so a test can tell a rejected
 * call from one that reached the service. request() replaces the current trace span on every call,
 * and pushed rules persist in the process, so tearDown empties them and turns every switch back
 * on.
 */
package com.alipay.sofa.rpc.servcegovern;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.config.ApplicationConfig;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.drm.AppGovernanceDrmResource;
import com.alipay.sofa.rpc.servcegovern.drm.GovernanceDrmConfig;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.utils.DataIdUtils;
import com.alipay.sofa.rpc.servcegovern.utils.OperationUtils;
import com.alipay.sofa.rpc.servcegovern.utils.RequestValueUtils;
import com.alipay.sofa.rpc.servcegovern.utils.SofaScheduledExecutorService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The governance filters "circuitbreaker", "downgrade", "faultInject" and the "serviceGovRouter"
 * router, loaded by their registrations and fed through the DRM resources as the config server
 * pushes them.
 */
public class ServiceGovernanceTest {

    private static final String         APP       = "govApp";
    private static final String         SERVICE   = "com.foo.Svc:1.0";
    /**
     * The DRM resource id holding this app's governance rules. The attribute name pushed to it
     * selects which rule set changes.
     */
    private static final String         RESOURCE  = "com.alipay.sofa.middleware.servicegov.apps." + APP;
    /**
     * Shared by every invoker and by needToLoad. Its app name is the one RESOURCE ends with.
     */
    private static final ConsumerConfig<Object> CONFIG = new ConsumerConfig<Object>()
                                                      .setApplication(new ApplicationConfig().setAppName(APP));
    /**
     * Gives each request a distinct trace id across all tests in the process.
     */
    private static final AtomicInteger  TRACE_IDS = new AtomicInteger();

    /**
     * Counts the calls that got past every filter to the service. JUnit makes a new test object
     * per test method, so the count starts at 0 in each test.
     */
    private final AtomicInteger         invoked   = new AtomicInteger();

    @Before
    public void setUp() {
        // Marks the thread as consumer side; the fault injection test shows the rules skip the
        // provider side.
        RpcInternalContext.getContext().setProviderSide(false);
    }

    @After
    public void tearDown() {
        // An empty string clears each rule set, and every switch goes back to "true", so rules and
        // switches from one test do not reach the next.
        push("circuitBreakerRules", "");
        push("downgradeRule", "");
        push("faultInjectRules", "");
        for (String name : new String[] { "circuitBreakerSwitch", "downgradeSwitch", "faultInjectSwitch", "routerSwitch" }) {
            pushSwitch(name, "true");
        }
        SofaTraceContextHolder.getSofaTraceContext().clear();
        RpcInternalContext.removeContext();
    }

    private static void push(String attribute, String json) {
        // Rules are written with single quotes, and every ' becomes " before the push. A rule
        // value therefore cannot hold a single quote.
        DRMClient.getInstance().push(RESOURCE, attribute, json.replace('\'', '"'));
    }

    /** The config server's push of one of the switches of {@link GovernanceDrmConfig}. */
    private static void pushSwitch(String name, String value) {
        // Switches go to a separate config resource, and their value is passed on without quote
        // replacement.
        DRMClient.getInstance().push("com.alipay.sofa.middleware.servicegov.config", name, value);
    }

    private static Filter filter(String alias) {
        Filter filter = ExtensionLoader.getExtension(Filter.class, alias);
        // Fails the test if the filter would not load for CONFIG, before any rule is used.
        assertTrue(filter.needToLoad(new FilterInvoker(null, null, CONFIG)));
        return filter;
    }

    /** A request of the service's method, with a new current span (trace id and "method" tag). */
    private static SofaRequest request(String service, String method) {
        // Clearing first leaves the new span as the only and current one, so the trace id and
        // "method" tag of an earlier call are not read.
        SofaTraceContextHolder.getSofaTraceContext().clear();
        SofaTracerSpan span = new SofaTracerSpan(new SofaTracerSpanContext("trace" + TRACE_IDS.incrementAndGet(), "0"), 0);
        span.setTag("method", method);
        SofaTraceContextHolder.getSofaTraceContext().push(span);
        SofaRequest request = new SofaRequest();
        request.setTargetServiceUniqueName(service);
        request.setMethodName(method);
        return request;
    }

    /** Calls through the filters to a service that sleeps, then answers "ok" or an error. */
    private SofaResponse call(SofaRequest request, final long sleep, final boolean error, Filter... filters) {
        // The innermost invoker plays the service. It counts the call before sleeping, so even a
        // slow or failing answer counts as reached.
        FilterInvoker invoker = new FilterInvoker(null, null, CONFIG) {
            @Override
            public SofaResponse invoke(SofaRequest request) {
                invoked.incrementAndGet();
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared; the call still answers.
                    Thread.currentThread().interrupt();
                }
                SofaResponse response = new SofaResponse();
                if (error) {
                    response.setErrorMsg("boom");
                } else {
                    response.setAppResponse("ok");
                }
                return response;
            }
        };
        // Wrapping from the last filter back to the first makes filters[0] the outermost. For
        // filters (a, b), the call runs through a, then b, then the service.
        for (int i = filters.length - 1; i >= 0; i--) {
            invoker = new FilterInvoker(filters[i], invoker, CONFIG);
        }
        return invoker.invoke(request);
    }

    private SofaResponse call(String method, Filter... filters) {
        // This shortcut uses SERVICE, no delay and a good answer.
        return call(request(SERVICE, method), 0, false, filters);
    }

    /**
     * A rejection must surface as a SofaRpcException with error type 502 and exactly the given
     * message. A call that returns normally fails the test.
     */
    private static void assertRejected(String message, Runnable call) {
        try {
            call.run();
            fail("not rejected");
        } catch (SofaRpcException e) {
            assertEquals(502, e.getErrorType());
            assertEquals(message, e.getMessage());
        }
    }

    // ---------------------------------------------------------------- circuit breaker

    private static String breakerRules(String ruleType, String configs) {
        // The resource is SERVICE, group DEFAULT, method get, then ":o:r". The action rejects with
        // exceptionMsg "open", which the rejection message ends with.
        return "{'circuitBreakerRules':[{'resource':'" + SERVICE + "@DEFAULT.get:o:r','circuitBreakerRuleItems':[{'ruleType':'"
               + ruleType + "','action':{'type':'REJECT','extension':[{'key':'exceptionMsg','value':'open'}]},'configs':"
               + configs + "}]}]}";
    }

    /** Calls "get" until a call reaches the service (the half-open probe), at most about 4 s. */
    private void probe(final Filter breaker, long sleep, boolean error) {
        // Each rejected try must be a 502 and is followed by a 20 ms pause, for at most 200 tries:
        // about 4 s plus call time. The loop stops once invoked moves, and exactly one call must
        // have got through.
        int before = invoked.get();
        for (int i = 0; i < 200 && invoked.get() == before; i++) {
            try {
                call(request(SERVICE, "get"), sleep, error, breaker);
            } catch (SofaRpcException e) {
                assertEquals(502, e.getErrorType());
                sleep(20);
            }
        }
        assertEquals("no probe went through", before + 1, invoked.get());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception, so helpers and Runnables need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private Runnable rejectedGet(final Filter breaker) {
        return new Runnable() {
            @Override
            public void run() {
                call("get", breaker);
            }
        };
    }

    @Test
    public void errorRatioOpensTheBreakerAndTheProbeClosesOrReopensIt() {
        final Filter breaker = filter("circuitbreaker");
        // errorRatio with a volume threshold of 2 and 50 percent. Three failing calls are 100
        // percent errors, so the fourth get is rejected without reaching the service, and invoked
        // stays at 3.
        push("circuitBreakerRules", breakerRules("errorRatio",
            "{'totalMetricWindow':10,'requestVolumeThreshold':2,'errorPercentThreshold':50,'sleepWindow':300,'rpcTimeout':1000}"));
        for (int i = 0; i < 3; i++) {
            assertTrue(call(request(SERVICE, "get"), 0, true, breaker).isError());
        }
        assertRejected("reject by circuit-breaker rules. open", rejectedGet(breaker));
        assertEquals(3, invoked.get());
        // The rule names method get only, so put still reaches the service while get is blocked.
        assertEquals("ok", call("put", breaker).getAppResponse());

        // a failing probe keeps the breaker open for another sleep window
        probe(breaker, 0, true);
        assertRejected("reject by circuit-breaker rules. open", rejectedGet(breaker));
        // a good probe closes it and clears the counts
        probe(breaker, 0, false);
        // Four good calls in a row must all reach the service once the probe has closed the
        // breaker.
        for (int i = 0; i < 4; i++) {
            assertEquals("ok", call("get", breaker).getAppResponse());
        }
    }

    @Test
    public void slowCallsCountAsTimeoutsAndATimedOutProbeReopensTheBreakerForTheNextProbe() {
        final Filter breaker = filter("circuitbreaker");
        // rpcTimeout is 20 ms and each call sleeps 150 ms. The answers are "ok", yet they must
        // count as errors, so three of them open the breaker.
        push("circuitBreakerRules", breakerRules("errorRatio",
            "{'totalMetricWindow':10,'requestVolumeThreshold':2,'errorPercentThreshold':50,'sleepWindow':500,'rpcTimeout':20}"));
        for (int i = 0; i < 3; i++) {
            assertEquals("ok", call(request(SERVICE, "get"), 150, false, breaker).getAppResponse());
        }
        assertRejected("reject by circuit-breaker rules. open", rejectedGet(breaker));

        // A probe that again takes 150 ms counts as a timeout and reopens the breaker. The next
        // probe, with no delay, closes it. The 500 ms sleep window sets how long each probe has to
        // wait.
        probe(breaker, 150, false);
        assertRejected("reject by circuit-breaker rules. open", rejectedGet(breaker));
        probe(breaker, 0, false);
        assertEquals("ok", call("get", breaker).getAppResponse());
    }

    @Test
    public void averageRtAboveTheThresholdOpensTheBreaker() {
        final Filter breaker = filter("circuitbreaker");
        // avgRT opens once the average response time is above 20 ms. Two 40 ms calls average 40 ms
        // with a volume threshold of 1. The 5000 ms sleep window keeps the breaker open through
        // the assertion.
        push("circuitBreakerRules", breakerRules("avgRT",
            "{'totalMetricWindow':10,'requestVolumeThreshold':1,'averageRtThreshold':20,'sleepWindow':5000}"));
        call(request(SERVICE, "get"), 40, false, breaker);
        call(request(SERVICE, "get"), 40, false, breaker);
        assertRejected("reject by circuit-breaker rules. open", rejectedGet(breaker));
    }

    @Test
    public void invalidRulesAndRuleItemsAreDropped() {
        filter("circuitbreaker");
        // The item template differs between uses only in rpcTimeout, filled in by %d.
        String item = "{'ruleType':'errorRatio','configs':{'totalMetricWindow':10,'sleepWindow':100,'rpcTimeout':%d}}";
        // There are four rules: one with suffix ":x:r", one in group OTHER, one for put with a
        // "qps" item and no configs, and one for get with items of rpcTimeout 0 and 10. Only the
        // get rule of group DEFAULT with ":o:r" may survive, holding only the rpcTimeout 10 item.
        push("circuitBreakerRules", "{'circuitBreakerRules':["
                                    + "{'resource':'" + SERVICE + "@DEFAULT.get:x:r','circuitBreakerRuleItems':[" + String.format(item, 10) + "]},"
                                    + "{'resource':'" + SERVICE + "@OTHER.get:o:r','circuitBreakerRuleItems':[" + String.format(item, 10) + "]},"
                                    + "{'resource':'" + SERVICE + "@DEFAULT.put:o:r','circuitBreakerRuleItems':[{'ruleType':'qps'}]},"
                                    + "{'resource':'" + SERVICE + "@DEFAULT.get:o:r','circuitBreakerRuleItems':["
                                    + String.format(item, 0) + "," + String.format(item, 10) + "]}]}");
        // The parsed rules are read straight from the per-app DRM resource, keyed by resource
        // string.
        Map<String, CircuitBreakerRule> rules = AppGovernanceDrmResource.getInstance(APP).getCircuitBreakerRuleMap();
        assertEquals(Collections.singleton(SERVICE + "@DEFAULT.get:o:r"), rules.keySet());
        List<?> items = rules.get(SERVICE + "@DEFAULT.get:o:r").getCircuitBreakerRuleItems();
        assertEquals(1, items.size());
        assertTrue(items.toString(), items.toString().contains("rpcTimeout=10"));
    }

    /**
     * A task that does nothing, used only to occupy slots.
     */
    private static final Runnable IDLE = new Runnable() {
        @Override
        public void run() {
        }
    };

    /** Each pending one-shot task counts against the cap until it runs or is cancelled before running. */
    @Test
    public void schedulerCapHoldsAfterManySelfCancellingTimeouts() throws Exception {
        // The second constructor argument, 2, is the cap on pending tasks that assertFull checks.
        final SofaScheduledExecutorService executor = new SofaScheduledExecutorService(1, 2, "cap-test");
        // like the breaker's timeout task, each task cancels its own future while it runs
        for (int i = 0; i < 20; i++) {
            // The future is known only after schedule returns. It is handed to the task through
            // this reference, and the task spins until it is set.
            final AtomicReference<ScheduledFuture<?>> self = new AtomicReference<ScheduledFuture<?>>();
            final CountDownLatch ran = new CountDownLatch(1);
            self.set(executor.schedule(new Runnable() {
                @Override
                public void run() {
                    while (self.get() == null) {
                        Thread.yield();
                    }
                    // If cancelling an already running task freed its slot a second time, twenty
                    // rounds would let more than two pending tasks in below.
                    executor.cancel(self.get(), true);
                    ran.countDown();
                }
            }, 0));
            // Each round waits up to 2 s for its task to run before the next is scheduled.
            assertTrue(ran.await(2, TimeUnit.SECONDS));
        }
        // A short pause lets the last task finish before the cap is measured.
        sleep(50);
        // Two one-shot tasks 60 s away fill both slots, so a third must be rejected.
        ScheduledFuture<?> pending = executor.schedule(IDLE, 60000);
        executor.schedule(IDLE, 60000);
        assertFull(executor, IDLE);
        // cancelling a pending task frees its slot once, however often it is cancelled
        executor.cancel(pending, true);
        executor.cancel(pending, true);
        // Cancelling the same pending task twice frees exactly one slot. One new task fits, and
        // the next is rejected.
        executor.schedule(IDLE, 60000);
        assertFull(executor, IDLE);
    }

    @Test
    public void cancellingAFixedRateTaskLeavesTheCapAlone() {
        SofaScheduledExecutorService executor = new SofaScheduledExecutorService(1, 2, "cap-test");
        // A fixed-rate task is cancelled before two one-shot tasks are scheduled. The cap still
        // stops a third, so that cancellation gave no extra slot.
        executor.cancel(executor.scheduleAtFixedRate(IDLE, 60000, 60000), true);
        executor.schedule(IDLE, 60000);
        executor.schedule(IDLE, 60000);
        assertFull(executor, IDLE);
    }

    @Test
    public void cancellingAPendingFutureFreesItsSlot() {
        // The other SofaScheduledExecutorService class, here with a cap of 1. Cancelling through
        // the future itself must free the slot, or the second schedule would throw
        // RejectedExecutionException and fail the test.
        com.alipay.sofa.rpc.utils.SofaScheduledExecutorService executor =
                new com.alipay.sofa.rpc.utils.SofaScheduledExecutorService(1, 1, "cap-test");
        executor.schedule(IDLE, 60000).cancel(false);
        executor.schedule(IDLE, 60000);
    }

    private static void assertFull(SofaScheduledExecutorService executor, Runnable task) {
        try {
            // Any task beyond the cap must be refused with RejectedExecutionException.
            executor.schedule(task, 60000);
            fail("cap not held");
        } catch (RejectedExecutionException expected) {
            // the cap of 2 holds
        }
    }

    // ---------------------------------------------------------------- downgrade and fault inject

    @Test
    public void downgradeRejectsByTheFirstMatchingRuleAndLogsTheEvent() {
        // Three rules in order. get with tenant t1 or t2 rejects with "busy" and logs at WARN. put
        // does nothing. Any method matching p.* rejects with no message.
        final Filter downgrade = filter("downgrade");
        push("downgradeRule", "{'enabled':true,'downgradeRules':["
                              + "{'enabled':true,'conditions':[{'type':'SYSTEM','field':'destination.method.name','operation':'EQUAL','value':['get']},"
                              + "{'type':'CUSTOM','field':'tenant','operation':'IN','value':['t1','t2']}],"
                              + "'actions':[{'type':'REJECT','extension':[{'key':'exceptionMsg','value':'busy'}]}],'logConfig':{'enabled':true,'level':'WARN'}},"
                              + "{'enabled':true,'conditions':[{'type':'SYSTEM','field':'destination.method.name','operation':'EQUAL','value':['put']}],"
                              + "'actions':[{'type':'NONE'}]},"
                              + "{'enabled':true,'conditions':[{'type':'SYSTEM','field':'destination.method.name','operation':'REGEX','value':['p.*']}],"
                              + "'actions':[{'type':'REJECT'}]}]}");
        // get without a tenant misses the first rule and matches no other. put matches the NONE
        // rule first, so it passes although p.* also matches: the first matching rule decides.
        assertEquals("ok", call("get", downgrade).getAppResponse());
        assertEquals("ok", call("put", downgrade).getAppResponse());
        // pop matches only the p.* rule. With no exceptionMsg, the message ends after the fixed
        // prefix.
        assertRejected("Downgrade by downgrade rules. ", new Runnable() {
            @Override
            public void run() {
                call("pop", downgrade);
            }
        });

        // System.err is captured so the WARN line can be read, and it is restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertRejected("Downgrade by downgrade rules. busy", new Runnable() {
                @Override
                public void run() {
                    SofaRequest request = request(SERVICE, "get");
                    // The CUSTOM field tenant is read from the request props.
                    request.addRequestProp("tenant", "t2");
                    call(request, 0, false, downgrade);
                }
            });
        } finally {
            System.setErr(err);
        }
        // The log line lists the matched fields with their values, then the action.
        assertTrue(log.toString(), log.toString().contains("WARN")
                                   && log.toString().contains("servicegov-downgrade;destination.method.name=get;tenant=t2;action=REJECT;"));
    }

    @Test
    public void faultInjectAbortsWithItsPercentageAndDelaysByItsFixedDelay() {
        final Filter faultInject = filter("faultInject");
        // An ABORT item whose percentage is filled in by %d, rejecting with "chaos".
        String abort = "{'ruleType':'ABORT','configs':{'faultPercent':%d},'action':{'type':'REJECT','extension':[{'key':'exceptionMsg','value':'chaos'}]}}";
        // Three rules. get of SERVICE always aborts. Any method of SERVICE gets an 80 ms DELAY.
        // Any service at all aborts half the time.
        push("faultInjectRules", "{'faultInjectRules':["
                                 + "{'resource':'" + SERVICE + "@DEFAULT.get:o:r','faultInjectRuleItems':[" + String.format(abort, 100) + "]},"
                                 + "{'resource':'" + SERVICE + "@DEFAULT.*:o:r','faultInjectRuleItems':["
                                 + "{'ruleType':'DELAY','configs':{'faultPercent':100,'fixedDelay':80},'action':{'type':'REJECT'}}]},"
                                 + "{'resource':'*.*:o:r','faultInjectRuleItems':[" + String.format(abort, 50) + "]}]}");
        // get is rejected by its own 100 percent rule, with message "chaos".
        assertRejected("Access reject by fault inject rules. chaos", new Runnable() {
            @Override
            public void run() {
                call("get", faultInject);
            }
        });
        long start = System.currentTimeMillis();
        // put matches the DELAY rule, so it is held at least 80 ms and then reaches the service,
        // even though that item's action is REJECT.
        assertEquals("ok", call("put", faultInject).getAppResponse());
        assertTrue(System.currentTimeMillis() - start >= 80);

        // Another service matches only the 50 percent wildcard rule. Of 200 calls, the test
        // accepts any count strictly between 50 and 150 rejections, a band wide enough that chance
        // rarely breaks it.
        int rejected = 0;
        for (int i = 0; i < 200; i++) {
            try {
                call(request("com.bar.Other:1.0", "get"), 0, false, faultInject);
            } catch (SofaRpcException e) {
                rejected++;
            }
        }
        assertTrue("rejected " + rejected, rejected > 50 && rejected < 150);

        // the rules are for outbound calls: the provider side is not touched
        RpcInternalContext.getContext().setProviderSide(true);
        // On the provider side the 100 percent rule for get lets the call through.
        assertEquals("ok", call("get", faultInject).getAppResponse());
    }

    @Test
    public void faultInjectItemWithoutActionLetsTheCallThrough() {
        // With no action the item rejects nothing, even at 100 percent.
        final Filter faultInject = filter("faultInject");
        push("faultInjectRules", "{'faultInjectRules':[{'resource':'" + SERVICE + "@DEFAULT.get:o:r','faultInjectRuleItems':["
                                 + "{'ruleType':'ABORT','configs':{'faultPercent':100}}]}]}");
        assertEquals("ok", call("get", faultInject).getAppResponse());
    }

    @Test
    public void switchedOffFiltersAndRouterPassCallsThrough() {
        final Filter faultInject = filter("faultInject");
        final Filter downgrade = filter("downgrade");
        final Filter breaker = filter("circuitbreaker");
        // Each of the four gets a rule that would block or narrow get, and then each is switched
        // off.
        Router router = router();
        push("faultInjectRules", "{'faultInjectRules':[{'resource':'" + SERVICE + "@DEFAULT.get:o:r','faultInjectRuleItems':["
                                 + "{'ruleType':'ABORT','configs':{'faultPercent':100},'action':{'type':'REJECT'}}]}]}");
        // A downgrade rule with no conditions matches every call.
        push("downgradeRule", "{'enabled':true,'downgradeRules':[{'enabled':true,'actions':[{'type':'REJECT'}]}]}");
        // Thresholds of 0 let a single failing call open the breaker once it is switched on.
        push("circuitBreakerRules", breakerRules("errorRatio",
            "{'totalMetricWindow':10,'requestVolumeThreshold':0,'errorPercentThreshold':0,'sleepWindow':5000,'rpcTimeout':1000}"));
        // The router rule resource names interface, version and group joined by '@'. This rule
        // sends get to zone A.
        pushRouterRule("sofa.egress.services.com.foo.Svc@1.0@DEFAULT", rule("get", 0, 0, dest(1, "A")));

        pushSwitch("faultInjectSwitch", "false");
        pushSwitch("downgradeSwitch", "false");
        pushSwitch("circuitBreakerSwitch", "false");
        pushSwitch("routerSwitch", "false");
        for (int i = 0; i < 3; i++) {
            // With all switches off, the failing answers come back as errors instead of
            // rejections.
            assertTrue(call(request(SERVICE, "get"), 0, true, faultInject, downgrade, breaker).isError());
        }
        // The switched-off router returns its input list unchanged.
        assertEquals(PROVIDERS, router.route(request(SERVICE, "get"), PROVIDERS));

        pushSwitch("circuitBreakerSwitch", "true");
        // With the breaker back on, one failing call is enough to open it.
        call(request(SERVICE, "get"), 0, true, breaker);
        assertRejected("reject by circuit-breaker rules. open", rejectedGet(breaker));
        pushSwitch("downgradeSwitch", "true");
        assertRejected("Downgrade by downgrade rules. ", rejectedGet(downgrade));
        pushSwitch("faultInjectSwitch", "true");
        assertRejected("Access reject by fault inject rules. ", rejectedGet(faultInject));
        pushSwitch("routerSwitch", "true");
        // Switched back on, the router narrows get to zone A's two providers.
        assertEquals(zone("A"), router.route(request(SERVICE, "get"), PROVIDERS));
    }

    // ---------------------------------------------------------------- router

    private static final List<ProviderInfo> PROVIDERS = Arrays.asList(
        ProviderHelper.toProviderInfo("bolt://10.0.0.1:12200?appName=prov&zone=A"),
        ProviderHelper.toProviderInfo("bolt://10.0.0.2:12200?appName=prov&zone=A"),
        ProviderHelper.toProviderInfo("bolt://10.0.0.3:12200?appName=prov&zone=B"));

    /**
     * Keeps the order of PROVIDERS, so the result can be compared with a router's list by equals.
     */
    private static List<ProviderInfo> zone(String zone) {
        List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
        for (ProviderInfo provider : PROVIDERS) {
            if (zone.equals(provider.getAttr("zone"))) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private static Router router() {
        Router router = ExtensionLoader.getExtension(Router.class, "serviceGovRouter");
        // Fails the test if the router would not load for a consumer of CONFIG.
        assertTrue(router.needToLoad(new ConsumerBootstrap<Object>(CONFIG, null)));
        return router;
    }

    /**
     * A destination with a weight and a single condition: zone EQUAL the given zone.
     */
    private static String dest(int weight, String zone) {
        return "{'weight':" + weight + ",'destination':[{'field':'zone','operation':'EQUAL','value':['" + zone + "']}]}";
    }

    /**
     * One router rule: a match on method name, then faultProtection, fallback and the weighted
     * destinations.
     */
    private static String rule(String method, int faultProtection, int fallback, String... destinations) {
        return "{'conditions':[{'type':'SYSTEM','field':'destination.method.name','operation':'EQUAL','value':['" + method
               + "']}],'faultProtection':" + faultProtection + ",'fallback':" + fallback + ",'destinations':["
               + String.join(",", destinations) + "]}";
    }

    private static void pushRouterRule(String resourceId, String... rules) {
        // The rules are wrapped in a routerRules array, with quotes swapped as in push.
        DRMClient.getInstance().push(resourceId, "routerRule",
            ("{'routerRules':[" + String.join(",", rules) + "]}").replace('\'', '"'));
    }

    @Test
    public void routerAppliesServiceRulesThenTheProviderAppsRules() {
        Router router = router();
        // Service rules. get draws between A at weight 0 and B at weight 1. put has fault
        // protection with C first. del has only C, with neither fault protection nor fallback. pop
        // has C with fallback 1. No provider is in zone C.
        pushRouterRule("sofa.egress.services.com.foo.Svc@1.0@DEFAULT",
            rule("get", 0, 0, dest(0, "A"), dest(1, "B")),
            rule("put", 1, 0, dest(1, "C"), dest(0, "B")),
            rule("del", 0, 0, dest(1, "C")),
            rule("pop", 0, 1, dest(1, "C")));
        // The provider app's resource is named after the appName "prov" of PROVIDERS. Its rule
        // sends pop to zone A.
        pushRouterRule("sofa.egress.apps.prov", rule("pop", 0, 0, dest(1, "A")));
        // Ten draws make it unlikely that a draw of the zero-weight A goes unnoticed.
        for (int i = 0; i < 10; i++) {
            // a weight of 0 is never drawn
            assertEquals(zone("B"), router.route(request(SERVICE, "get"), PROVIDERS));
        }
        // fault protection: the empty destination is dropped and the next one drawn
        assertEquals(zone("B"), router.route(request(SERVICE, "put"), PROVIDERS));
        // no fault protection, fallback 0: all providers
        assertEquals(PROVIDERS, router.route(request(SERVICE, "del"), PROVIDERS));
        // fallback 1: the next matching rule, here the provider app's
        assertEquals(zone("A"), router.route(request(SERVICE, "pop"), PROVIDERS));
        // no matching rule
        assertEquals(PROVIDERS, router.route(request(SERVICE, "other"), PROVIDERS));
    }

    // ---------------------------------------------------------------- matching utilities

    @Test
    public void matchingUtilities() {
        List<String> ab = Arrays.asList("a", "b");
        // Operation names match regardless of case, so "in" works like "IN".
        assertTrue(OperationUtils.match("b", "in", ab));
        assertFalse(OperationUtils.match("c", "IN", ab));
        assertTrue(OperationUtils.match("c", "NOT_IN", ab));
        assertTrue(OperationUtils.match("b", "NOT_EQUAL", ab));
        // REGEX must match the whole value: "xabc" fails "a.c".
        assertTrue(OperationUtils.match("abc", "REGEX", Collections.singletonList("a.c")));
        assertFalse(OperationUtils.match("xabc", "REGEX", Collections.singletonList("a.c")));
        // A blank value fails even NOT_IN, and an unknown operation such as LIKE fails.
        assertFalse(OperationUtils.match(" ", "NOT_IN", ab));
        assertFalse(OperationUtils.match("a", "LIKE", ab));

        // "app:g1" becomes app, version 1.0, group g1, then "@DEFAULT" when the request carries no
        // protocol prop.
        SofaRequest request = request("app:g1", "get");
        assertEquals("app:1.0:g1@DEFAULT", DataIdUtils.buildDataId(request));
        // With protocol prop REST the suffix becomes "@rest". A name with no colon gets version
        // 1.0 and no group.
        request.addRequestProp("protocol", "REST");
        request.setTargetServiceUniqueName("app");
        assertEquals("app:1.0@rest", DataIdUtils.buildDataId(request));
        // Without a target service name, the span's "service" tag is used instead.
        request.setTargetServiceUniqueName(null);
        SofaTracerSpan span = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        span.setTag("service", "com.foo.Svc:1.0:g2");
        assertEquals("com.foo.Svc:1.0:g2@rest", DataIdUtils.buildDataId(request));

        // sourceApp outbound and targetApp inbound both read local.app. source.application.id
        // inbound reads remote.app, and uid comes from the span's baggage.
        span.setTag("local.app", "me");
        span.setTag("remote.app", "you");
        span.setBaggageItem("uid", "62");
        assertEquals("me", RequestValueUtils.getSystemRequestValue("sourceApp", request, TrafficType.OUTBOUND));
        assertEquals("you", RequestValueUtils.getSystemRequestValue("source.application.id", request, TrafficType.INBOUND));
        assertEquals("me", RequestValueUtils.getSystemRequestValue("targetApp", request, TrafficType.INBOUND));
        assertEquals("62", RequestValueUtils.getRequestValueFromTracer("uid"));
        // With no current span, these values come back null.
        SofaTraceContextHolder.getSofaTraceContext().clear();
        assertNull(RequestValueUtils.getSystemRequestValue("sourceApp", request, TrafficType.OUTBOUND));
    }
}
