/*
 * Stand-in for the gateway registration client (it can't be had); a plain version written from this project's callers.
 */
package com.sofagw.api;

/**
 * Publishes services to the gateway, which then forwards calls to this process.
 */
public interface GatewayClient {

    void register(Publisher publisher);

    void unRegister(Publisher publisher);
}
