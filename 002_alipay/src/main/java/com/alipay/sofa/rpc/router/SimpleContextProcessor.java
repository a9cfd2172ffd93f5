/*
 * Builds the ZoneAddressContext used for zone routing from a consumer call. In zone mode a uid is
 * taken either from LdcProviderManager's route-id extraction for ordinary calls, or from an
 * AlipayGenericContext found among generic-call arguments. A non-blank uid is resolved through
 * EnterpriseZoneClientHolder to a zone, whose zone name, data-center name and city IDC name become
 * the target zone, data center and region, and the LDC switch is set. Without a uid, the context
 * carries only the app name.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.routeclient.CityIdcInfo;
import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.sofa.rpc.api.AlipayGenericContext;
import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ldc.LdcProviderManager;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

public class SimpleContextProcessor {

    public static ZoneAddressContext createAddressContext(SofaRequest request, ConsumerConfig consumerConfig) {
        ZoneAddressContext context = new ZoneAddressContext();
        String appName = consumerConfig.getAppName();
        context.setAppName(appName);


        // The uid stays null outside zone mode, so the context gets no targets in that case.
        String uid = null;
        if (EnterpriseZoneClientHolder.isZoneMode()) {
            if (!consumerConfig.isGeneric()) {
                ZoneRouteParserContext routeContext = getRouteContext(request, consumerConfig);
                uid = routeContext.getUid();
            } else {
                GenericContext genericContext = getGenericContext(request);
                // An exact class match is required, so a subclass of AlipayGenericContext
                // contributes no uid.
                if (genericContext.getClass() == AlipayGenericContext.class) {
                    AlipayGenericContext alipayGenericContext = (AlipayGenericContext) genericContext;
                    if (StringUtils.isNotBlank(alipayGenericContext.getUid())) {
                        uid = alipayGenericContext.getUid();
                    }
                }
            }
        }

        if (StringUtils.isNotBlank(uid)) {
            ZoneInfo targetZone = EnterpriseZoneClientHolder.getZoneInfByUid(uid, appName);
            // A uid that maps to no zone is treated as an error rather than falling back to
            // untargeted routing.
            if (targetZone == null) {
               throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_TARGET_ZONE_EMPTY));
            }
            context.setTargetZone(targetZone.getZoneName());
            // The LDC switch is set only together with a non-blank target zone, which
            // DsrRegistryRouter relies on when it routes by zone.
            context.setLdcSwitch(true);
            context.setUid(uid);
            //用于支持混合云，gateway的接口调用。
            context.setTargetDataCenter(targetZone.getIdcName());
            // The region is derived through the chain zone, then its IDC, then that IDC's city IDC
            // name; HybridCloudGatewayRouter compares this value with the local region.
            IdcInfo idcInfo = targetZone.zoneIdcGet();
            CityIdcInfo cityIdcInfo = idcInfo.cityIdcInfoGet();
            context.setTargetRegion(cityIdcInfo.getName());
        }
        return context;

    }

    private static ZoneRouteParserContext getRouteContext(SofaRequest sofaRequest, ConsumerConfig consumerConfig) {
        ZoneRouteParserContext zoneRouteParserContext = new ZoneRouteParserContext();
        // The uid is set only when extraction succeeds and yields a non-blank route id; otherwise
        // getUid returns whatever the fresh context holds.
        LdcRouteJudgeResult ldcRouteJudgeResult = LdcProviderManager.getInstance().extractRouteId(consumerConfig, sofaRequest);
        if (ldcRouteJudgeResult.isSuccess()) {
            if (StringUtils.isNotBlank(ldcRouteJudgeResult.getRouteId())) {
                zoneRouteParserContext.setUid(ldcRouteJudgeResult.getRouteId());
            }
        }
        return zoneRouteParserContext;
    }

    /**
     * 按泛化调用参数个数取出 GenericContext
     */
    private static GenericContext getGenericContext(SofaRequest sofaRequest) {
        Object[] genericArgs = sofaRequest.getMethodArgs();
        // Three arguments carry no context; with four, the fourth is used only if it is a
        // GenericContext; with five or more, the fifth is cast directly.
        if (genericArgs.length == 3) {
            return GenericContext.EMPTY_GENERIC_CONTEXT;
        } else if (genericArgs.length == 4) {
            if (genericArgs[3] instanceof GenericContext) {
                return (GenericContext) genericArgs[3];
            }
            return GenericContext.EMPTY_GENERIC_CONTEXT;
        } else {
            // The cast assumes index 4 holds a GenericContext; for example, a five-argument call
            // with a context in the last slot returns that context.
            return (GenericContext) genericArgs[4];
        }
    }


}
