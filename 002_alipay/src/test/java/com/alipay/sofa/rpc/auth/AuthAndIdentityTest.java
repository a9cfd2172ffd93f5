/*
 * Drives the provider's loaded "auth" filter and the consumer's loaded "identity" filter
 * in-process. Each test pushes DRM switches or a service rule group and sets tags on a tracer span
 * pushed for the thread. It then sends a SofaRequest through a FilterInvoker pair whose inner
 * service answers "ok", and checks whether "ok" or the access-deny error comes back. Log lines are
 * captured by pointing System.err at a buffer. Sidecar tests start a local MistServer and fetch
 * real tokens from it. Rules, DRM values, singletons and the sidecar are shared state, which
 * tearDown resets.
 */
package com.alipay.sofa.rpc.auth;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.config.ApplicationConfig;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.context.RpcRuntimeContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManagerFactory;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.filter.AuthFilter;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.mist.MistHttpHandler;
import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.IdentifyResult;
import com.alipay.sofa.rpc.model.provider.IdentifyStatusEnum;
import com.google.gson.Gson;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.servers.MistServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The provider's "auth" filter with its rules, the sidecar check of the caller's token, and the
 * consumer's "identity" filter (MIST_ENABLE=true comes from the pom).
 */
public class AuthAndIdentityTest {

    /**
     * Interface id the provider is built for; requests target it with ":1.0" appended, and service
     * rules are stored under the bare id.
     */
    private static final String SERVICE      = "com.foo.EchoService";
    /**
     * DRM resources for the provider identity switches, the provider auth switches and the
     * consumer token settings, in the order of these three constants.
     */
    private static final String IDENTITY_DRM = "com.alipay.sofa.rpc.auth.provider.identity";
    private static final String AUTH_DRM     = "com.alipay.sofa.rpc.auth.provider";
    private static final String CONSUMER_DRM = "com.alipay.sofa.rpc.auth.consumer.identity";
    /**
     * Request prop key that carries a caller's token, both in calls the tests build and in the
     * request the identity filter sends on.
     */
    private static final String TOKEN        = "auth_identity_token";

    static {
        // Puts the app name into the runtime context when the class loads, before any test creates
        // a filter or singleton.
        RpcRuntimeContext.put("sofa.app.name", "providerApp");
    }

    /**
     * Pushed for each test; rules on the calling app and method are matched against its tags
     * unless a verified token names the caller.
     */
    private SofaTracerSpan        span;
    /**
     * Original System.err, put back in tearDown so output after the test prints normally.
     */
    private PrintStream           stderr;
    /**
     * Collects everything written to System.err while a test runs; takeLog drains it.
     */
    private ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Set only by startMist, so it stays null in rule-only tests and tearDown checks it before
     * stopping.
     */
    private MistServer            mist;

    @Before
    public void setUp() {
        // Starts as consumerApp calling echo, the caller the whitelists below list.
        span = new SofaTracerSpan(new SofaTracerSpanContext("t1", "0"), 0);
        span.setTag("remote.app", "consumerApp");
        span.setTag("method", "echo");
        SofaTraceContextHolder.getSofaTraceContext().push(span);
        // Identity verification stays off unless startMist turns it on, so rule tests are judged
        // by the span tag alone.
        drm(IDENTITY_DRM, "enabled", "false");
        stderr = System.err;
        // Autoflush puts each printed line into the buffer at once, before takeLog reads it.
        System.setErr(new PrintStream(log, true));
    }

    @After
    public void tearDown() {
        System.setErr(stderr);
        SofaTraceContextHolder.getSofaTraceContext().clear();
        // Clears the group set through serviceRules; the app rule and the switches are reset
        // through DRM below.
        DynamicConfigManagerFactory.getDynamicManager("providerApp", "test").setServiceAuthRule(SERVICE, null);
        drm("providerApp", "authRule", "");
        drm(AUTH_DRM, "rejectRequestWhenNoAuthRule", "false");
        drm(IDENTITY_DRM, "forceAuthIdentify", "false");
        if (mist != null) {
            mist.stop();
        }
    }

    private static void drm(String resource, String attribute, String value) {
        DRMClient.getInstance().push(resource, attribute, value);
    }

    /** A group of one enabled rule whose items are "type,field,operation,value" each. */
    private static String rules(String type, String mode, String... items) {
        StringBuilder json = new StringBuilder("{'enabled':true,'type':'" + type + "','rules':[{'enabled':true,'mode':'"
                                               + mode + "','ruleItems':[");
        for (String item : items) {
            // The split limit of 4 keeps later commas in the value:
            // "SYSTEM,source.application.id,IN,consumerApp,otherApp" gives the value
            // "consumerApp,otherApp", the list IN checks.
            String[] parts = item.split(",", 4);
            // Adds a comma only when the last character is not the opening bracket, so the first
            // item has none and later ones are separated.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{'type':'").append(parts[0])
                .append("','field':'").append(parts[1]).append("','operation':'").append(parts[2])
                .append("','value':'").append(parts[3]).append("'}");
        }
        // Closes the item list, the rule and the group, then turns every single quote into a
        // double quote, so a value can't carry a quote of its own.
        return json.append("]}]}").toString().replace('\'', '"');
    }

    private static void serviceRules(String json) {
        // Gson parses the JSON into an AuthRuleGroup stored for SERVICE in the providerApp/test
        // manager, the names provider() configures.
        DynamicConfigManagerFactory.getDynamicManager("providerApp", "test").setServiceAuthRule(SERVICE,
            new Gson().fromJson(json, AuthRuleGroup.class));
    }

    /** A call through the loaded "auth" filter to a service answering "ok". */
    private static SofaResponse call(String... props) {
        return call(provider(SERVICE), props);
    }

    /** The loaded "auth" filter in front of the service, which answers "ok". */
    private static FilterInvoker provider(String interfaceId) {
        // App name providerApp and dynamicAlias "test" tie this provider to the manager that
        // serviceRules writes to.
        ProviderConfig<Object> config = new ProviderConfig<Object>().setInterfaceId(interfaceId)
            .setApplication(new ApplicationConfig().setAppName("providerApp")).setParameter("dynamicAlias", "test");
        FilterInvoker service = new FilterInvoker(null, null, config) {
            @Override
            public SofaResponse invoke(SofaRequest request) {
                SofaResponse response = new SofaResponse();
                response.setAppResponse("ok");
                return response;
            }
        };
        Filter filter = ExtensionLoader.getExtension(Filter.class, "auth");
        // Fails early if the filter would not be loaded for this provider.
        assertTrue(filter.needToLoad(service));
        return new FilterInvoker(filter, service, config);
    }

    private static SofaResponse call(FilterInvoker provider, String... props) {
        SofaRequest request = new SofaRequest();
        request.setTargetServiceUniqueName(provider.getConfig().getInterfaceId() + ":1.0");
        request.setMethodName("echo");
        // Props come as key, value pairs; an odd count throws out of bounds on the last key.
        for (int i = 0; i < props.length; i += 2) {
            request.addRequestProp(props[i], props[i + 1]);
        }
        return provider.invoke(request);
    }

    private static void assertPassed(SofaResponse response) {
        assertEquals("ok", response.getAppResponse());
    }

    private static void assertDenied(SofaResponse response) {
        assertTrue(response.isError());
        assertEquals(AuthFilter.ACCESS_DENY_MESSAGE, response.getErrorMsg());
        assertNull(response.getAppResponse());
    }

    private String takeLog() {
        String text = log.toString();
        // Reset so the next takeLog sees only what was printed after this call.
        log.reset();
        return text;
    }

    @Test
    public void whitelistLetsListedAppsThroughAndDeniesOthersWithALogLine() {
        serviceRules(rules("WHITELIST", "REJECT", "SYSTEM,source.application.id,IN,consumerApp,otherApp"));
        assertPassed(call());
        // A passing call prints no "intercepted" line.
        assertFalse(takeLog().contains("intercepted"));

        span.setTag("remote.app", "strangerApp");
        assertDenied(call());
        String line = takeLog();
        // The denial is one ERROR line with the rule type, FORBIDDEN, the caller's app and the
        // method as JSON fields.
        assertTrue(line, line.contains("ERROR") && line.contains("The request is intercepted by the authentication"));
        assertTrue(line, line.contains("\"type\":\"WHITELIST\"") && line.contains("\"result\":\"FORBIDDEN\"")
                         && line.contains("\"consumerApp\":\"strangerApp\"") && line.contains("\"methodName\":\"echo\""));
    }

    @Test
    public void blacklistRejectsOrOnlyLogsInObserverMode() {
        // Observer mode: the blacklisted caller still gets "ok", and a WARN line reports PASS.
        serviceRules(rules("BLACKLIST", "OBSERVER", "SYSTEM,source.application.id,EQUAL,consumerApp"));
        assertPassed(call());
        String line = takeLog();
        assertTrue(line, line.contains("WARN") && line.contains("\"mode\":\"OBSERVER\"") && line.contains("\"result\":\"PASS\""));

        // The same rule in REJECT mode denies consumerApp, while otherApp is not on the list and
        // passes.
        serviceRules(rules("BLACKLIST", "REJECT", "SYSTEM,source.application.id,EQUAL,consumerApp"));
        assertDenied(call());
        span.setTag("remote.app", "otherApp");
        assertPassed(call());
    }

    @Test
    public void ruleItemsMatchRequestPropsAndSpanTagsWithEachOperation() {
        // Five items in one rule; each denied call below breaks exactly one, so a pass needs every
        // item to hold. The Java literal "v\\\\d+" is v\\d+ in the JSON, which parses to the regex
        // v\d+.
        serviceRules(rules("WHITELIST", "REJECT", "CUSTOM,tenant,NOT_EQUAL,blocked", "CUSTOM,version,REGEX,v\\\\d+",
            "CUSTOM,region,NOT_IN,us,eu", "CUSTOM,channel,IN,app,web", "SYSTEM,destination.method.name,EQUAL,echo"));
        assertPassed(call("tenant", "t1", "version", "v2", "region", "cn", "channel", "web"));
        assertDenied(call("tenant", "blocked", "version", "v2", "region", "cn", "channel", "web"));
        assertDenied(call("tenant", "t1", "version", "x2", "region", "cn", "channel", "web"));
        assertDenied(call("tenant", "t1", "version", "v2", "region", "eu", "channel", "web"));
        assertDenied(call("tenant", "t1", "version", "v2", "region", "cn", "channel", "tv"));
        // The request's method name stays echo, so this denial shows the method item is matched
        // against the span tag.
        span.setTag("method", "other");
        assertDenied(call("tenant", "t1", "version", "v2", "region", "cn", "channel", "web"));
    }

    @Test
    public void serviceNameRuleTakesAServiceTagWithoutVersionWhole() {
        // The rule value is the bare interface id with no ":1.0", and the span's service tag
        // carries that same text.
        serviceRules(rules("WHITELIST", "REJECT", "SYSTEM,destination.service.name,EQUAL," + SERVICE));
        span.setTag("service", SERVICE);
        assertPassed(call());
    }

    @Test
    public void appRuleFromDrmAppliesWhenTheServiceHasNone() {
        // App-wide rule pushed to the DRM resource named after the app; it lists only otherApp, so
        // consumerApp is denied until a service rule takes over.
        drm("providerApp", "authRule", rules("WHITELIST", "REJECT", "SYSTEM,source.application.id,EQUAL,otherApp"));
        assertDenied(call());
        serviceRules(rules("WHITELIST", "REJECT", "SYSTEM,source.application.id,EQUAL,consumerApp"));
        assertPassed(call());
    }

    @Test
    public void withoutRulesCallsPassUnlessTheDrmSwitchRejectsThem() {
        // Neither service has a rule (tearDown cleared the echo one), so the first call passes and
        // the switch alone causes the denials.
        FilterInvoker echo = provider(SERVICE);
        FilterInvoker other = provider("com.foo.OtherService");
        assertPassed(call(echo));
        drm(AUTH_DRM, "rejectRequestWhenNoAuthRule", "true");
        assertDenied(call(echo));
        assertDenied(call(other));
    }

    /** Starts a sidecar for consumerApp and points new handlers at it. */
    private MistServer startMist(long ttlSeconds) throws Exception {
        // Port 0, with the real port read back through getPort; 3600 is the ttl handed to the
        // server.
        mist = new MistServer(0, "consumerApp", ttlSeconds);
        System.setProperty("MIST_IDENTITY_HOST", "127.0.0.1:" + mist.getPort());
        drm(IDENTITY_DRM, "enabled", "true");
        // the first instance is made (and its DRM config registered) before the replacement
        AuthVerification.getInstance();
        AuthVerification.setInstanceOnlyForTest();
        IdentityAcquire.getInstance();
        return mist;
    }

    private static IdentifyResult identify(String token) {
        SofaRequest request = new SofaRequest();
        request.addRequestProp(TOKEN, token);
        // Asks the provider-side verifier directly, bypassing the filter and any rule.
        return AuthVerification.getInstance().identify(request);
    }

    @Test
    public void sidecarVerifiedIdentityBeatsTheTagAndIsCachedPerToken() throws Exception {
        startMist(3600);
        // A token issued by the running sidecar to consumerApp.
        String token = new MistHttpHandler().getEffectiveIdentityFromMist(0).getJwtSvid();
        serviceRules(rules("WHITELIST", "REJECT", "SYSTEM,source.application.id,EQUAL,consumerApp"));
        // The tag claims liarApp, which the rule does not list; the pass shows the token's
        // verified name consumerApp is used instead.
        span.setTag("remote.app", "liarApp");
        assertPassed(call(TOKEN, token));

        // With the sidecar stopped, SUCCESS can only come from the result kept for this token.
        mist.stop();
        IdentifyResult result = identify(token);
        assertEquals(IdentifyStatusEnum.SUCCESS, result.getStatus());
        assertEquals("consumerApp", result.getAppName());
        // without a token the caller is not trusted
        assertDenied(call());
        // That denial is logged with type IDENTITYVERIFY.
        assertTrue(takeLog().contains("\"type\":\"IDENTITYVERIFY\""));
    }

    @Test
    public void anEmptyRuleBeforeAnAppRuleStillHasTheCallerIdentified() throws Exception {
        startMist(3600);
        // The replace runs on rules()' output, already double-quoted, and puts an enabled rule
        // with no items ahead of the app rule.
        serviceRules(rules("WHITELIST", "REJECT", "SYSTEM,source.application.id,EQUAL,consumerApp")
            .replace("\"rules\":[", "\"rules\":[{\"enabled\":true,\"ruleItems\":[]},"));
        // the tag names the listed app, but a caller without a token is not trusted
        assertDenied(call());
    }

    @Test
    public void tokensTheSidecarRejectsAreRejectedAndKeptForTheFailBufferTime() throws Exception {
        // A separate sidecar, stopped before startMist, issues the foreign token; startMist's
        // sidecar is another server.
        MistServer other = new MistServer(0, "consumerApp", 3600);
        System.setProperty("MIST_IDENTITY_HOST", "127.0.0.1:" + other.getPort());
        String foreign = new MistHttpHandler().getEffectiveIdentityFromMist(0).getJwtSvid();
        other.stop();
        startMist(3600);

        // A token from the other sidecar and a string that is not a JWT both come back REJECT.
        assertEquals(IdentifyStatusEnum.REJECT, identify(foreign).getStatus());
        assertEquals(IdentifyStatusEnum.REJECT, identify("not-a-jwt").getStatus());
        // The failed check stays in the provider cache as FAIL for that token.
        assertEquals(HttpIdentifyStatusEnum.FAIL,
            AuthVerification.getInstance().getProviderAuthIdentityCache().getAuthIdentity(foreign).getStatus());
    }

    @Test
    public void anUnreachableSidecarIsIgnoredForTheErrorBufferTime() throws Exception {
        // Stopped right after starting, so verification can't reach it.
        startMist(3600).stop();
        assertEquals(IdentifyStatusEnum.IGNORE, identify("token-1").getStatus());
        // Polls up to 100 times at 20 ms, two seconds in all, for the entry to leave the cache; it
        // stops early once it is gone.
        for (int i = 0; i < 100
                        && AuthVerification.getInstance().getProviderAuthIdentityCache().getAuthIdentity("token-1") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(AuthVerification.getInstance().getProviderAuthIdentityCache().getAuthIdentity("token-1"));
    }

    @Test
    public void forceIdentifyRejectsCallsWithoutAToken() throws Exception {
        startMist(3600);
        // Forced mode denies a call without a token even with no rule in place, and the log line
        // says FORCE.
        drm(IDENTITY_DRM, "forceAuthIdentify", "true");
        assertDenied(call());
        assertTrue(takeLog().contains("\"mode\":\"FORCE\""));
        assertPassed(call(TOKEN, new MistHttpHandler().getEffectiveIdentityFromMist(0).getJwtSvid()));
    }

    /** A consumer call through the loaded "identity" filter; returns the request sent. */
    private static SofaRequest consumerCall() {
        // A one-slot array, since the anonymous invoker can only write through an effectively
        // final local.
        final SofaRequest[] sent = new SofaRequest[1];
        ConsumerConfig<Object> config = new ConsumerConfig<Object>().setInterfaceId(SERVICE);
        FilterInvoker send = new FilterInvoker(null, null, config) {
            @Override
            public SofaResponse invoke(SofaRequest request) {
                sent[0] = request;
                return new SofaResponse();
            }
        };
        // The outer invoker runs the identity filter, which passes the request on to send.
        new FilterInvoker(ExtensionLoader.getExtension(Filter.class, "identity"), send, config).invoke(new SofaRequest());
        return sent[0];
    }

    @Test
    public void identityFilterAddsTheCachedSidecarToken() throws Exception {
        startMist(3600);
        IdentityAcquire.setInstanceOnlyForTest();
        Object token = consumerCall().getRequestProp(TOKEN);
        // The token the filter added verifies as SUCCESS against the sidecar.
        assertEquals(IdentifyStatusEnum.SUCCESS, identify((String) token).getStatus());
        mist.stop();
        // After the sidecar stops, the filter still adds the same token, so it is held on the
        // consumer side.
        assertEquals(token, consumerCall().getRequestProp(TOKEN));
    }

    @Test
    public void identityTokenIsRefreshedOnSchedule() throws Exception {
        // Tokens from this sidecar get a ttl of 3, so a refresh is due within the wait below.
        startMist(3);
        drm(CONSUMER_DRM, "tokenMinAliveTimeBuffer", "100");
        IdentityAcquire.setInstanceOnlyForTest();
        String first = IdentityAcquire.getInstance().getToken();
        assertNotNull(first);
        String token = first;
        // Polls every 20 ms, at most 75 times (1.5 s), until the held token differs from the
        // first.
        for (int i = 0; i < 75 && first.equals(token); i++) {
            Thread.sleep(20);
            token = IdentityAcquire.getInstance().getToken();
        }
        assertNotEquals(first, token);
        // stop the refreshing before the sidecar goes
        drm(CONSUMER_DRM, "enabled", "false");
        assertFalse(IdentityAcquire.getInstance().isAcquireIdentity());
        // Puts the buffer back to 30000 for anything that runs later.
        drm(CONSUMER_DRM, "tokenMinAliveTimeBuffer", "30000");
    }
}
