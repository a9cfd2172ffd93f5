/*
 * Completes an auth log record and writes it as JSON. The consumer app and IP come from the
 * current tracer span's "remote.app" and "remote.ip" tags. The provider IP comes from the local
 * address in the RPC internal context. Any exception while gathering these, including when there
 * is no current span, is logged and swallowed, so auth handling is never interrupted by logging.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.remoting.util.StringUtils;
import com.alipay.sofa.rpc.common.utils.NetUtils;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.model.provider.AuthLogModel;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * auth log
 */
public class AuthLogUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthLogUtils.class);

    private static final String ERROR_MSG = "The request is intercepted by the authentication, AuthLogModel: ";

    private final Gson gson = new Gson();


    public void logForAuth(AuthLogModel authLogModel) {
        try {
            RpcInternalContext context = RpcInternalContext.getContext();
            InetSocketAddress address = context.getLocalAddress();

            SofaTraceContext sofaTraceContext = SofaTraceContextHolder
                    .getSofaTraceContext();
            SofaTracerSpan tracerSpan = sofaTraceContext.getCurrentSpan();
            Map<String, String> tagsWithStr = tracerSpan.getTagsWithStr();
            authLogModel
                    .setConsumerApp(tagsWithStr.get("remote.app"))
                    .setConsumerIp(tagsWithStr.get("remote.ip")).setProviderIp(NetUtils.toIpString(address));

            // The match is exact and case-sensitive; a null or any other mode is logged at error
            // level.
            if (StringUtils.equals("OBSERVER", authLogModel.getMode())) {
                LOGGER.warn(ERROR_MSG + gson.toJson(authLogModel));
            } else {
                LOGGER.error(ERROR_MSG + gson.toJson(authLogModel));
            }

        } catch (Exception e) {
            LOGGER.error("logRequestContext exception", e);
        }

    }

}
