/*
 * Stand-in for the key-management toolkit's asymmetric crypto helper: RSA through javax.crypto.
 */
package com.alipay.kmi.common.service.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Asymmetric encryption with an encoded key.
 */
public class AsymmtricCryptoUtil {

    /**
     * mode is a Cipher mode: ENCRYPT_MODE (1) takes an X.509-encoded public key, DECRYPT_MODE (2) a
     * PKCS#8-encoded private key.
     */
    public static byte[] asymmtricCrypto(byte[] data, byte[] key, String algorithm, int mode)
            throws GeneralSecurityException {
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        Key cryptoKey = mode == Cipher.ENCRYPT_MODE
                ? keyFactory.generatePublic(new X509EncodedKeySpec(key))
                : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key));
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, cryptoKey);
        return cipher.doFinal(data);
    }
}
