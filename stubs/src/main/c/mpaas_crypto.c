/*
 * Stand-in for the native mpaas_crypto library that com.alipay.mobile.common.mpaas_crypto.Client loads:
 * a JNI shim handing on to OpenSSL's libcrypto. It implements the rsa_aes type (0): each encode makes a
 * fresh AES-128 key, encrypts the data with AES-128-CBC under the caller's 16-byte IV and wraps the key
 * with the RSA public key given to init (OAEP padding). The ecc_aes and sm2_sm4 types are not
 * implemented: they fail, and error() says why.
 *
 * Call sites (RpcClient): init(rsaPubKey, eccPubKey, gmPubKey) with one Base64 (or PEM) X.509 key;
 * encode(iv, plain, type) -> {aesKey, iv + cipher text, wrapped aesKey};
 * decode(aesKey, iv + cipher text, type) -> plain.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define CT_RSA_AES 0
#define KEY_LEN 16
#define IV_LEN 16

typedef struct {
    EVP_PKEY *pub_key;
    char error[256];
} crypto_client;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "handle", "J");
}

static crypto_client *get_client(JNIEnv *env, jobject self) {
    return (crypto_client *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

static void set_error(crypto_client *client, const char *message) {
    unsigned long code = ERR_get_error();
    if (code != 0) {
        char detail[160];
        ERR_error_string_n(code, detail, sizeof(detail));
        snprintf(client->error, sizeof(client->error), "%s: %s", message, detail);
    } else {
        snprintf(client->error, sizeof(client->error), "%s", message);
    }
    ERR_clear_error();
}

/* Reads a Base64 X.509 public key; PEM armour lines and white space are skipped. */
static EVP_PKEY *read_public_key(const char *text) {
    size_t len = strlen(text), n = 0;
    unsigned char *b64 = malloc(len + 1), *der = malloc(len + 1);
    EVP_PKEY *key = NULL;
    const char *p = text;
    while (*p) {
        if (*p == '-') {                  /* -----BEGIN/END ...----- line */
            while (*p && *p != '\n') p++;
        } else {
            if (strchr(" \t\r\n", *p) == NULL) b64[n++] = (unsigned char) *p;
            p++;
        }
    }
    if (n > 0 && n % 4 == 0) {
        int der_len = EVP_DecodeBlock(der, b64, (int) n);
        if (der_len > 0) {
            const unsigned char *q = der;
            der_len -= (b64[n - 1] == '=') + (b64[n - 2] == '=');
            key = d2i_PUBKEY(NULL, &q, der_len);
        }
    }
    free(b64);
    free(der);
    return key;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return array;
}

/* AES-128-CBC with PKCS#7 padding; returns the output length, or -1. */
static int aes_cbc(int encrypt, const unsigned char *key, const unsigned char *iv,
                   const unsigned char *in, int in_len, unsigned char *out) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0, tail = 0, ok = ctx != NULL
        && EVP_CipherInit_ex(ctx, EVP_aes_128_cbc(), NULL, key, iv, encrypt)
        && EVP_CipherUpdate(ctx, out, &len, in, in_len)
        && EVP_CipherFinal_ex(ctx, out + len, &tail);
    EVP_CIPHER_CTX_free(ctx);
    return ok ? len + tail : -1;
}

JNIEXPORT jboolean JNICALL Java_com_alipay_mobile_common_mpaas_1crypto_Client_init(
        JNIEnv *env, jobject self, jstring rsa_key, jstring ecc_key, jstring gm_key) {
    crypto_client *client = get_client(env, self);
    if (client == NULL) {
        client = calloc(1, sizeof(crypto_client));
        (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) client);
    }
    EVP_PKEY_free(client->pub_key);
    client->pub_key = NULL;
    client->error[0] = '\0';
    if (rsa_key == NULL) {
        set_error(client, ecc_key != NULL ? "ecc_aes is not implemented"
                        : gm_key != NULL ? "sm2_sm4 is not implemented" : "no public key given");
        return JNI_FALSE;
    }
    const char *text = (*env)->GetStringUTFChars(env, rsa_key, NULL);
    client->pub_key = read_public_key(text);
    (*env)->ReleaseStringUTFChars(env, rsa_key, text);
    if (client->pub_key == NULL || EVP_PKEY_get_base_id(client->pub_key) != EVP_PKEY_RSA) {
        EVP_PKEY_free(client->pub_key);
        client->pub_key = NULL;
        set_error(client, "not a Base64 X.509 RSA public key");
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_common_mpaas_1crypto_Client_exit(JNIEnv *env, jobject self) {
    crypto_client *client = get_client(env, self);
    if (client != NULL) {
        EVP_PKEY_free(client->pub_key);
        free(client);
        (*env)->SetLongField(env, self, handle_field(env, self), 0);
    }
}

JNIEXPORT jobjectArray JNICALL Java_com_alipay_mobile_common_mpaas_1crypto_Client_encode(
        JNIEnv *env, jobject self, jbyteArray iv_array, jbyteArray plain_array, jint type) {
    crypto_client *client = get_client(env, self);
    if (client == NULL) {
        return NULL;
    }
    if (type != CT_RSA_AES || client->pub_key == NULL) {
        set_error(client, type != CT_RSA_AES ? "only the rsa_aes type is implemented" : "no RSA key");
        return NULL;
    }
    if (iv_array == NULL || (*env)->GetArrayLength(env, iv_array) != IV_LEN) {
        set_error(client, "the IV must have 16 bytes");
        return NULL;
    }
    int plain_len = (*env)->GetArrayLength(env, plain_array);
    unsigned char key[KEY_LEN];
    unsigned char *sealed = malloc(IV_LEN + plain_len + 16);
    unsigned char *plain = malloc(plain_len > 0 ? plain_len : 1);
    unsigned char *wrapped = NULL;
    size_t wrapped_len = 0;
    jobjectArray result = NULL;
    (*env)->GetByteArrayRegion(env, iv_array, 0, IV_LEN, (jbyte *) sealed);
    (*env)->GetByteArrayRegion(env, plain_array, 0, plain_len, (jbyte *) plain);

    EVP_PKEY_CTX *pctx = EVP_PKEY_CTX_new(client->pub_key, NULL);
    int sealed_len = RAND_bytes(key, KEY_LEN) == 1
        ? aes_cbc(1, key, sealed, plain, plain_len, sealed + IV_LEN) : -1;
    if (sealed_len >= 0 && pctx != NULL
            && EVP_PKEY_encrypt_init(pctx) > 0
            && EVP_PKEY_CTX_set_rsa_padding(pctx, RSA_PKCS1_OAEP_PADDING) > 0
            && EVP_PKEY_encrypt(pctx, NULL, &wrapped_len, key, KEY_LEN) > 0
            && (wrapped = malloc(wrapped_len)) != NULL
            && EVP_PKEY_encrypt(pctx, wrapped, &wrapped_len, key, KEY_LEN) > 0) {
        result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "[B"), NULL);
        (*env)->SetObjectArrayElement(env, result, 0, to_java(env, key, KEY_LEN));
        (*env)->SetObjectArrayElement(env, result, 1, to_java(env, sealed, IV_LEN + sealed_len));
        (*env)->SetObjectArrayElement(env, result, 2, to_java(env, wrapped, (int) wrapped_len));
    } else {
        set_error(client, "encode failed");
    }
    EVP_PKEY_CTX_free(pctx);
    OPENSSL_cleanse(key, KEY_LEN);
    free(wrapped);
    free(plain);
    free(sealed);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_alipay_mobile_common_mpaas_1crypto_Client_decode(
        JNIEnv *env, jobject self, jbyteArray key_array, jbyteArray sealed_array, jint type) {
    crypto_client *client = get_client(env, self);
    if (client == NULL) {
        return NULL;
    }
    if (type != CT_RSA_AES) {
        set_error(client, "only the rsa_aes type is implemented");
        return NULL;
    }
    int sealed_len = (*env)->GetArrayLength(env, sealed_array);
    if (key_array == NULL || (*env)->GetArrayLength(env, key_array) != KEY_LEN || sealed_len < IV_LEN) {
        set_error(client, "decode needs the 16-byte key from encode and an IV-prefixed cipher text");
        return NULL;
    }
    unsigned char key[KEY_LEN];
    unsigned char *sealed = malloc(sealed_len), *plain = malloc(sealed_len);
    jbyteArray result = NULL;
    (*env)->GetByteArrayRegion(env, key_array, 0, KEY_LEN, (jbyte *) key);
    (*env)->GetByteArrayRegion(env, sealed_array, 0, sealed_len, (jbyte *) sealed);
    int plain_len = aes_cbc(0, key, sealed, sealed + IV_LEN, sealed_len - IV_LEN, plain);
    if (plain_len >= 0) {
        result = to_java(env, plain, plain_len);
    } else {
        set_error(client, "decode failed");
    }
    OPENSSL_cleanse(key, KEY_LEN);
    free(sealed);
    free(plain);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_alipay_mobile_common_mpaas_1crypto_Client_error(JNIEnv *env, jobject self) {
    crypto_client *client = get_client(env, self);
    return (*env)->NewStringUTF(env, client == NULL ? "client is not initialised" : client->error);
}
