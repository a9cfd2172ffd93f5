/*
 * Runs enterprise consumer filters and the provider profiler in a hand-built chain in front of a
 * stub service, in zone mode unless a test turns it off. Zone data goes in as a ZoneAddressContext
 * attachment on the thread's RpcInternalContext. Results are read from that context's attachments,
 * the pushed span's tags, request props, the Profiler entry and the profiles Tracers keeps.
 * tearDown clears the context, trace stack and Profiler so no state reaches the next test.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.common.profile.diagnostic.Profiler;
import com.alipay.sofa.rpc.ZoneTestSupport;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.config.ApplicationConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;
import com.alipay.sofa.rpc.tracer.Tracers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The consumer filters "consumerSpecial", "consumerTracer", "mesh", "consumerProfiler", and the
 * provider filter "providerProfiler".
 */
public class ConsumerFiltersTest {

    private SofaTracerSpan span;

    @Before
    public void setUp() {
        // Zone mode is on by default; two tests switch it off.
        ZoneTestSupport.zoneMode(true);
        span = new SofaTracerSpan(new SofaTracerSpanContext("t1", "0"), 0);
        // Kept in a field so tests can read the tags the filters set on it.
        SofaTraceContextHolder.getSofaTraceContext().push(span);
    }

    @After
    public void tearDown() {
        RpcInternalContext.removeContext();
        SofaTraceContextHolder.getSofaTraceContext().clear();
        Profiler.reset();
    }

    /** The filters in order, then a service that sleeps for the given ms. */
    private static FilterInvoker chain(AbstractInterfaceConfig config, final long sleep, Filter... filters) {
        // Innermost invoker: sleeps for the given ms, then answers "ok"; an interrupt sets the
        // flag again rather than failing.
        FilterInvoker invoker = new FilterInvoker(null, null, config) {
            @Override
            public SofaResponse invoke(SofaRequest request) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                SofaResponse response = new SofaResponse();
                response.setAppResponse("ok");
                return response;
            }
        };
        // Wraps from the last filter to the first, so filters[0] ends outermost: with (A, B) a
        // call runs A, then B, then the service.
        for (int i = filters.length - 1; i >= 0; i--) {
            invoker = new FilterInvoker(filters[i], invoker, config);
        }
        return invoker;
    }

    private static ZoneAddressContext zoneContext(String uid) {
        ZoneAddressContext context = new ZoneAddressContext();
        context.setAppName(ZoneTestSupport.APP);
        context.setUid(uid);
        context.setTargetZone("RZ01A");
        // Stored under "_elastic_context" on the thread's context, which is how these tests hand
        // zone data to the filters.
        RpcInternalContext.getContext().setAttachment("_elastic_context", context);
        return context;
    }

    @Test
    public void zoneAttachmentsGoIntoTheClientSpan() {
        zoneContext("62");
        // The provider URL supplies address, zone and app, and the "_router_record" attachment is
        // expected back as the router.record tag.
        RpcInternalContext.getContext().setProviderInfo(ProviderHelper.toProviderInfo("bolt://10.0.1.1:12200?zone=RZ01A&appName=acct"))
            .setAttachment("_router_record", "REGISTRY");
        SofaRequest request = ZoneTestSupport.request("get", "62");
        request.setInvokeType("sync");
        chain(null, 0, new EnterpriseConsumerSpecialFilter(), new EnterpriseConsumerTracerFilter()).invoke(request);

        Map<String, Object> attachments = RpcInternalContext.getContext().getAttachments();
        assertEquals("62", attachments.get("_zproxyUID"));
        assertEquals("RZ01A", attachments.get("_zproxyTargetZone"));
        assertEquals("idc1", attachments.get("_currentIdc"));
        Map<String, String> tags = span.getTagsWithStr();
        // Nine tags joined with "|" so one assertion compares them all in order.
        assertEquals("sync|REGISTRY|acct|10.0.1.1:12200|RZ01A|idc2|SH|62|RZ00A",
            tags.get("invoke.type") + "|" + tags.get("router.record") + "|" + tags.get("remote.app") + "|"
                    + tags.get("remote.ip") + "|" + tags.get("remote.zone") + "|" + tags.get("remote.idc") + "|"
                    + tags.get("remote.city") + "|" + tags.get("user.id") + "|" + tags.get("local.zone"));
    }

    @Test
    public void outsideZoneModeOnlyTheProvidersZoneIsKnown() {
        ZoneTestSupport.zoneMode(false);
        zoneContext(null);
        RpcInternalContext.getContext().setProviderInfo(ProviderHelper.toProviderInfo("bolt://10.0.1.1:12200?zone=RZ01A"));
        chain(null, 0, new EnterpriseConsumerSpecialFilter()).invoke(ZoneTestSupport.request("get"));

        Map<String, Object> attachments = RpcInternalContext.getContext().getAttachments();
        // Outside zone mode "_Elastic" is "F", the target zone still comes from the provider URL,
        // the target IDC is empty, and no uid or current zone is set.
        assertEquals("F", attachments.get("_Elastic"));
        assertEquals("RZ01A", attachments.get("_targetZone"));
        assertEquals("", attachments.get("_targetIdc"));
        assertNull(attachments.get("_uid"));
        assertNull(attachments.get("_currentZone"));
    }

    @Test
    public void meshFilterPassesOnlyANonBlankUid() {
        SofaRequest request = ZoneTestSupport.request("get");
        // No zone context on this first call, so no mesh_uid; the same request is reused, so each
        // check sees what earlier calls left.
        chain(null, 0, new ConsumerMeshFilter()).invoke(request);
        assertNull(request.getRequestProp("mesh_uid"));
        // A uid of only a space counts as blank and is not passed on.
        zoneContext(" ");
        chain(null, 0, new ConsumerMeshFilter()).invoke(request);
        assertNull(request.getRequestProp("mesh_uid"));
        zoneContext("62");
        chain(null, 0, new ConsumerMeshFilter()).invoke(request);
        assertEquals("62", request.getRequestProp("mesh_uid"));
    }

    @Test
    public void consumerProfilerNestsUnderAnOpenProfileElseStartsAndResetsItsOwn() {
        FilterInvoker invoker = chain(null, 0, new ConsumerProfileFilter());
        // Without an open profile the filter returns the answer and leaves no entry behind.
        assertEquals("ok", invoker.invoke(ZoneTestSupport.request("get")).getAppResponse());
        assertNull(Profiler.getEntry());

        // With a "biz" profile open, the call adds one released sub-entry under it.
        Profiler.start("biz");
        invoker.invoke(ZoneTestSupport.request("get"));
        assertEquals(1, Profiler.getEntry().getSubEntries().size());
        assertTrue(Profiler.getEntry().getSubEntries().get(0).isReleased());
    }

    @Test
    public void providerProfilerProfilesOnlySlowCalls() {
        // The threshold is set only while the filter is built and cleared in finally, so later
        // tests never see it.
        System.setProperty("rpc_profile_threshold_tr", "100");
        ProviderProfileFilter filter;
        try {
            filter = new ProviderProfileFilter();
        } finally {
            System.clearProperty("rpc_profile_threshold_tr");
        }
        ProviderConfig<Object> config = new ProviderConfig<Object>().setApplication(new ApplicationConfig().setAppName("acct"));
        SofaRequest request = ZoneTestSupport.request("get", "62");
        request.addRequestProp("protocol", "bolt");
        assertTrue(filter.needToLoad(chain(config, 0)));

        // A first call ahead of the baseline, so any profile it writes is not counted.
        chain(config, 0, filter).invoke(request);
        int before = Tracers.getProfiles().size();
        chain(config, 0, filter).invoke(request);
        // A 0 ms call is under the threshold of 100 and adds no profile.
        assertEquals(before, Tracers.getProfiles().size());
        // 120 ms is over 100, so the last profile line belongs to this call and starts with the
        // app name and the protocol prop.
        chain(config, 120, filter).invoke(request);
        String line = Tracers.getProfiles().get(Tracers.getProfiles().size() - 1);
        assertTrue(line, line.startsWith("acct,bolt,020010003"));
        // The filter leaves no Profiler entry open afterwards.
        assertNull(Profiler.getEntry());
    }
}
