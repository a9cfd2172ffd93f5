/*
 * Stand-in for the RPC framework's byte-array output stream (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common.struct;

import java.io.ByteArrayOutputStream;

/**
 * A byte-array output stream.
 */
public class UnsafeByteArrayOutputStream extends ByteArrayOutputStream {
}
