/*
 * Turns Base64 text of gzip data back into a UTF-8 string, reading the whole inflated stream into
 * memory before decoding it.
 */
package com.alipay.zoneclient.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * gzip工具: 解压Base64编码的gzip内容
 */
public class GzipUtil {

    /**
     * 解压: Base64解码后gunzip, 按UTF-8还原字符串
     */
    public static String unCompress(String compressed) throws Exception {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
        // which the basic decoder would reject.
        byte[] bytes = Base64.getMimeDecoder().decode(compressed);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The stream returns -1 at its end, which ends the loop; each pass copies up to 4096
            // inflated bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
