/*
 * Stand-in for the RPC framework's REST client builder (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.transport.rest;

import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;

/**
 * The framework's resteasy client builder: resteasy's own builder, whose
 * {@code createResteasyClient} subclasses override to make their own client type.
 */
public class SofaResteasyClientBuilder extends ResteasyClientBuilderImpl {
}
