/*
 * Records routing details about the target and the local side as RPC context attachments, but only
 * when the context holds a zone address context, and then forwards the call. If a provider has
 * already been chosen, it first sets the elastic flag, the uid and the zproxy target zone. It then
 * resolves the target zone, IDC and city and, in zone mode, the current IDC and zone. These keys
 * (_targetZone, _targetIdc, _targetCity, _uid, _Elastic, _currentZone) are the ones the consumer
 * tracer filter reads into span tags.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.routeclient.IdcInfo;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;

/**
 * 消费端特殊过滤器
 */
@Extension(value = "consumerSpecial", order = -9500)
@AutoActive(consumerSide = true)
public class EnterpriseConsumerSpecialFilter extends Filter {

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        return true;
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {

        RpcInternalContext rpcInternalContext = RpcInternalContext.getContext();

        ZoneAddressContext ctx = (ZoneAddressContext) rpcInternalContext.getAttachment("_elastic_context");
        // Without the zone context nothing is recorded, and the call is forwarded as is.
        if (ctx == null) {
            return invoker.invoke(request);
        }
        ProviderInfo targetURL = null;
        // The elastic, uid and zproxy target-zone attachments are written only when a provider is
        // already set in the context. The target and current details below are handled either way.
        if (rpcInternalContext.getProviderInfo() != null) {
            targetURL = rpcInternalContext.getProviderInfo();

            //如果单元化，nameServer域名未生效或者未接路由等场景，默认为非弹力客户端
            if (!EnterpriseZoneClientHolder.isZoneMode()) {
                //默认固定机房
                rpcInternalContext.setAttachment("_Elastic", "F");
            } else {
                // In zone mode the elastic flag comes from the zone context. Outside zone mode the
                // branch above fixes it to "F".
                rpcInternalContext.setAttachment("_Elastic", ctx.getIsElastic());
            }

            if (null != ctx.getUid()) {
                // The same uid is stored under two keys, _uid and _zproxyUID.
                rpcInternalContext.setAttachment("_uid", ctx.getUid());
                rpcInternalContext.setAttachment("_zproxyUID", ctx.getUid());
            }

            //填充弹性字段
            fillElastic(request, rpcInternalContext);

            if (null != ctx.getTargetZone()) {
                rpcInternalContext.setAttachment("_zproxyTargetZone", ctx.getTargetZone());
            }
        }

        // 正常调用
        String tldc = StringUtils.EMPTY;
        String tzone = StringUtils.EMPTY;
        String tcity = StringUtils.EMPTY;
        String appName = ctx.getAppName();

        if (targetURL != null) {
            // The provider's static zone attribute is tried first. In zone mode, a blank result
            // falls back to whatever _targetZone attachment the context already holds.
            tzone = judgeZoneFromIp(targetURL);
        }
        if (EnterpriseZoneClientHolder.isZoneMode() && StringUtils.isBlank(tzone)) {
            tzone = (String) rpcInternalContext.getAttachment("_targetZone");
        }

        if (EnterpriseZoneClientHolder.isZoneMode()) {
            IdcInfo idc = EnterpriseZoneClientHolder.queryIdcInfo(appName, tzone);
            // When no IDC is found for this app and zone, the target IDC and city stay empty
            // strings.
            if (idc != null) {
                tldc = idc.getName();
                tcity = idc.cityIdcInfoGet().getName();
            }
        }

        // A null zone, which can come from the static attribute or from the fallback attachment,
        // is stored as an empty string.
        rpcInternalContext.setAttachment("_targetZone", tzone != null ? tzone : StringUtils.EMPTY);
        rpcInternalContext.setAttachment("_targetIdc", tldc);
        rpcInternalContext.setAttachment("_targetCity", tcity);

        if (EnterpriseZoneClientHolder.isZoneMode()) {
            // The current IDC is looked up for this app in its own zone and set only if found.
            // _currentZone is set whenever zone mode is on.
            IdcInfo idcInfo = EnterpriseZoneClientHolder.queryIdcInfo(appName, EnterpriseZoneClientHolder.getSelfZone());
            if (null != idcInfo) {
                rpcInternalContext.setAttachment("_currentIdc", idcInfo.getName());
            }
            rpcInternalContext.setAttachment("_currentZone", EnterpriseZoneClientHolder.getSelfZone());
        }

        return invoker.invoke(request);
    }

    /**
     * This hook is empty here, and subclasses can override it to add elastic fields. It runs only
     * when a provider is set in the context.
     */
    protected void fillElastic(SofaRequest request, RpcInternalContext rpcInternalContext) {

    }


    /**
     * Returns an empty string when no provider is given. Otherwise it returns whatever the
     * provider's zone attribute holds.
     */
    private String judgeZoneFromIp(ProviderInfo targetURL) {
        String zone = StringUtils.EMPTY;
        if (targetURL != null) {
            zone = targetURL.getStaticAttr("zone");
        }
        return zone;
    }

}
