package com.alipay.mobile.common.mpaas_crypto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Loads a native library that is packed on the class path.
 */
public class NativeUtils {

    /**
     * Copies the class-path resource at path to a temporary file and loads it.
     */
    public static void loadLibraryFromJar(String path) throws IOException {
        InputStream in = NativeUtils.class.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("native library " + path + " is not on the class path");
        }
        String name = new File(path).getName();
        File temp = File.createTempFile(name.substring(0, name.indexOf('.')), name.substring(name.indexOf('.')));
        temp.deleteOnExit();
        try {
            FileUtils.copyInputStreamToFile(in, temp);
        } finally {
            in.close();
        }
        System.load(temp.getAbsolutePath());
    }
}
