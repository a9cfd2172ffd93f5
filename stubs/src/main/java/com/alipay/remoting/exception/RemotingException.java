/*
 * Stand-in for the remoting library's remoting exception (it can't be had); a plain version written from this project's callers.
 */
package com.alipay.remoting.exception;

/**
 * A failure of the remoting layer.
 */
public class RemotingException extends Exception {

    public RemotingException(String message) {
        super(message);
    }
}
