/*
 * Stand-in for the RPC framework's stream-backed byte buffer (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.transport;

import com.alipay.sofa.rpc.common.struct.UnsafeByteArrayOutputStream;

/**
 * The bytes written to an output stream.
 */
public class ByteStreamWrapperByteBuf extends AbstractByteBuf {

    private final UnsafeByteArrayOutputStream outputStream;

    public ByteStreamWrapperByteBuf(UnsafeByteArrayOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public byte[] array() {
        return outputStream.toByteArray();
    }
}
