/*
 * Stand-in for the remoting library's invoke context (it can't be had); a plain version written from this project's callers.
 */
package com.alipay.remoting;

/**
 * Values of one remoting call; the project's code only hands it on.
 */
public class InvokeContext {
}
