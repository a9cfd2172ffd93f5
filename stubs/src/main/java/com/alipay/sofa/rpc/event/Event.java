/*
 * Stand-in for the RPC framework's event (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.event;

/**
 * Something that happened in the framework, handed to the subscribers.
 */
public interface Event {
}
