/*
 * Whole-array gzip in memory with the JDK streams; unGZip reverses gZip.
 */
package com.alipay.mobilegw.rpcclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * gzip压缩与解压
 */
public class GZipUtils {

    public static byte[] gZip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing finishes the stream and writes the gzip trailer, so it must come before
        // toByteArray.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] unGZip(byte[] data) throws IOException {
        // The constructor reads the gzip header immediately, so input that is not gzip fails here
        // with an IOException.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return IOUtils.toByteArray(gzip);
        } finally {
            gzip.close();
        }
    }
}
