/*
 * Stand-in for the RPC framework's per-call internal context (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.context;

import com.alipay.sofa.rpc.client.ProviderInfo;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of the current call, one per thread: attachments, chosen provider, addresses.
 */
public class RpcInternalContext {

    private static final ThreadLocal<RpcInternalContext> LOCAL       = new ThreadLocal<RpcInternalContext>();

    private final Map<String, Object>                    attachments = new ConcurrentHashMap<String, Object>();

    private Boolean                                      providerSide;

    private ProviderInfo                                 providerInfo;

    private InetSocketAddress                            localAddress;

    private InetSocketAddress                            remoteAddress;

    /** The context of this thread, made on first use. */
    public static RpcInternalContext getContext() {
        RpcInternalContext context = LOCAL.get();
        if (context == null) {
            context = new RpcInternalContext();
            LOCAL.set(context);
        }
        return context;
    }

    /** Drops this thread's context. */
    public static void removeContext() {
        LOCAL.remove();
    }

    /** Attachments are on unless the system property "sofa.rpc.context.attachment.enable" is false. */
    public static boolean isAttachmentEnable() {
        return !"false".equalsIgnoreCase(System.getProperty("sofa.rpc.context.attachment.enable"));
    }

    public boolean isConsumerSide() {
        return providerSide != null && !providerSide;
    }

    public RpcInternalContext setProviderSide(Boolean providerSide) {
        this.providerSide = providerSide;
        return this;
    }

    public Object getAttachment(String key) {
        return key == null ? null : attachments.get(key);
    }

    /** Sets an attachment; a null value removes it. */
    public RpcInternalContext setAttachment(String key, Object value) {
        if (key != null) {
            if (value == null) {
                attachments.remove(key);
            } else {
                attachments.put(key, value);
            }
        }
        return this;
    }

    public Object removeAttachment(String key) {
        return attachments.remove(key);
    }

    public Map<String, Object> getAttachments() {
        return attachments;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public RpcInternalContext setProviderInfo(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
        return this;
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    public RpcInternalContext setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
        return this;
    }

    /** The remote host as "host:port", or null when unknown. */
    public String getRemoteHostName() {
        return remoteAddress == null ? null : remoteAddress.getHostString() + ":" + remoteAddress.getPort();
    }
}
