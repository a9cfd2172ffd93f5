/*
 * Tests zone-route parsing of an annotated RPC interface from start to finish. PayService is
 * parsed once into a map from method to handler, and each test asks DefaultZoneRouteParser for the
 * per-call context of one method with given arguments. The nested generator classes take uids,
 * eids and zones from the arguments or from the unique id in the properties, so each expected
 * value can be traced by hand. Other tests check that elastic methods are registered for the route
 * strategy, that @ZonePublish zone types are normalised, and that conflicting or unloadable
 * annotations are refused.
 */
package com.alipay.zoneclient.zoneapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.alipay.routeclient.ElasticMethodStateEnum;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.zoneclient.ZoneRules;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;
import com.alipay.zoneclient.zoneapi.annotation.Elastic;
import com.alipay.zoneclient.zoneapi.annotation.ZonePublish;
import com.alipay.zoneclient.zoneapi.annotation.ZoneRoute;
import com.alipay.zoneclient.zoneapi.core.DefaultZonePublishParser;
import com.alipay.zoneclient.zoneapi.core.DefaultZoneRouteParser;
import com.alipay.zoneclient.zoneapi.core.ElasticMethodHolder;
import com.alipay.zoneclient.zoneapi.core.ZoneRouteHandler;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

/**
 * Job 10: zone annotations of an RPC interface, parsed into uid, eid and target zone per call.
 */
public class ZoneRouteParserTest {

    /**
     * Binary-name prefix for the nested generator classes below; '$' is the separator
     * Class.forName expects for a nested class, so the annotation strings can be loaded by name.
     */
    private static final String P = "com.alipay.zoneclient.zoneapi.ZoneRouteParserTest$";

    @Elastic(eidGenerator = "com.alipay.zoneclient.zoneapi.DefaultEidGenerator")
    public interface PayService {
        @ZoneRoute(targetZone = "GZ00A")
        String query(String id);

        @ZoneRoute(zoneGenerator = P + "ArgZone")
        String inZone(String zone);

        /**
         * The spaces around the class name are part of the case: inUniqueZone is expected to give
         * RZ-u1, so the parser must tolerate padded generator names.
         */
        @ZoneRoute(zoneGenerator = " " + P + "UniqueidZone ")
        String inUniqueZone();

        @ZoneRoute(uidGenerator = P + "ArgUid")
        @Elastic(eidGenerator = P + "ArgEid")
        String pay(String uid, String eid);

        @ZoneRoute(uidGenerator = P + "UniqueidUid")
        String refund(String uid);

        @ZoneRoute(zoneBatchHandler = "com.alipay.zoneclient.zoneapi.ZoneBatchTest$SplitByUid")
        String batch(String uids);

        String plain();
    }

    /**
     * Sets both a fixed target zone and a uid generator on one method; parsing is expected to fail
     * because a route may use only one kind.
     */
    public interface TwoKinds {
        @ZoneRoute(targetZone = "GZ00A", uidGenerator = P + "ArgUid")
        String call(String uid);
    }

    /**
     * Names a class that cannot be loaded, so parsing is expected to fail with a
     * ClassNotFoundException as the cause.
     */
    public interface MissingGenerator {
        @ZoneRoute(zoneGenerator = "com.example.NoSuchGenerator")
        String call();
    }

    public static class ArgZone implements ZoneGenerator {
        public String generateZone(Method method, Object[] args) {
            return (String) args[0];
        }
    }

    /**
     * With the Uniqueid property set to u1 by context(), this yields RZ-u1.
     */
    public static class UniqueidZone implements ZoneGeneratorUniqueid {
        public String generateZone(Method method, Object[] args, String uniqueId, Properties properties) {
            return "RZ-" + uniqueId;
        }
    }

    public static class ArgUid implements UidGenerator {
        public String generateUid(Method method, Object[] args) {
            return (String) args[0];
        }
    }

    public static class UniqueidUid implements UidGeneratorUniqueid {
        public String generateUid(Method method, Object[] args, String uniqueid, Properties properties) {
            return args[0] + "@" + uniqueid;
        }
    }

    /**
     * Takes the second argument, so pay("12", "e1") yields eid e1; unit and properties are
     * ignored.
     */
    public static class ArgEid implements EidGenerator {
        public String generateEid(Method method, Object[] args, String unit, Properties properties) {
            return (String) args[1];
        }
    }

    /**
     * Mixed case and padding here: the parser is expected to trim and upper-case these to RZ and
     * GZ.
     */
    @ZonePublish(zoneType = { " rz ", "Gz" })
    static class Published {
    }

    /**
     * Parsed once when the class loads; the strategy test relies on this call having registered
     * payApp's elastic methods, since it does not parse PayService again.
     */
    private static final Map<Method, ZoneRouteHandler> ROUTES = DefaultZoneRouteParser.parseZoneRoute("payApp",
                                                                  PayService.class);

    private static ZoneRouteParserContext context(String name, Object... args) throws Exception {
        // Every PayService method takes only Strings, so an all-String type array of the argument
        // count finds the method; any other signature would make getMethod throw
        // NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Map<String, Object> properties = new HashMap<String, Object>();
        // ZoneRouteMap hands over the parsed handlers, and Uniqueid supplies the value u1 that the
        // Uniqueid generators receive.
        properties.put("ZoneRouteMap", ROUTES);
        properties.put("Uniqueid", "u1");
        return DefaultZoneRouteParser.getContext(PayService.class.getMethod(name, types), args, properties);
    }

    @Test
    public void zoneRouteKindsGiveTargetZone() throws Exception {
        assertEquals("GZ00A", context("query", "q1").getTargetZone());
        assertEquals("RZ01A", context("inZone", "RZ01A").getTargetZone());
        assertEquals("RZ-u1", context("inUniqueZone").getTargetZone());
        // batch uses a zone batch handler: with no zone on ZoneBatchThreadLocal the target zone is
        // null, and once a zone is set the context returns it.
        assertNull(context("batch", "12,61").getTargetZone());
        ZoneBatchThreadLocal.setZone("RZ00B");
        try {
            assertEquals("RZ00B", context("batch", "12,61").getTargetZone());
        } finally {
            // Reset in finally so the thread-local zone cannot leak into later tests on the same
            // thread.
            ZoneBatchThreadLocal.reset();
        }
        ZoneRouteParserContext plain = context("plain");
        assertNull(plain.getTargetZone());
        assertNull(plain.getUid());
    }

    @Test
    public void uidRoutesGiveUidAndEid() throws Exception {
        ZoneRouteParserContext pay = context("pay", "12", "e1");
        assertEquals("12", pay.getUid());
        assertEquals("e1", pay.getEid());
        ZoneRouteParserContext refund = context("refund", "7");
        assertEquals("7@u1", refund.getUid());
        // the interface's @Elastic gives the default eid
        assertEquals(EidConstant.DEFAULT_EID, refund.getEid());
    }

    @Test
    public void elasticMethodsAreRegisteredAndSeenByTheStrategy() {
        assertTrue(ElasticMethodHolder.contains("payApp", PayService.class.getName(), "pay"));
        assertTrue(ElasticMethodHolder.contains("payApp", PayService.class.getName(), "refund"));
        assertFalse(ElasticMethodHolder.contains("payApp", PayService.class.getName(), "query"));

        RouteStrategyConfig config = new RouteStrategyConfig();
        config.setAppName("payApp");
        config.setVipList(ZoneRules.RULE);
        ZoneRouteStrategy strategy = DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(config);
        String service = PayService.class.getName() + ":1.0";
        // Elastic rule keyed by the interface name plus ":1.0" and written with single quotes;
        // pay, query and refund get entries, plain gets none.
        config.setElasticRuleStr("{'version':'5','elasticBiz':{'RPC':{'" + service
                                 + "':{'pay':'20','query':'20','refund':'21'}}}}");
        strategy.init(config);
        String iface = PayService.class.getName();
        // Expected states: pay and refund are registered and differ only in their rule values;
        // query has an entry but no registration, giving NO_CONSISTENT; plain has neither, giving
        // NO_ELASTIC.
        assertEquals(ElasticMethodStateEnum.ELASTIC_UNDEFAULT, strategy.isElastic("payApp", iface, "pay", service));
        assertEquals(ElasticMethodStateEnum.NO_CONSISTENT, strategy.isElastic("payApp", iface, "query", service));
        assertEquals(ElasticMethodStateEnum.ELASTIC_DEFAULT, strategy.isElastic("payApp", iface, "refund", service));
        assertEquals(ElasticMethodStateEnum.NO_ELASTIC, strategy.isElastic("payApp", iface, "plain", service));
    }

    @Test
    public void zonePublishGivesZoneTypes() {
        assertEquals(Arrays.asList("RZ", "GZ"), DefaultZonePublishParser.parse(Published.class, PayService.class)
            .getZoneType());
        // ArgZone carries no @ZonePublish, so the zone type list is expected to be empty rather
        // than null.
        assertTrue(DefaultZonePublishParser.parse(ArgZone.class, ZoneGenerator.class).getZoneType().isEmpty());
    }

    @Test
    public void parserRefusesTwoRouteKindsAndUnloadableGenerators() {
        try {
            DefaultZoneRouteParser.parseZoneRoute("payApp", TwoKinds.class);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("只能配置一个值"));
        }
        try {
            DefaultZoneRouteParser.parseZoneRoute("payApp", MissingGenerator.class);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
