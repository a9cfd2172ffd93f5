/*
 * Keeps the lowest one or three bytes of an int, high byte first; 0x12345678 as three bytes gives
 * 34 56 78.
 */
package com.alipay.mobilegw.rpcclient;

/**
 * mgss报文组帧用的整数转字节（大端）
 */
public class ByteArrayUtil {

    /** 1个字节 */
    public static byte[] byteToByteArray(int value) {
        return new byte[] {(byte) value};
    }

    /** 3个字节 */
    public static byte[] mediumToByteArray(int value) {
        return new byte[] {(byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
