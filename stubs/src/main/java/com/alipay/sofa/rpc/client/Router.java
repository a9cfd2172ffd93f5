/*
 * Stand-in for the RPC framework's router base class (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.client;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extensible;

import java.util.List;

/**
 * A consumer-side router: narrows or fills the provider list of a request.
 */
@Extensible(singleton = false)
public abstract class Router {

    public void init(ConsumerBootstrap consumerBootstrap) {
    }

    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        return true;
    }

    public abstract List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos);

    /** Appends the router's name to the "_router_record" attachment ('>' between names). */
    protected void recordRouterWay(String routerName) {
        if (RpcInternalContext.isAttachmentEnable()) {
            RpcInternalContext context = RpcInternalContext.getContext();
            String record = (String) context.getAttachment("_router_record");
            context.setAttachment("_router_record", record == null ? routerName : record + ">" + routerName);
        }
    }
}
