/*
 * Checks each request on the provider side with an authenticator built from dynamic configuration.
 * A refused request gets an error response and is never passed to the next invoker. needToLoad
 * must run before invoke: it reads the dynamicAlias parameter, builds the authenticator through
 * buildAuthenticator and initAuthenticator, and stores it in the field that invoke reads. An empty
 * alias, or any failure while building, makes needToLoad return false so the filter is not loaded.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.auth.Authenticator;
import com.alipay.sofa.rpc.auth.EnterpriseAuthenticator;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManager;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManagerFactory;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

/**
 * filter middleware procedure.
 */
@Extension(value = "auth", order = -5000)
@AutoActive(providerSide = true)
public class AuthFilter extends Filter {

    private static final Logger LOGGER        = LoggerFactory.getLogger(AuthFilter.class);

    /** deny message */
    public static final String  ACCESS_DENY_MESSAGE = "Access rejected by the target service's authentication rules.";

    /** 安全管控鉴权器 */
    protected Authenticator     enterpriseAuthenticator;

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        AbstractInterfaceConfig config = invoker.getConfig();

        String alias = config.getParameter("dynamicAlias");
        if (StringUtils.isEmpty(alias)) {
            LOGGER.warn("dynamic config is null, do not need load auth filter");
            return false;
        } else {
            // The field is overwritten on every call, so invoke uses whichever authenticator was
            // stored last.
            enterpriseAuthenticator = buildAuthenticator(config, alias);

            return enterpriseAuthenticator != null;
        }
    }

    protected Authenticator buildAuthenticator(AbstractInterfaceConfig config, String alias) {
        Authenticator enterpriseAuthenticator = null;
        try {
            DynamicConfigManager dynamicConfigManager = DynamicConfigManagerFactory
                .getDynamicManager(config.getAppName(), alias);

            enterpriseAuthenticator = initAuthenticator(dynamicConfigManager);
        } catch (Exception e) {
            // Any exception from getting the manager or creating the authenticator is logged and
            // turned into a null return, which needToLoad treats as "do not load".
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_DYNAMIC_MANAGER_LOAD), e);
        }
        return enterpriseAuthenticator;
    }

    /**
     * Subclasses can override this to supply another authenticator built over the same dynamic
     * config manager.
     */
    protected Authenticator initAuthenticator(DynamicConfigManager dynamicConfigManager) {
        return new EnterpriseAuthenticator(dynamicConfigManager);
    }

    @Override
    public SofaResponse invoke(FilterInvoker filterInvoker, SofaRequest sofaRequest)
                                                                                    throws SofaRpcException {
        boolean result;
        try {
            // Any throwable from authentication, errors included, counts as a denial, so a failing
            // check never lets the request through.
            result = enterpriseAuthenticator.authenticate(sofaRequest);
        } catch (Throwable throwable) {
            result = false;
            LOGGER.error("authenticate error unexpected and then reject the request.", throwable);
        }

        if (result) {
            return filterInvoker.invoke(sofaRequest);
        } else {
            // A denial is returned as a normal response carrying ACCESS_DENY_MESSAGE rather than
            // thrown as an exception.
            SofaResponse response = new SofaResponse();
            response.setErrorMsg(ACCESS_DENY_MESSAGE);
            return response;
        }
    }
}
