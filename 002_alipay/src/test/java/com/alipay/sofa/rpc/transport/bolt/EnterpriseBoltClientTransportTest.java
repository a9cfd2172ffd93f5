/*
 * Checks that the bolt client transport adds gateway properties to each request before sending,
 * and checks the gateway header helper directly for the tri protocol, a missing secret and a
 * missing host. Signatures are parsed and verified with the HTTP signatures library over host,
 * service and ts, with the same empty method and path on both sides. The transport is built by
 * reflection from the extension registered as bolt. Each send is expected to throw
 * RemotingException, and only the properties left on the request are inspected.
 */
package com.alipay.sofa.rpc.transport.bolt;

import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.transport.ClientTransport;
import com.alipay.sofa.rpc.transport.ClientTransportConfig;
import org.junit.Test;
import org.tomitribe.auth.signatures.Signature;
import org.tomitribe.auth.signatures.Verifier;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The "bolt" client transport signs each call for the gateway before sending it.
 */
public class EnterpriseBoltClientTransportTest {

    @Test
    public void syncAndAsyncCallsCarryAGatewaySignatureThatVerifiesOnlyWithTheSameKey() throws Exception {
        ConsumerConfig<Object> consumer = gatewayConsumer("ak1", "secret-1");
        EnterpriseBoltClientTransport transport = transport(consumer);
        SofaRequest sync = request();
        try {
            transport.doInvokeSync(sync, new InvokeContext(), 1000);
            fail();
        } catch (RemotingException expected) {
            // the stand-in transport has no network; the properties were added before sending
        }
        assertEquals("echo.gw", sync.getRequestProp("host"));
        assertNull(sync.getRequestProp("service"));
        // The signature header carries the key id; the verification below rebuilds the signed
        // headers, taking ts from the request because it is set per call.
        Signature signature = Signature.fromString((String) sync.getRequestProp("x-sofagw-authorization"));
        assertEquals("ak1", signature.getKeyId());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("host", "echo.gw");
        // service is part of the signed headers even though this bolt request carries no service
        // property, so the verifier has to add the interface name itself.
        headers.put("service", "com.acme.EchoService");
        headers.put("ts", (String) sync.getRequestProp("ts"));
        assertTrue(new Verifier(new SecretKeySpec("secret-1".getBytes(), "HmacSHA256"), signature).verify("", "", headers));
        // A different secret must fail, showing the HmacSHA256 signature depends on the secret and
        // not only on the key id.
        assertFalse(new Verifier(new SecretKeySpec("secret-2".getBytes(), "HmacSHA256"), signature).verify("", "", headers));

        SofaRequest async = request();
        try {
            transport.doInvokeAsync(async, null, new InvokeContext(), 1000);
            fail();
        } catch (RemotingException expected) {
            // as above
        }
        // The async path is checked only for the presence of a string signature.
        assertTrue(async.getRequestProp("x-sofagw-authorization") instanceof String);
    }

    @Test
    public void triCallsNameTheServiceAndCallsWithoutHostOrKeysAreNotSigned() throws Exception {
        SofaRequest tri = request();
        com.alipay.sofa.rpc.util.GatewayHeaderUtil.gatewayInvokeAdditionProperties(tri,
            gatewayConsumer("ak1", "secret-1").setProtocol("tri"));
        assertEquals("com.acme.EchoService", tri.getRequestProp("service"));

        SofaRequest noKey = request();
        com.alipay.sofa.rpc.util.GatewayHeaderUtil.gatewayInvokeAdditionProperties(noKey, gatewayConsumer("ak1", null));
        assertEquals("echo.gw", noKey.getRequestProp("host"));
        // An ak without an sk still sets host but leaves the call unsigned.
        assertNull(noKey.getRequestProp("x-sofagw-authorization"));

        SofaRequest noHost = request();
        com.alipay.sofa.rpc.util.GatewayHeaderUtil.gatewayInvokeAdditionProperties(noHost,
            gatewayConsumer("ak1", "secret-1").setParameter("gateway.host", null));
        // Without gateway.host no property at all is added, not even ts.
        assertTrue(noHost.getRequestProps().isEmpty());
    }

    private static EnterpriseBoltClientTransport transport(ConsumerConfig<Object> consumer) throws Exception {
        Constructor<? extends ClientTransport> constructor = ExtensionLoader.getExtensionClasses(ClientTransport.class)
            .get("bolt").getDeclaredConstructor(ClientTransportConfig.class);
        // setAccessible lets the constructor be called even if it is not public; the cast below
        // fails if bolt maps to another transport class.
        constructor.setAccessible(true);
        return (EnterpriseBoltClientTransport) constructor.newInstance(new ClientTransportConfig().setConsumerConfig(consumer));
    }

    private static ConsumerConfig<Object> gatewayConsumer(String ak, String sk) {
        return new ConsumerConfig<Object>().setInterfaceId("com.acme.EchoService").setParameter("gateway.ak", ak)
            .setParameter("gateway.sk", sk).setParameter("gateway.host", "echo.gw");
    }

    private static SofaRequest request() {
        SofaRequest request = new SofaRequest();
        request.setInterfaceName("com.acme.EchoService");
        request.setMethodName("echo");
        return request;
    }
}
