package com.alipay.mobilegw.rpcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alipay.mobilegw.adapterservice.annotation.OperationType;

import stubs.servers.MobileGatewayServer;

/**
 * Runs the RPC client against a test gateway server with request encryption switched on. Both
 * interface methods map to the same operation type, one with RpcVersion 2, so a single handler
 * answers both versions. The handler counts its calls, which shows a refused request never reached
 * it. Each test builds a new client through service.
 */
public class MgssTest {

    public interface EchoService {
        @OperationType("demo.echo")
        String echo(String text);

        @OperationType("demo.echo")
        @RpcVersion(2)
        String echoV2(String text);
    }

    private static MobileGatewayServer gateway;
    private static final AtomicInteger calls = new AtomicInteger();

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new MobileGatewayServer(0, "secret").register("demo.echo", args -> {
            calls.incrementAndGet();
            return "echo: " + args.get(0);
        });
    }

    @AfterClass
    public static void stopGateway() {
        gateway.close();
    }

    private static EchoService service(String crypto, String pubKey) {
        RpcClient client = new RpcClient().gateway(gateway.getUrl()).setSignSetting("app", "secret")
            .setCrypto(crypto).setPubKey(pubKey);
        return RpcServiceFactory.getRpcService(EchoService.class, client);
    }

    @Test
    public void encryptedCallsRoundTrip() {
        // rsa with the gateway's own public key is the working setting; non-ASCII text checks that
        // the encrypted body keeps its characters.
        EchoService service = service("rsa", gateway.getPublicKey());
        assertEquals("echo: 你好 v1", service.echo("你好 v1"));
        assertEquals("echo: 你好 v2", service.echoV2("你好 v2"));
    }

    @Test
    public void unimplementedCryptTypeIsRefused() {
        int before = calls.get();
        try {
            service("ecc", gateway.getPublicKey()).echo("x");
            fail();
        } catch (RpcException e) {
            assertEquals(5000, e.getResultStatus());
        }
        // An unchanged counter shows the ecc request was refused before the handler ran.
        assertEquals(before, calls.get());
    }
}
