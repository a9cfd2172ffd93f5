/*
 * Stand-in for the remoting library's request processor (it can't be had); a plain version written from this project's callers.
 */
package com.alipay.remoting.rpc.protocol;

/**
 * Handles the requests of one interest (a request class name).
 */
public interface UserProcessor<T> {
}
