package com.alipay.mobilegw.rpcclient;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.common.logging.Logger;
import com.alibaba.common.logging.LoggerFactory;
import com.alipay.kmi.common.service.crypto.AsymmtricCryptoUtil;
import com.alipay.mobilegw.rpcclient.login.LoginService;
import com.alipay.mobilegw.rpcclient.login.RSAKeyResult;
import com.alipay.mobilegw.rpcclient.login.RsaKeyService;
import com.alipay.mobilegw.rpcclient.login.UserLoginGWReq;
import com.alipay.mobilegw.rpcclient.login.UserLoginGWResult;
import com.alipay.mobilegw.rpcclient.unifylogin.UnifyLoginReq;
import com.alipay.mobilegw.rpcclient.unifylogin.UnifyLoginRes;
import com.alipay.mobilegw.rpcclient.unifylogin.UnifyLoginService;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.xfire.util.Base64;

public class BaseServiceUtil {

    private static final Logger logger = LoggerFactory.getLogger(BaseServiceUtil.class);

    /**
     * Both fields are public and mutable. PRODUCT_VERSION goes into both request types. PRODUCT_ID
     * goes only into the gateway login request, because the unified request sets its product id as
     * a literal.
     */
    public static String PRODUCT_VERSION = "9.6.10.071801";
    public static String PRODUCT_ID = "Android-container";

    /**
     * When set, buildLoginReq returns this object as it is and ignores the logon id, password and
     * key. Because it is static, it applies to every login in the process.
     */
    public static UserLoginGWReq loginReq = null;

    /**
     * login through the gateway login service
     */
    public static boolean login(String logonId, String password, RpcClient rpcClient) {
        // The key is fetched before the preset check, so each login costs one key request even
        // when loginReq is set. A missing or blank key throws instead of returning false.
        UserLoginGWReq userLoginReq = buildLoginReq(logonId, password, getRsaKey(rpcClient));
        LoginService loginService = RpcServiceFactory.getRpcService(LoginService.class, rpcClient);
        UserLoginGWResult userLoginGWResult = loginService.login(userLoginReq);

        // Success needs a non-null result with a non-blank user id. Anything else returns false,
        // and the log line may show "null".
        if (userLoginGWResult != null && StringUtil.isNotBlank(userLoginGWResult.getUserId())) {
            if (logger.isInfoEnabled()) {
                logger.info("login success！userId＝" + userLoginGWResult.getUserId());
            }
            return true;
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("login fail!" + userLoginGWResult);
            }
            return false;
        }
    }

    /**
     * build login request, or return the preset one
     */
    private static UserLoginGWReq buildLoginReq(String logonId, String password, String rsaKey) {
        if (loginReq != null) {
            return loginReq;
        }
        UserLoginGWReq userLoginReq = new UserLoginGWReq();
        byte[] data = null;
        try {
            // The password becomes bytes in the platform default charset and is encrypted with the
            // gateway's Base64-encoded RSA public key. On a security exception only a log entry is
            // written, and data stays null.
            data = AsymmtricCryptoUtil.asymmtricCrypto(password.getBytes(),
                    Base64.decode(rsaKey), "RSA", 1);
        } catch (GeneralSecurityException e) {
            logger.error("UserLoginGWReq Crypto error", e);
        }
        // The encrypted password is sent as Base64 text.
        password = Base64.encode(data);

        // Login basic information
        userLoginReq.setLoginId(logonId);
        userLoginReq.setLoginPassword(password);
        userLoginReq.setLoginType("alipay");
        userLoginReq.setLoginCheckCode("");
        // The device and client fields below are fixed values. Nothing here reads them from the
        // running machine.
        userLoginReq.setClientId("000000000000000|358240055026108");
        userLoginReq.setTbCheckCode("");
        userLoginReq.setTbCheckCodeId("");
        userLoginReq.setClientDigest("");
        userLoginReq.setSecTS("");
        userLoginReq.setProductId(PRODUCT_ID);
        userLoginReq.setProductVersion(PRODUCT_VERSION);
        userLoginReq.setUserAgent("LGENexus5");
        userLoginReq.setScreenWidth("1080");
        userLoginReq.setScreenHigh("1776");
        userLoginReq.setLoginCheckCode("");
        userLoginReq.setChannels("alipay");
        userLoginReq.setOsVersion("5.0.1");
        userLoginReq.setSourceId("111");
        userLoginReq.setWalletClientKey("YOUR_CLIENT_KEY");
        userLoginReq.setWalletTid("50b078f8dcb413c51fdbc95d076a03e9077218f002de87279a7e3a51ac30411b");
        userLoginReq.setMspClientKey("YOUR_CLIENT_KEY");
        userLoginReq.setMspTid("50b078f8dcb413c51fdbc95d076a03e9077218f002de87279a7e3a51ac30411b");
        userLoginReq.setMspImei("358240055026108");
        userLoginReq.setMspImsi("000000000000000");
        userLoginReq.setMac("8c:3a:e3:4b:72:5e");

        // extra parameters
        Map<String, String> externParams = new HashMap<String, String>();
        externParams.put("terminalName", "Nexus5");
        externParams.put("apdid", "eYOHkfwXS/pY/IMX0z0vxpGNqF1LhGaGgh+6lDRn");
        externParams.put("gestureType", "0");
        userLoginReq.setExternParams(externParams);

        return userLoginReq;
    }

    /**
     * login through the unified login service
     */
    public static boolean unifyLogin(String logonId, String password, RpcClient rpcClient) {
        // As in login, the key is fetched first, and a key failure throws rather than returning
        // false.
        UnifyLoginReq userLoginReq = buildUnifyLoginReq(logonId, password, getRsaKey(rpcClient));
        UnifyLoginService unifyLoginService = RpcServiceFactory.getRpcService(UnifyLoginService.class, rpcClient);
        UnifyLoginRes unifyLoginRes = unifyLoginService.unifyLogin(userLoginReq);

        if (unifyLoginRes != null && StringUtil.isNotBlank(unifyLoginRes.getUserId())) {
            if (logger.isInfoEnabled()) {
                logger.info("login success！userId＝" + unifyLoginRes.getUserId());
            }
            return true;
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("login fail!:" + unifyLoginRes);
            }
            return false;
        }
    }
    /**
     * build unified login request
     */
    private static UnifyLoginReq buildUnifyLoginReq(String logonId, String password, String rsaKey) {
        UnifyLoginReq unifyLoginReq = new UnifyLoginReq();
        byte[] data = null;
        try {
            // Same encryption as in buildLoginReq, with the same default-charset and failure
            // behaviour.
            data = AsymmtricCryptoUtil.asymmtricCrypto(password.getBytes(),
                    Base64.decode(rsaKey), "RSA", 1);
        } catch (GeneralSecurityException e) {
            logger.error("UserLoginGWReq Crypto error", e);
        }
        password = Base64.encode(data);

        // Login basic information
        unifyLoginReq.setLoginId(logonId);
        unifyLoginReq.setLoginPwd(password);
        unifyLoginReq.setLoginType("alipay");
        unifyLoginReq.setSignData("");
        unifyLoginReq.setIMEI("356440048156473");
        unifyLoginReq.setIMSI("356440048156473");
        unifyLoginReq.setAppId("ALIPAY");
        unifyLoginReq.setAppKey("YOUR_APP_KEY");
        unifyLoginReq.setApdid("534543543543rrrr34343");
        unifyLoginReq.setCellId("151835288");
        // This literal is set here, so changing PRODUCT_ID does not reach the unified request.
        unifyLoginReq.setProductId("Android-container");
        unifyLoginReq.setProductVersion(PRODUCT_VERSION);
        unifyLoginReq.setChannel("apple-store");
        unifyLoginReq.setAccessPoint("alibaba-inc");
        unifyLoginReq.setClientPostion("30.279081;120.023933;70.0");
        unifyLoginReq.setClientType("android");
        unifyLoginReq.setCheckCode("");
        unifyLoginReq.setIsPrisonBreak("false");
        unifyLoginReq.setLacId("55052");
        unifyLoginReq.setMobileBrand("htc");
        unifyLoginReq.setMobileModel("Sensation");
        unifyLoginReq.setScene("");
        unifyLoginReq.setScreenHigh("960");
        unifyLoginReq.setScreenWidth("540");
        unifyLoginReq.setSystemType("android");
        unifyLoginReq.setSystemVersion("4.1.2");
        unifyLoginReq.setTaobaoEnvJson("");
        unifyLoginReq.setTid("");
        unifyLoginReq.setUmidToken("YOUR_UMID_TOKEN");
        unifyLoginReq.setUserAgent("Mozilla/5.0 (Linux; U; Android 4.0.3; zh-cn; U8817 Build/MocorDroid4.0.3) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        unifyLoginReq.setUtdid("UXJawYopUe0BAGUj8la2KLqZ");
        unifyLoginReq.setValidateTpye("withsndpwd");
        unifyLoginReq.setSsoToken("YOUR_SSO_TOKEN");
        unifyLoginReq.setWifiMac("d8:b3:77:f2:04:b3");
        unifyLoginReq.setWifiNodeName("alibaba-inc");
        unifyLoginReq.setDeviceId("deviceId4234324");
        unifyLoginReq.setAlipayEnvJson("c6eae7ab4a4f66c945d5d256bedc5d5281d7521748f9384fd75200a152ec96528b5545b44fba2e4d3dbe00cb520ab545a8534a52814152e04aaec64945d54f56b200ad6e1c4ad30a55a554734a3fbc0c2e00cb523b55a554a36a52814152e04a5e1748f9384fd75200a1521cf63e0ad44554b2b6526c3d1f00cbcf0a78e854ce56136160d2b10b730ab545094fd75211407300aa52773829e82356d3003e5f4fd45ed4d8eaeb00293c3ebf5f8fb4cee6443805c34a52e041ae3c56528b5545b44ffa52814133a16b52ea555828834b8e0d41d39d4aac36098928228aae7c2c2e0d4ad395aaa55411eb5fdc5c4edc672e0ad4daabaf560c0d7d1fbc27ef0ad4daabaf566c1c5d2eec365fd6a93939335b5281deadfdaa52367829e82356d3003deddee4ce453918da916aefef912c0f652f0469e4e84119533dfd2f3fc5fdc6bb748a70374d5c2ebdd04ab20ae9b928f356d30041b200f6ae17e945d54f56b2003caebc26528b550935031bfc8d4c430145dc870b24faa0865f2d3c8e01a41c27e914555098ed3eee52e04a3fb63945d54f56afe0412f1d47528bc845483356d39fdc521c275fe638f9a83356d300b1f3510be37b1464553e56b200fc52814a434b9564756e77732141b200563f07b945d54f7752e041ff00cb523b1464946e777321607300b7adea550948e30a5281decf00276e070939394fd7522141b20027ef272945d54f6752e0413ffc4ad30aa5e4050ee713617073b14aafeac84539735b0e7c2c52814a730ab54539f27b2e00c052214ab20a38b954ce56a2a11013b13bf32b542454b2b6cf002c6e0d162e6755c4546e56b2002cef2d36528b557454af563ffc41d300baf35b14f425ee77536141afe0d75267694808333b5281417300aa5267e868284fd7522141b20027ae0ad445a4ee0713b13013214b230aa8bab44f4b3f00c0cdffaa522769192822eaae7c41d300baf35b14f4153e77f35141b200767f271839594fd752318173c06b52ea55d9484fd7cdffa1521d26ce47294854ce5673c03052e04a7f36093949424a52814133011b530ab54529522a5f00c05200aa521739d99873aa2e00c0523ca62f0ab54579730a2e00c052ec960eb6996a68132a52e0416e2d679e36a93954ce563f3c9d5e3c9652f7a8a554836a3fbc0c2e00cbcf0a2989194fd7cf004c8edc27528b38482933b6527cbd5281066ee64839a9b2aba02f257c7ba9c76fd0d7c04fc2bd98d8de58fc61");
        // This second call replaces the empty taobaoEnvJson set earlier, so the value sent is
        // "taobaoEnvJson".
        unifyLoginReq.setTaobaoEnvJson("taobaoEnvJson");

        // 额外参数
        Map<String, String> externParams = new HashMap<String, String>();
        externParams.put("sourceId", "1234");
        externParams.put("dexTime", "");
        externParams.put("dexValue", "");
        externParams.put("clientId", "111111111111111|222222222222222");
        externParams.put("clientDigest", "aabbccdd");
        unifyLoginReq.setExternParams(externParams);

        return unifyLoginReq;
    }

    /**
     * get rsa public key from the gateway
     */
    public static String getRsaKey(RpcClient rpcClient) {
        // Every call makes its own gateway request; nothing here caches the key.
        RsaKeyService service = RpcServiceFactory.getRpcService(RsaKeyService.class, rpcClient);

        RSAKeyResult result = service.getRsaKay();
        // A null result or blank key throws a RuntimeException. Callers do not catch it, so inside
        // afterExecute it escapes after the attempt has already been counted.
        if (result == null || StringUtil.isBlank(result.getRsaPK())) {
            throw new RuntimeException("get ras key error!");
        }
        return result.getRsaPK();
    }

}
