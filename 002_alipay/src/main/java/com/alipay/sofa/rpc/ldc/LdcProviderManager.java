/*
 * Keeps ordered sets of publish and route judges and consults them only in zone mode.
 * needToPublishToRegistry decides whether a provider is registered for the current zone.
 * extractRouteId picks a route id for a consumer call. Each register call copies the current set,
 * appends, sorts by order descending and swaps in a new LinkedHashSet, so readers iterate a fixed
 * snapshot. The first judge with a usable result decides, and later ones are not asked. The
 * constructor always adds the DRM judges, adding the default ones first only in strict mode.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcPublishJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcPublishProvider;
import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcRouteProvider;
import com.alipay.sofa.rpc.common.RpcConfigs;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LdcProviderManager {

    /**
     * Compared with equals("true"), so only that exact lowercase string turns strict mode on.
     */
    protected static String strictLdcMode = RpcConfigs.getOrDefaultValue("com.alipay.ldc.strictmode","false");
    public LdcProviderManager(){
        if (strictLdcMode.equals("true")){
            // DefaultLdcPublishProvider (order 0) sorts after DrmLdcPublishProvider (order 1), and
            // the DRM one always succeeds, so it is reached only if no earlier judge succeeds.
            registeLdcPublishProvider(new DefaultLdcPublishProvider());
            registeLdcRouteProvider(new DefaultLdcRouteProvider());
        }
        registeLdcPublishProvider(new DrmLdcPublishProvider());
        registeLdcRouteProvider(new DrmLdcRouteProvider());
    }
    /**
     * 已注册的Provider列表
     */
    private static volatile Set<LdcPublishProvider> ldcPublishProviders = new HashSet<LdcPublishProvider>();
    private static volatile Set<LdcRouteProvider> ldcRouteProviders = new HashSet<LdcRouteProvider>();

    /**
     * 注册LdcProvider
     *
     * @param routeProvider 待注册的provider
     * @return 注册成功或者失败
     */
    public synchronized boolean registeLdcRouteProvider(LdcRouteProvider routeProvider) {
        List<LdcRouteProvider> tmp = new ArrayList<LdcRouteProvider>(
                ldcRouteProviders);
        tmp.add(routeProvider);
        // Sorts by order descending; e.g. orders 0, 1000, 1 become 1000, 1, 0. Collections.sort is
        // stable, so equal orders keep registration order.
        Collections.sort(tmp, new Comparator<LdcRouteProvider>() {
            @Override
            public int compare(LdcRouteProvider o1, LdcRouteProvider o2) {
                if (o1.order() > o2.order()) {
                    return -1;
                } else if (o1.order() < o2.order()) {
                    return 1;
                }
                return 0;
            }
        });
        // A provider already present, by equals and hashCode, keeps the position of its first
        // occurrence.
        ldcRouteProviders = Sets.newLinkedHashSet(tmp);
        // Returns true even when nothing new was added.
        return true;
    }

    /**
     * Each element is registered on its own, so the set is copied and resorted once per element.
     */
    public boolean registeLdcRouteProviders(List<LdcRouteProvider> routeProviders) {
        for (LdcRouteProvider provider : routeProviders) {
            registeLdcRouteProvider(provider);
        }
        return true;
    }

    /**
     * 注册LdcProvider
     *
     * @param publishProvider 待注册的provider
     * @return 注册成功或者失败
     */
    public synchronized boolean registeLdcPublishProvider(LdcPublishProvider publishProvider) {
        // Same copy, sort and swap as for route providers.
        List<LdcPublishProvider> tmp = new ArrayList<LdcPublishProvider>(
                ldcPublishProviders);
        tmp.add(publishProvider);
        Collections.sort(tmp, new Comparator<LdcPublishProvider>() {
            @Override
            public int compare(LdcPublishProvider o1, LdcPublishProvider o2) {
                if (o1.order() > o2.order()) {
                    return -1;
                } else if (o1.order() < o2.order()) {
                    return 1;
                }
                return 0;
            }
        });
        ldcPublishProviders = Sets.newLinkedHashSet(tmp);
        return true;
    }

    public boolean registeLdcPublishProviders(List<LdcPublishProvider> publishProviders) {
        for (LdcPublishProvider provider : publishProviders) {
            registeLdcPublishProvider(provider);
        }
        return true;
    }

    public synchronized boolean unregisteLdcRouteProviders(LdcRouteProvider ldcRouteProvider) {
        // Removal relies on the provider's equals and hashCode. A copy is swapped in, so readers never see it change.
        Set<LdcRouteProvider> tmp = Sets.newLinkedHashSet(ldcRouteProviders);
        boolean removed = tmp.remove(ldcRouteProvider);
        ldcRouteProviders = tmp;
        return removed;
    }

    public synchronized boolean unregisteLdcPublishProviders(LdcPublishProvider ldcPublishProvider) {
        Set<LdcPublishProvider> tmp = Sets.newLinkedHashSet(ldcPublishProviders);
        boolean removed = tmp.remove(ldcPublishProvider);
        ldcPublishProviders = tmp;
        return removed;
    }

    public boolean needToPublishToRegistry(ProviderConfig providerConfig) {
        // Outside zone mode every provider is published.
        if (!EnterpriseZoneClientHolder.isZoneMode()) {
            // 非专有云模式不修改寻址列表
            return true;
        }
        String currentZone = EnterpriseZoneClientHolder.getSelfZone();
        // 是否需要将服务发布到寻址列表中，遍历所有的
        for (LdcPublishProvider ldcPublishProvider : ldcPublishProviders) {
            LdcPublishJudgeResult ldcPublishJudgeResult = ldcPublishProvider.zonePublish(providerConfig);
            if (ldcPublishJudgeResult.isSuccess()) {
                String cells = ldcPublishJudgeResult.getCell();
                // An empty cell list or "all" means publish in every zone.
                if (StringUtils.isEmpty(cells) || "all".equals(cells)){
                    // 未设置Cell或者配置成为all，则不修改寻址
                    return true;
                }
                // Example: cells "gz00,rz01" and zone "GZ00B": "GZ00" is a prefix, so the provider
                // is published. Only the cell is upper-cased, so the zone must be upper case to
                // match.
                String[] cellArray = StringUtils.split(cells,",");
                for (String cell : cellArray) {
                    if (currentZone.startsWith(cell.toUpperCase())) {
                        return true;
                    }
                }
                // A successful judge whose cells match no prefix blocks publishing.
                return false;
            }
        }
        // 没有provider给出结果时默认发布
        return true;
    }

    // 需要判断一下routeId为空的情况
    public LdcRouteJudgeResult extractRouteId(ConsumerConfig consumerConfig, SofaRequest sofaRequest) {
        // Starts unsuccessful and is returned as is outside zone mode or when no judge yields a
        // non-blank id.
        LdcRouteJudgeResult judgeResult = new LdcRouteJudgeResult();
        judgeResult.setSuccess(false);
        if (!EnterpriseZoneClientHolder.isZoneMode()) {
            // 非专有云模式，不处理
            return judgeResult;
        }
        for (LdcRouteProvider ldcRouteProvider : ldcRouteProviders) {
            LdcRouteJudgeResult tmpJudgeResult = ldcRouteProvider.uidGenerator(consumerConfig, sofaRequest);
            // Success alone is not enough; a blank id falls through to the next judge.
            if (tmpJudgeResult.isSuccess() && StringUtils.isNotBlank(tmpJudgeResult.getRouteId())) {
                return tmpJudgeResult;
            }
        }
        return judgeResult;
    }

    /**
     * 单例
     *
     * @return this
     */
    public static LdcProviderManager getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    private static class SingletonClassInstance {

        /**
         * The holder class is initialized on the first getInstance call, and class initialization
         * runs once, so one instance is built.
         */
        private static LdcProviderManager INSTANCE = new LdcProviderManager();
    }
}
