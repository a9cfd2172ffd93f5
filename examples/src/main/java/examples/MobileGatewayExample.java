package examples;

import com.alipay.mobilegw.adapterservice.annotation.OperationType;
import com.alipay.mobilegw.rpcclient.AutoLoginIntercepotr;
import com.alipay.mobilegw.rpcclient.RpcClient;
import com.alipay.mobilegw.rpcclient.RpcServiceFactory;
import com.alipay.mobilegw.rpcclient.RpcVersion;

import stubs.servers.MobileGatewayServer;

/**
 * 003: typed gateway calls (V1 and V2) against the gateway stand-in; the first call needs a login,
 * which the auto-login interceptor does before retrying. The last call goes encrypted ("mgss").
 */
public class MobileGatewayExample {

    /** The gateway operations this example calls. */
    public interface OrderService {
        @OperationType("example.order.total")
        int total(int price, int quantity);

        @OperationType("example.order.describe")
        @RpcVersion(2)
        String describe(String item, int quantity);
    }

    public static void main(String[] args) throws Exception {
        try (MobileGatewayServer gateway = new MobileGatewayServer(0, "example-secret")) {
            gateway.register("example.order.total", true, null,
                    a -> (Integer) a.get(0) * (Integer) a.get(1))
                .register("example.order.describe", a -> a.get(1) + " x " + a.get(0))
                .addAccount("buyer@example.com", "s3cret", "2088000000000001");

            RpcClient client = new RpcClient().gateway(gateway.getUrl()).setSignSetting("example-app", "example-secret");
            client.addInterceptor(new AutoLoginIntercepotr("buyer@example.com", "s3cret", client));
            OrderService orders = RpcServiceFactory.getRpcService(OrderService.class, client);

            System.out.println("V1 total(12, 3), made before login = " + orders.total(12, 3));
            System.out.println("V2 describe(\"apple\", 4) = " + orders.describe("apple", 4));

            // the same call encrypted ("mgss") with the gateway's RSA public key
            RpcClient secure = new RpcClient().gateway(gateway.getUrl()).setSignSetting("example-app", "example-secret")
                    .setCrypto("rsa").setPubKey(gateway.getPublicKey());
            OrderService secureOrders = RpcServiceFactory.getRpcService(OrderService.class, secure);
            System.out.println("encrypted V2 describe(\"pear\", 2) = " + secureOrders.describe("pear", 2));
        }
    }
}
