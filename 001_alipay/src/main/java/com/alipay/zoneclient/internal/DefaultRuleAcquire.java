/*
 * Supplies zone, elastic and decision rule strings to the zone client and caches the fetched rules
 * in files under the user's home conf directory. Zone and decision rules come from an HTTP GET to
 * a rule server, while the elastic rule is built locally from a template. The server URL and the
 * tenant, workspace and instance headers are resolved in a fixed order: first a config registered
 * for the instance id via addConfig, then environment variables or JVM properties, then the static
 * URL and suffix set through the setters. A successful response is written to the cache file, and
 * a failed request can fall back to the last written file. All state is static and shared across
 * the process.
 */
package com.alipay.zoneclient.internal;

import com.alibaba.common.lang.StringUtil;
import com.alipay.routeclient.ConstantsStrategy;
import com.alipay.routeclient.RouteStrategyConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRuleAcquire {

    private static final Logger    logger                     = LoggerFactory
                                                                  .getLogger(DefaultRuleAcquire.class);

    /**
     * Set by setZonemngUrl; getServerUrl uses it after the registered config and the environment
     * variable, and combines it with domainSuffix when it equals the built-in short domain.
     */
    private static String          zonemngPartUrl;
    private static String          domainSuffix;

    private static final String    ZONE_INFO_URL              = "/rest/queryConfig.json?key=zoneInfo";
    private static final String    ELASTIC_RULE_URL           = "/rest/elasticRule?version=";
    private static final String    DECISION_RULE_URL          = "/rest/decisionRule?version=";
    private static final String    ORIGIN_DECISION_RULE_URL   = "/rest/originDecisionRule?version=";
    private static final String    ORIGIN_ELASTIC_RULE_URL    = "/rest/originElasticRule?version=";
    private static final String    ROUTE_RULE_FILE_NAME       = "routerule.txt";
    private static final String    ELASTIC_RULE_FILE_NAME     = "elasticRule.txt";
    private static final String    DECISION_RULE_FILE_NAME    = "decisionRule.txt";

    /**
     * Base cache directory: the user.home system property followed by "/conf/".
     */
    private static final String    FILE_DIR                   = (System.getProperty("user.home")
                                                                + "/conf/");

    private static final String    SHORT_DOMAIN               = "http://rule-server.example";

    private static final String    HEADER_TENANT_KEY          = "x-TelnoNor-Tenant";
    private static final String    HEADER_WORKSPACE_KEY       = "x-TelnoNor-Workspace";
    private static final String    HEADER_INSTANCE_KEY        = "x-TelnoNor-InstanceId";

    /**
     * Keyed by instance id; re-adding replaces the entry, and nothing here removes entries.
     */
    private static final Map<String, RouteStrategyConfig> configMap = new ConcurrentHashMap<String, RouteStrategyConfig>();

    /**
     * The version is substituted as is, without quotes, as the value of "version".
     */
    private static final String    ELASTIC_RULE_FORMAT        = "{\"elasticBiz\":{\"GZ_RPC\":{}},\"version\":%s}";
    private static final String    DEFAULT_ELASTIC_RULE_VERSION = "0000000000000";

    /**
     * A blank instance id only logs a warning and stores nothing.
     */
    public static void addConfig(RouteStrategyConfig config) {
        if (StringUtil.isNotBlank(config.getInstanceId())) {
            configMap.put(config.getInstanceId(), config);
        } else {
            logger.warn("[zoneClient] set instance config failed, instanceId is blank");
        }

    }

    public static RouteStrategyConfig getConfig(String instanceId) {
        if (StringUtil.isBlank(instanceId)) {
            return null;
        }
        return configMap.get(instanceId);
    }

    public static void setDomainSuffix(String domainSuffix) {
        DefaultRuleAcquire.domainSuffix = domainSuffix;
    }

    public static void setZonemngUrl(String zonemngUrl) {
        DefaultRuleAcquire.zonemngPartUrl = zonemngUrl;
    }

    /**
     * Synchronized on the class; a blank rule is not written, so an existing cache file is kept.
     */
    public static synchronized void writeRouteRule(String instanceId, String rule) {
        if (StringUtil.isNotBlank(rule)) {
            String filePath = getFilePath(instanceId, ROUTE_RULE_FILE_NAME);
            writeFile(filePath, rule);
        }
    }

    /**
     * 获取默认路由规则数据
     */
    public static String getRule(RouteStrategyConfig routeStrategyConfig,
                                 DefaultRouteCoordinator routeCoordinator) {
        // Sources are tried in this order: the coordinator's DRM value, then an HTTP request, then
        // the local cache file when the request fails.
        String instanceId = routeStrategyConfig.getInstanceId();
        String filePath = getFilePath(instanceId, ROUTE_RULE_FILE_NAME);

        String zoneInfo = routeCoordinator.getZoneInfo();
        logger.info("get default rule {} from DRM", zoneInfo);
        if (!StringUtil.isBlank(zoneInfo)) {
            // The DRM value is also persisted, so the route rule file stays current for later file
            // fallbacks.
            writeFile(filePath, zoneInfo);
            return zoneInfo;
        }

        logger.info("no default value found from DRM, fallback to get from zonemng");

        // The config's full URL takes precedence over the URL resolved by getServerUrl.
        String zonemngUrl = routeStrategyConfig.getZonemngAllUrl();

        if (StringUtil.isBlank(zonemngUrl)) {
            zonemngUrl = getServerUrl(instanceId);
        }
        if (!StringUtil.isBlank(zonemngUrl)) {
            // For example, base "<base>" and zone "GZ00A" give
            // "<base>/rest/queryConfig.json?key=zoneInfo&zone=GZ00A".
            zonemngUrl = zonemngUrl + ZONE_INFO_URL + "&zone="
                         + ConstantsStrategy.LOCAL_ZONE_NAME;
            Map<String, String> header = buildHeader(routeStrategyConfig.getInstanceId());

            // 1000 ms read timeout; a null or blank result falls back to the cached file, which is
            // itself null if the file cannot be read.
            String result = sendHttpRequest(zonemngUrl, 1000, filePath, header);
            if (StringUtil.isBlank(result)) {
                result = readFile(filePath);
            } else {
                writeFile(filePath, result);
            }

            return result;
        } else {

            logger.warn("zonemngUrl未配置, zoneclient规则没有默认值!");
        }
        return null;
    }

    /**
     * Makes no request and uses only the version; a null version gives
     * {"elasticBiz":{"GZ_RPC":{}},"version":0000000000000}.
     */
    public static String getElasticRule(String version, boolean unCompress, boolean isReadLocal,
                                        String instanceId) {
        if (version == null) {
            version = DEFAULT_ELASTIC_RULE_VERSION;
        }
        return String.format(ELASTIC_RULE_FORMAT, version);
    }

    /**
     * A null version is sent as an empty value. With unCompress the decompressing endpoint is used
     * and the body is gunzipped before it is saved; otherwise the original endpoint's body is
     * saved as is. The read timeout is 2000 ms.
     */
    public static String getDecisionRule(String version, boolean unCompress, boolean isReadLocal,
                                         String instanceId) {
        if (version == null) {
            version = "";
        }
        String zonemngUrl = getServerUrl(instanceId);
        if (StringUtil.isNotBlank(zonemngUrl)) {
            String uri = unCompress ? DECISION_RULE_URL : ORIGIN_DECISION_RULE_URL;
            String filePath = getFilePath(instanceId, DECISION_RULE_FILE_NAME);
            zonemngUrl = zonemngUrl + uri + version;
            Map<String, String> headers = buildHeader(instanceId);
            String decisionRule = sendHttpRequest(zonemngUrl, 2000, filePath, headers);
            if (StringUtil.isNotBlank(decisionRule)) {
                if (unCompress) {
                    try {
                        decisionRule = GzipUtil.unCompress(decisionRule);
                    } catch (Exception e) {
                        logger.error("解压缩决策规则文件异常!", e);
                        return decisionRule;
                    }
                }
                writeFile(filePath, decisionRule);
                return decisionRule;
            }
            // A blank or failed response is returned as is, unless isReadLocal is set, in which
            // case the cached file's content is returned (null if it is unreadable).
            if (isReadLocal) {
                decisionRule = readFile(filePath);
            }
            return decisionRule;
        } else {
            logger.error("zonemngUrl未配置, zoneclient规则没有默认值!");
            throw new RuntimeException("zonemngUrl未配置, zoneclient规则没有默认值");
        }
    }

    /**
     * 公用拉取http请求
     */
    private static String sendHttpRequest(String requestUrl, int soTimeout, String fileName,
                                          Map<String, String> header) {
        HttpMethod method = null;
        try {
            HttpClient client = new HttpClient();
            // 设置连接超时 1s
            client.getHttpConnectionManager().getParams().setConnectionTimeout(1000);
            method = new GetMethod(requestUrl);
            // 设置读取超时
            method.getParams().setSoTimeout(soTimeout);
            if (header != null) {
                for (String key : header.keySet()) {
                    method.addRequestHeader(key, header.get(key));
                }
            }
            // 采用重试机制，最大三次
            DefaultHttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(3, false);
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retryHandler);

            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                throw new Exception("拉取配置失败, status=" + statusCode);
            }
            return method.getResponseBodyAsString();
        } catch (Exception e) {
            logger.error("从zonemng拉取配置" + fileName + "出现异常, url=" + requestUrl, e);
            return null;
        } finally {
            // Runs after the return value has been read, so the body is already in hand when the
            // connection is released on every path.
            if (method != null) {
                // 释放连接
                method.releaseConnection();
            }
        }
    }

    /**
     * 读取本地文件目标配置
     */
    private static String readFile(String fileName) {
        File file = getFile(fileName);
        try {
            logger.info(String.format("从本地读取规则文件:%s", fileName));
            return FileUtils.readFileToString(file, "GBK");
        } catch (Exception e) {
            logger.warn("本地目标加载默认规则失败," + fileName, e);
            return null;
        }
    }

    /**
     * 写文件
     */
    private static void writeFile(String fileName, String content) {
        File file = getFile(fileName);
        try {
            FileUtils.writeStringToFile(file, content, "GBK");
        } catch (Exception e) {
            logger.warn("写入路由规则到文件失败," + fileName, e);
        }
    }

    /**
     * Joins the names as nested path segments; every caller here passes a single full path. An
     * empty array returns null.
     */
    private static File getFile(String... names) {
        if (names == null) {
            throw new NullPointerException("names must not be null");
        }

        File file = null;
        for (String name : names) {
            if (file == null) {
                file = new File(name);
            } else {
                file = new File(file, name);
            }
        }
        return file;
    }

    /**
     * Sleeps a random 0 to max-1 milliseconds; an interruption ends the sleep early and is only
     * logged.
     */
    private static void randomDelay(int max) {
        int random = RandomUtils.nextInt(max);
        try {
            Thread.sleep(random);
        } catch (InterruptedException e) {
            logger.error("随机延时异常", e);
        }
    }

    /**
     * For example, instance "i1" gives "<home>/conf/i1/decisionRule.txt", and a blank id gives
     * "<home>/conf/decisionRule.txt".
     */
    private static String getFilePath(String instanceId, String fileName) {
        String filePath = FILE_DIR + fileName;
        if (StringUtil.isNotBlank(instanceId)) {
            filePath = FILE_DIR + instanceId + "/" + fileName;
        }
        return filePath;
    }

    /**
     * Precedence: the registered instance config URL, then the environment variable, then the
     * built-in short domain plus the suffix, then the static URL, then the built-in short domain
     * alone. A non-blank result is always returned.
     */
    private static String getServerUrl(String instanceId) {
        // 有配置优先处理
        RouteStrategyConfig config = getConfig(instanceId);

        if (config != null && StringUtil.isNotBlank(config.getZonemngUrl())) {
            return config.getZonemngUrl();
        }
        // 取环境变量配置
        String serverUrl = System.getenv("CAFE_ENV_LDC_SERVER_URL");

        if (StringUtil.isNotBlank(serverUrl)) {
            if (serverUrl.startsWith("http")) {
                return serverUrl;
            } else {
                return "http://" + serverUrl;
            }
        } else if (StringUtil.equals(zonemngPartUrl, SHORT_DOMAIN)
                   && StringUtil.isNotBlank(domainSuffix)) {
            // "${zone}" in the suffix is replaced by the lower-cased local zone, e.g. suffix
            // ".${zone}.net" with zone "GZ00A" yields the short domain followed by ".gz00a.net".
            return zonemngPartUrl
                   + StringUtil.replace(domainSuffix, "${zone}",
                       ConstantsStrategy.LOCAL_ZONE_NAME.toLowerCase());
        } else if (StringUtil.isNotBlank(zonemngPartUrl)) {
            return zonemngPartUrl;
        } else {
            return SHORT_DOMAIN;
        }
    }

    /**
     * The registered config wins over the environment variable; the empty result makes buildHeader
     * omit the header.
     */
    private static String getWorkspace(String instanceId) {
        RouteStrategyConfig config = getConfig(instanceId);

        if (config != null && StringUtil.isNotBlank(config.getWorkspace())) {
            return config.getWorkspace();
        }

        String workspace = System.getenv("CAFE_ENV_WS_NAME");
        if (StringUtil.isNotBlank(workspace)) {
            return workspace;
        }

        return "";
    }

    private static String getTenant(String instanceId) {

        RouteStrategyConfig config = getConfig(instanceId);

        if (config != null && StringUtil.isNotBlank(config.getTenant())) {
            return config.getTenant();
        }

        String tenant = System.getenv("CAFE_ENV_TENANT_NAME");

        if (StringUtil.isNotBlank(tenant)) {
            return tenant;
        }

        return "";
    }

    /**
     * Returns the explicit id, else the com.alipay.instanceid JVM property, else an empty string.
     */
    private static String getInstanceId(String instanceId) {
        if (StringUtil.isNotBlank(instanceId)) {
            return instanceId;
        }
        instanceId = System.getProperty("com.alipay.instanceid");
        if (StringUtil.isNotBlank(instanceId)) {
            return instanceId;
        }
        return "";
    }

    /**
     * Only non-blank values become headers, so the map can be empty but is never null.
     */
    private static Map<String, String> buildHeader(String instanceId) {

        Map<String, String> headers = new HashMap<String, String>();

        String tenant = getTenant(instanceId);
        if (StringUtil.isNotBlank(tenant)) {
            headers.put(HEADER_TENANT_KEY, tenant);
        }

        String workspace = getWorkspace(instanceId);
        if (StringUtil.isNotBlank(workspace)) {
            headers.put(HEADER_WORKSPACE_KEY, workspace);
        }

        String newInstanceId = getInstanceId(instanceId);
        if (StringUtil.isNotBlank(newInstanceId)) {
            headers.put(HEADER_INSTANCE_KEY, newInstanceId);
        }
        return headers;
    }

}
