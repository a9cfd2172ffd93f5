/*
 * Stand-in for the RPC framework's byte-array input stream (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common.struct;

import java.io.ByteArrayInputStream;

/**
 * A byte-array input stream.
 */
public class UnsafeByteArrayInputStream extends ByteArrayInputStream {

    public UnsafeByteArrayInputStream(byte[] buf) {
        super(buf);
    }
}
