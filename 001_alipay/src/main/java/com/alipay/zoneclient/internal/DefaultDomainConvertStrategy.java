/*
 * Rewrites domains or URLs to carry an IDC name while a global switch is on. The host rewrite
 * itself goes to a pluggable DomainChangeStrategy, which is DefaultDomainChangeStrategy when none
 * is set, and it receives every IDC name gathered from the city IDC info. The switch and the scope
 * string are set from outside, and each update to either calls resoureChange on the registered
 * listeners. For full URLs only the host part is swapped.
 */
package com.alipay.zoneclient.internal;

import com.alipay.routeclient.CityIdcInfo;
import com.alipay.routeclient.DomainChangeStrategy;
import com.alipay.routeclient.DomainConvertStrategy;
import com.alipay.routeclient.GenerateDomainChangeListener;
import com.alipay.routeclient.IdcInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class DefaultDomainConvertStrategy implements DomainConvertStrategy {

    private static final Logger                          logger                      = LoggerFactory
                                                                                         .getLogger(DefaultDomainConvertStrategy.class);

    // 设置是否需要拼接idc
    private AtomicBoolean                                changeDomainFlag            = new AtomicBoolean(
                                                                                         false);

    // 需要拼接idc的域名范围，逗号分隔
    private String                                       idcDomainScope;

    // 域名切换监听
    private List<GenerateDomainChangeListener>           generateDomainChangeListeners;

    // 具体的转化域名策略
    private DomainChangeStrategy                         domainChangeStrategy;

    @Override
    public String generateDomain(String oldDomain, String idcName, List<CityIdcInfo> cityIdcInfo) {
        // While the switch is off, the input is returned as given, including a null domain.
        if (!changeDomainFlag.get()) {
            return oldDomain;
        }
        // A blank IDC name is treated as misconfiguration: a warning is logged and the input is
        // returned.
        if (StringUtils.hasText(idcName)) {
            // Past this point oldDomain must be non-null, because startsWith on null throws
            // NullPointerException.
            if (oldDomain.startsWith("http")) {
                try {
                    URL url = new URL(oldDomain);
                    String host = url.getHost();
                    // Only the host after "//" is replaced, as plain text; path and query stay.
                    int at = oldDomain.indexOf(host, oldDomain.indexOf("//"));
                    return oldDomain.substring(0, at) + getNewHost(host, idcName, cityIdcInfo)
                           + oldDomain.substring(at + host.length());
                } catch (MalformedURLException e) {
                    // Text such as "httpfoo" starts with "http" but fails parsing, so it is logged
                    // and returned unchanged.
                    logger.error("解析输入url失败！", e);
                    return oldDomain;
                }
            } else {
                // Input without an "http" prefix is treated as a bare host.
                return getNewHost(oldDomain, idcName, cityIdcInfo);
            }
        } else {
            logger.warn("idc信息配置不正确！");
        }
        return oldDomain;
    }

    private String getNewHost(String oldHost, String idc, List<CityIdcInfo> cityIdcInfo) {
        List<String> idcs = getAllIdc(cityIdcInfo);
        String idcdomainScope = getIdcDomainScope();
        // On first use, when no strategy was injected, the default one is created and kept for
        // later calls.
        if (domainChangeStrategy == null) {
            domainChangeStrategy = new DefaultDomainChangeStrategy();
        }
        return domainChangeStrategy.getNewHost(oldHost, idc, idcs, idcdomainScope);
    }

    /**
     * Collects every IdcInfo name across all cities in input order, skipping null or empty lists
     * and keeping duplicates. An empty result makes the default strategy return the host
     * unchanged.
     */
    private List<String> getAllIdc(List<CityIdcInfo> cityIdcInfos) {
        List<String> ret = new ArrayList<String>();
        if (null != cityIdcInfos && cityIdcInfos.size() > 0) {
            for (CityIdcInfo cityIdcInfo : cityIdcInfos) {
                List<IdcInfo> idcs = cityIdcInfo.getIdcs();
                if (null != idcs && idcs.size() > 0) {
                    for (IdcInfo idcInfo : idcs) {
                        ret.add(idcInfo.getName());
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public boolean ifIdcDomainSwitch() {
        return changeDomainFlag.get();
    }

    @Override
    public void updateIdcDomainFlag(String idcDomainSwitch) {
        // Boolean.valueOf is true only for "true" in any letter case; null or any other text turns
        // the switch off. Listeners are notified even when the value did not change.
        changeDomainFlag.set(Boolean.valueOf(idcDomainSwitch));
        if (null != generateDomainChangeListeners && generateDomainChangeListeners.size() > 0) {
            for (GenerateDomainChangeListener generateDomainChangeListener : generateDomainChangeListeners) {
                generateDomainChangeListener.resoureChange();
            }
        }
    }

    @Override
    public String getIdcDomainScope() {
        return idcDomainScope;
    }

    @Override
    public void setIdcDomainScope(String idcDomainScope) {
        // Listeners are notified on every call, even when the scope is unchanged.
        this.idcDomainScope = idcDomainScope;
        if (null != generateDomainChangeListeners && generateDomainChangeListeners.size() > 0) {
            for (GenerateDomainChangeListener generateDomainChangeListener : generateDomainChangeListeners) {
                generateDomainChangeListener.resoureChange();
            }
        }
    }

    public DomainChangeStrategy getDomainChangeStrategy() {
        return domainChangeStrategy;
    }

    @Override
    public void setDomainChangeStrategy(DomainChangeStrategy domainChangeStrategy) {
        this.domainChangeStrategy = domainChangeStrategy;
    }

    /**
     * The listener list is created on the first registration. A listener added twice is notified
     * twice.
     */
    @Override
    public void addGenerateDomainChangeListener(GenerateDomainChangeListener generateDomainChangeListener) {
        if (null == generateDomainChangeListeners) {
            generateDomainChangeListeners = new ArrayList<GenerateDomainChangeListener>();
        }
        generateDomainChangeListeners.add(generateDomainChangeListener);
    }

}
