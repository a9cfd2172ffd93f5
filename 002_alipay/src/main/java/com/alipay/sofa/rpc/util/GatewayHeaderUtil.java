/*
 * Adds gateway properties to an outgoing SofaRequest from the consumer parameters gateway.ak,
 * gateway.sk and gateway.host. Without a host nothing is added. With a host, "host" is always set.
 * A signature is added only when both ak and sk are non-empty, and then "service" is added for the
 * tri protocol only. The signature is HMAC-SHA256 over the host, service and ts values, built with
 * the tomitribe http-signatures Signer.
 */
package com.alipay.sofa.rpc.util;

import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

import java.io.IOException;
import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.tomitribe.auth.signatures.Signature;
import org.tomitribe.auth.signatures.Signer;

public class GatewayHeaderUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayHeaderUtil.class);

    public static void gatewayInvokeAdditionProperties(SofaRequest request, ConsumerConfig consumerConfig) {
        // A null request or config fails the invocation with a message-less
        // IllegalArgumentException.
        if (request == null || consumerConfig == null) {
            throw new IllegalArgumentException();
        }
        String gatewayAk = consumerConfig.getParameter("gateway.ak");
        String gatewaySk = consumerConfig.getParameter("gateway.sk");
        String host = consumerConfig.getParameter("gateway.host");
        // A blank host skips everything, even when ak and sk are set.
        if (StringUtils.isBlank(host)) {
            return;
        }
        request.addRequestProp("host", host);
        // Uses isNotEmpty rather than isBlank, so whitespace-only keys still count as present.
        if (StringUtils.isNotEmpty(gatewayAk) && StringUtils.isNotEmpty(gatewaySk)) {
            addSignature(request, gatewayAk, gatewaySk, host);
            // Bolt requests carry host, ts and authorization but not service, even though service
            // is part of the signed headers.
            if ("tri".equals(consumerConfig.getProtocol())) {
                request.addRequestProp("service", request.getInterfaceName());
            }
        }
    }

    private static void addSignature(SofaRequest request, String gatewayAk, String gatewaySk, String host) {
        try {
            // Template with ak as key id, a null signature value and the signed header names in
            // this order.
            Signature signature = new Signature(gatewayAk, "hmac-sha256", null, "host", "service", "ts");
            // getBytes uses the platform default charset to turn the secret into key bytes.
            final Key key = new SecretKeySpec(gatewaySk.getBytes(), "HmacSHA256");
            String ts = String.valueOf(new Date().getTime());
            Map<String, String> headers = new HashMap<>();
            headers.put("ts", ts);
            headers.put("service", request.getInterfaceName());
            headers.put("host", host);
            // ts is set before signing, so it stays on the request even if signing fails.
            request.addRequestProp("ts", ts);
            Signer signer = new Signer(key, signature);
            Signature realSignature;
            // The method and URI are empty; the headers list has no request-target entry, so only
            // header values are signed.
            realSignature = signer.sign("", "", headers);
            request.addRequestProp("x-sofagw-authorization", realSignature.toString());
        } catch (IOException e) {
            // On failure, the interface, ak and host are logged and the request proceeds without
            // an authorization property.
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_SIGNATURE_SIGN_ERROR, request.getInterfaceName(),
                    gatewayAk, host)
                , e);
        }
    }
}
