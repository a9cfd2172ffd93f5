/*
 * Stand-in for the registry client's HTTP helper (JDK HttpURLConnection).
 */
package com.alipay.sofa.registry.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;

/**
 * Stand-in: an HTTP GET with query parameters; anything but status 200 is an IOException.
 */
public class HttpClientUtils {

    /**
     * Fixed three-second connect and read timeouts; the config argument is never read in this
     * stub, while the registry client's own helper takes its timeouts from the
     * RegistryClientConfig it is given.
     */
    private static final int TIMEOUT_MILLIS = 3000;

    /** Returns the answer's body; null values in params are left out. */
    public static String get(String url, Map<String, String> params, RegistryClientConfig config)
                                                                                               throws IOException {
        StringBuilder query = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                query.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                sep = '&';
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(query.toString()).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
