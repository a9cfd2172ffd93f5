package examples;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.auth.AuthRuleGroup;
import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.Cluster;
import com.alipay.sofa.rpc.client.MultipleGroupAddressHolder;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.config.ApplicationConfig;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManagerFactory;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.ldc.LdcProviderDrmHolder;

import com.google.gson.Gson;

import stubs.servers.ZoneRuleServer;

/**
 * 002 example, doing the framework's part: it loads the routers and filters from their registration
 * files, routes a call of a consumer whose providers sit in two zones by the uid that the pushed LDC
 * rule takes from the arguments, and invokes it through the consumer filters to a provider-side
 * filter chain and the service object.
 */
public class LdcRoutingExample {

    /** The called service. */
    public interface AccountService {
        String getBalance(String uid);
    }

    public static void main(String[] args) throws Exception {
        // The local zone and region of this process; RZ00A is also the zone the rule server below
        // is keyed on.
        System.setProperty("com.alipay.ldc.zone", "RZ00A");
        System.setProperty("com.alipay.ldc.region", "HZ");
        System.setProperty("zmode", "true");
        // the provider profiles every call (through Tracers.profile, logged as RPC-PROFILE)
        System.setProperty("rpc_profile_threshold_tr", "-1");
        // Serves ZoneRoutingExample.RULE for zone RZ00A; its URL is handed on through the
        // zonemng_zone_url property.
        ZoneRuleServer server = new ZoneRuleServer(0).putZoneInfo("RZ00A", ZoneRoutingExample.RULE);
        System.setProperty("zonemng_zone_url", server.getUrl());
        // One thread plays the provider; RpcInternalContext is per thread, so the provider-side
        // context set there never overwrites the consumer context that call prints afterwards.
        ExecutorService providerThread = Executors.newSingleThreadExecutor();
        try {
            // the config server's push: the uid of a call is its first argument
            LdcProviderDrmHolder.getInstance().getResourceObject().setRouteConfig(
                "[{\"serviceName\":\"" + AccountService.class.getName() + "\",\"rule\":\"args[0]\"}]");

            MultipleGroupAddressHolder holder = new MultipleGroupAddressHolder();
            for (String zone : new String[] { "RZ00A", "RZ01A" }) {
                List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
                providers.add(ProviderHelper.toProviderInfo("bolt://10.0." + zone.charAt(3) + ".1:12200?zone=" + zone
                                                            + "&appName=accountApp"));
                holder.getProviderGroups().add(new ProviderGroup(zone, providers));
            }
            ConsumerConfig<AccountService> consumerConfig = new ConsumerConfig<AccountService>()
                .setInterfaceId(AccountService.class.getName()).setApplication(new ApplicationConfig().setAppName("exampleApp"));
            ConsumerBootstrap<AccountService> bootstrap = new ConsumerBootstrap<AccountService>(consumerConfig,
                new Cluster(holder));
            // The bootstrap is set on the config and given the cluster before the routers below
            // are asked needToLoad and init with it.
            consumerConfig.setConsumerBootstrap(bootstrap);
            List<Router> routers = new ArrayList<Router>();
            // Only routers whose needToLoad accepts this bootstrap are kept, in loaded order;
            // false is passed here and for the consumer filters, while the provider chain is
            // loaded with true.
            for (Router router : ExtensionLoader.getAutoActives(Router.class, false)) {
                if (router.needToLoad(bootstrap)) {
                    router.init(bootstrap);
                    routers.add(router);
                }
            }

            ProviderConfig<AccountService> providerConfig = new ProviderConfig<AccountService>()
                .setInterfaceId(AccountService.class.getName()).setApplication(new ApplicationConfig().setAppName("accountApp"))
                .setRef(uid -> "balance of uid " + uid + ": 100").setParameter("dynamicAlias", "example");
            // the config center's push for the provider's "auth" filter: a whitelist that lets bolt calls through
            DynamicConfigManagerFactory.getDynamicManager("accountApp", "example").setServiceAuthRule(AccountService.class.getName(),
                new Gson().fromJson("{'enabled':true,'type':'WHITELIST','rules':[{'enabled':true,'mode':'REJECT','ruleItems':"
                                    + "[{'type':'CUSTOM','field':'protocol','operation':'IN','value':'bolt'}]}]}", AuthRuleGroup.class));
            // Built once and reused for both calls, with service(providerConfig) as its last link.
            FilterInvoker providerChain = chain(ExtensionLoader.getAutoActives(Filter.class, true), service(providerConfig),
                providerConfig);

            // Under the rule's uid%100, 12 falls in RG1's 0~49 range (zone RZ00A) and 62 in RG2's
            // 50~99 range, where RZ01A has route weight 100.
            for (String uid : new String[] { "12", "62" }) {
                call(uid, routers, consumerConfig, providerChain, providerThread);
            }
        } finally {
            providerThread.shutdown();
            server.stop();
        }
    }

    private static void call(String uid, List<Router> routers, ConsumerConfig<AccountService> consumerConfig,
                             final FilterInvoker providerChain, final ExecutorService providerThread) throws Exception {
        // Clears what the previous call left on this thread, so the attachments printed below
        // belong only to this call.
        RpcInternalContext.removeContext();
        // A span with trace id trace-<uid> is pushed for the call and popped at the end; its tags
        // are printed after the filters have run.
        SofaTracerSpan span = new SofaTracerSpan(new SofaTracerSpanContext("trace-" + uid, "0"), System.currentTimeMillis());
        SofaTraceContextHolder.getSofaTraceContext().push(span);
        final SofaRequest request = new SofaRequest();
        request.setInterfaceName(AccountService.class.getName());
        request.setTargetServiceUniqueName(AccountService.class.getName());
        request.setMethodName("getBalance");
        request.setMethodArgs(new Object[] { uid });
        request.setInvokeType("sync");

        List<ProviderInfo> providers = null;
        // The first router gets null and each later one gets the list the one before returned; the
        // last result is the set of routed providers.
        for (Router router : routers) {
            providers = router.route(request, providers);
        }
        // The first routed provider is taken and recorded in the consumer-side context, where the
        // filters can read it.
        ProviderInfo chosen = providers.get(0);
        RpcInternalContext.getContext().setProviderSide(false).setProviderInfo(chosen);

        // the consumer's last link sends the request to the provider, which runs on its own thread
        FilterInvoker send = new FilterInvoker(null, null, consumerConfig) {
            @Override
            public SofaResponse invoke(final SofaRequest sofaRequest) {
                // Marks the call as bolt, the protocol that the provider's whitelist auth rule
                // lets through.
                sofaRequest.addRequestProp("protocol", "bolt");
                try {
                    // get() blocks until the provider thread returns, so the call stays
                    // synchronous; any failure comes back wrapped in IllegalStateException.
                    return providerThread.submit(new Callable<SofaResponse>() {
                        @Override
                        public SofaResponse call() {
                            RpcInternalContext.removeContext();
                            RpcInternalContext.getContext().setProviderSide(true)
                                .setRemoteAddress(InetSocketAddress.createUnresolved("10.0.9.9", 53000));
                            return providerChain.invoke(sofaRequest);
                        }
                    }).get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        SofaResponse response = chain(ExtensionLoader.getAutoActives(Filter.class, false), send, consumerConfig).invoke(
            request);

        // "routed N of 2" shows how many of the two providers the routers left.
        System.out.println("uid " + uid + " -> provider " + chosen + " (routed " + providers.size() + " of 2)");
        System.out.println("  request props: " + new TreeMap<String, Object>(request.getRequestProps()));
        // These are the attachments of the consumer thread's context; the provider's were set on
        // the other thread.
        System.out.println("  attachments:   " + new TreeMap<String, Object>(RpcInternalContext.getContext().getAttachments()));
        System.out.println("  span tags:     " + new TreeMap<String, String>(span.getTagsWithStr()));
        System.out.println("  response:      " + response.getAppResponse());
        SofaTraceContextHolder.getSofaTraceContext().pop();
    }

    /** The loaded filters that want to be in the chain, in front of the last invoker. */
    private static FilterInvoker chain(List<Filter> filters, FilterInvoker last, AbstractInterfaceConfig config) {
        FilterInvoker invoker = last;
        // Walking from the end wraps each kept filter around the ones after it, so filters.get(0)
        // ends up outermost and runs first. For [A, B] the result is A around B around last.
        // needToLoad is always asked against last, not the growing chain.
        for (int i = filters.size() - 1; i >= 0; i--) {
            if (filters.get(i).needToLoad(last)) {
                invoker = new FilterInvoker(filters.get(i), invoker, config);
            }
        }
        return invoker;
    }

    /** The provider's last link: calls the service object. */
    private static FilterInvoker service(final ProviderConfig<AccountService> providerConfig) {
        return new FilterInvoker(null, null, providerConfig) {
            @Override
            public SofaResponse invoke(SofaRequest request) {
                SofaResponse response = new SofaResponse();
                try {
                    // Looks up the method by the request's name with one String parameter and
                    // calls it on the ref. Any failure, including a missing method, goes into the
                    // response's error message instead of being thrown.
                    Method method = AccountService.class.getMethod(request.getMethodName(), String.class);
                    response.setAppResponse(method.invoke(providerConfig.getRef(), request.getMethodArgs()));
                } catch (Exception e) {
                    response.setErrorMsg(e.toString());
                }
                return response;
            }
        };
    }
}
