package com.alipay.mobile.common.mpaas_crypto;

import com.alibaba.common.logging.Logger;
import com.alibaba.common.logging.LoggerFactory;

import org.apache.commons.lang.SystemUtils;

public class Client {
	private static final Logger LOGGER = LoggerFactory.getLogger(Client.class);
	public Client() {
		this.handle = 0;
	}

	static {
		try {
			// In each branch libcrypto loads first, so it is already in the process when
			// libmpaas_crypto loads. Every OS other than macOS takes the .so pair.
			if (SystemUtils.IS_OS_MAC) {
				NativeUtils.loadLibraryFromJar("/native/libcrypto.dylib");
				NativeUtils.loadLibraryFromJar("/native/libmpaas_crypto.dylib");
			}
			else {
				NativeUtils.loadLibraryFromJar("/native/libcrypto.so");
				NativeUtils.loadLibraryFromJar("/native/libmpaas_crypto.so");
			}
		} catch (Throwable e) {
			// A load failure is only logged. The class still initializes, and the native methods
			// then fail when called.
			LOGGER.error("load mpaas_crypto jni error", e);
		}
      

	}
	
	public native boolean init(String rsaPubKey, String eccPubKey, String gmPubKey);
	public native void exit();
	public native byte[][] encode(byte[] iv, byte[] data, int type);
	public native byte[] decode(byte[] key, byte[] data, int type);
	public native String error();
	
	private long handle;
	/**
	 * Values for the type argument of encode and decode.
	 */
	public final static int CT_rsa_aes  = 0;
	public final static int CT_ecc_aes  = 1;
	public final static int CT_sm2_sm4  = 2;
	
}
