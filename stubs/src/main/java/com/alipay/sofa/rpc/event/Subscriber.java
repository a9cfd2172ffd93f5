/*
 * Stand-in for the RPC framework's event subscriber (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.event;

/**
 * Receives the framework's events (the host hands each event to its subscribers).
 */
public abstract class Subscriber {

    public abstract void onEvent(Event event);
}
