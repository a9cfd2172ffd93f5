package com.alipay.mobilegw.rpcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alipay.mobilegw.adapterservice.annotation.DataType;
import com.alipay.mobilegw.adapterservice.annotation.OperationType;
import com.google.protobuf.StringValue;

import stubs.servers.MobileGatewayServer;

/**
 * Exercises the RPC client against a test gateway server: typed proxies over JSON and protobuf,
 * untyped execute calls, error statuses turned into RpcException, login and unify login, and the
 * auto-login interceptors. The handlers are registered once for the class, and demo.add counts its
 * calls so tests can show that a failing request never reached it. setUp gives each test a fresh
 * client, so login state and interceptors added in one test do not carry into the next.
 */
public class RpcClientTest {

    public interface DemoService {
        @OperationType("demo.add")
        int add(int a, int b);

        @OperationType("demo.greet")
        @RpcVersion(2)
        String greet(String name, int times);

        @OperationType("demo.upper")
        StringValue upper(StringValue text);

        @OperationType("demo.move")
        @RpcVersion(2)
        @DataType(DataType.Type.PROTOBUF)
        Point move(Point point);

        @OperationType("demo.balance")
        int balance(String account);
    }

    public static class Point {
        int x;
        int y;
    }

    private static MobileGatewayServer gateway;
    private static final AtomicInteger calls = new AtomicInteger();
    private RpcClient client;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new MobileGatewayServer(0, "secret")
            .register("demo.add", args -> {
                calls.incrementAndGet();
                return (Integer) args.get(0) + (Integer) args.get(1);
            })
            .register("demo.greet", args -> {
                if ("nobody".equals(args.get(0))) {
                    throw new MobileGatewayServer.Failure(3001, "无此用户 nobody", "请先注册");
                }
                // e.g. greet("bob", 2) joins two copies of "hi bob" with a space into "hi bob hi
                // bob".
                return String.join(" ", Collections.nCopies((Integer) args.get(1), "hi " + args.get(0)));
            })
            .register("demo.upper", false, StringValue.class,
                args -> StringValue.of(((StringValue) args.get(0)).getValue().toUpperCase()))
            .register("demo.move", false, Point.class, args -> {
                Point point = (Point) args.get(0);
                point.x++;
                point.y--;
                return point;
            })
            .register("demo.balance", true, null, args -> args.get(0).toString().length() * 100)
            .addAccount("alice", "pa55", "2088001");
    }

    @Before
    public void setUp() {
        client = new RpcClient().gateway(gateway.getUrl()).setSignSetting("app", "secret");
    }

    @AfterClass
    public static void stopGateway() {
        gateway.close();
    }

    private DemoService service() {
        return RpcServiceFactory.getRpcService(DemoService.class, client);
    }

    @Test
    public void typedProxyCallsV1AndV2Json() {
        assertEquals(5, service().add(2, 3));
        assertEquals("hi bob hi bob", service().greet("bob", 2));
        DemoService service = service();
        // A set holding the same proxy twice must equal a one-element set, so the proxy's equals
        // and hashCode must treat it as equal to itself.
        assertEquals(Collections.singleton(service), new HashSet<>(Arrays.asList(service, service)));
    }

    @Test
    public void typedProxyCallsV2Protobuf() {
        assertEquals("ABC", service().upper(StringValue.of("abc")).getValue());
        Point point = new Point();
        point.x = 1;
        point.y = 7;
        Point moved = service().move(point);
        assertEquals(2, moved.x);
        // The handler adds 1 to x and subtracts 1 from y, so (1, 7) comes back as (2, 6).
        assertEquals(6, moved.y);
    }

    @Test
    public void untypedExecuteOverV2AndGet() {
        // execute returns the raw JSON text of the result, so the string comes back with its
        // quotes.
        assertEquals("\"hi ann\"", client.execute("demo.greet", "[\"ann\",1]"));
        assertEquals("9", client.execute("demo.add", "[4,5]", Collections.singletonMap("httpGet", "true")));
    }

    @Test
    public void failureStatusBecomesRpcExceptionWithMemoAndTips() {
        try {
            service().greet("nobody", 1);
            fail();
        } catch (RpcException e) {
            assertEquals(3001, e.getResultStatus());
            assertEquals("无此用户 nobody", e.getMemo());
            assertEquals("请先注册", e.getTips());
        }
        // Same app key with a wrong secret; the call fails with the gateway's SIGN_ERROR status.
        assertStatus(MobileGatewayServer.SIGN_ERROR, new RpcClient().gateway(gateway.getUrl()).setSignSetting("app", "wrong"));
    }

    @Test
    public void missingAppSecretAndHttpErrorFailTheCall() {
        int before = calls.get();
        assertStatus(5000, new RpcClient().gateway(gateway.getUrl()));
        RpcClient missing = new RpcClient().gateway(gateway.getUrl() + "/missing").setSignSetting("app", "secret");
        assertStatus(5000, missing);
        // the failed call gives its connection back to the pool
        assertEquals(0, ((PoolingClientConnectionManager) missing.getHttpClient().getConnectionManager()).getTotalStats().getLeased());
        assertEquals(before, calls.get());
        // Without a sign setting, execute returns null where the typed proxy threw RpcException
        // with 5000.
        assertNull(new RpcClient().gateway(gateway.getUrl()).execute("demo.add", "[1,2]"));
    }

    private void assertStatus(int status, RpcClient rpcClient) {
        assertStatus(status, () -> RpcServiceFactory.getRpcService(DemoService.class, rpcClient).add(1, 2));
    }

    private static void assertStatus(int status, Runnable call) {
        try {
            call.run();
            fail();
        } catch (RpcException e) {
            assertEquals(status, e.getResultStatus());
        }
    }

    @Test
    public void loginAndUnifyLoginOpenASession() {
        assertStatus(2000, () -> service().balance("abc"));
        assertFalse(BaseServiceUtil.login("alice", "wrong", client));
        assertTrue(BaseServiceUtil.login("alice", "pa55", client));
        // Only the login changed between this call and the 2000 above; 300 is 3 characters times
        // 100.
        assertEquals(300, service().balance("abc"));

        RpcClient other = new RpcClient().gateway(gateway.getUrl()).setSignSetting("app", "secret");
        assertFalse(BaseServiceUtil.unifyLogin("bob", "pa55", other));
        assertTrue(BaseServiceUtil.unifyLogin("alice", "pa55", other));
        // bob has no account on the gateway, so unify login fails; "abcd" then gives 4 times 100.
        assertEquals(400, RpcServiceFactory.getRpcService(DemoService.class, other).balance("abcd"));
    }

    @Test
    public void interceptorsLogInAgainOnStatus2000() {
        client.addInterceptor(new AutoLoginIntercepotr("alice", "pa55", client));
        // No explicit login here: the interceptor logs alice in on 2000, and the call ends with
        // "ab" giving 200.
        assertEquals(200, service().balance("ab"));

        RpcClient unify = new RpcClient().gateway(gateway.getUrl()).setSignSetting("app", "secret")
            .addInterceptor(new AutoUnifyLoginIntercepotr("alice", "pa55", RpcClient.instance()));
        // the retry goes through the client that logged in
        RpcClient.instance().gateway(gateway.getUrl()).setSignSetting("app", "secret");
        assertEquals(300, RpcServiceFactory.getRpcService(DemoService.class, unify).balance("abc"));
    }

    @Test
    public void failedAutoLoginsStopAtTheLimit() {
        client.addInterceptor(new AutoLoginIntercepotr("alice", "wrong", client));
        for (int i = 0; i < 3; i++) {
            // Each of the three calls still ends in 2000 and the fourth differs, so the
            // interceptor's failed logins add up across separate calls on this client.
            assertStatus(2000, () -> service().balance("ab"));
        }
        // the fourth 2000 throws inside the client, which answers no response
        assertStatus(5000, () -> service().balance("ab"));
    }
}
