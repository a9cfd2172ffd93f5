/*
 * Rewrites a host name by inserting an IDC name right after its first dot-separated label, but
 * only when the host, or the host with a known IDC suffix stripped from that label, appears in a
 * comma-separated scope list; otherwise the host comes back unchanged.
 */
package com.alipay.zoneclient.internal;

import com.alipay.routeclient.DomainChangeStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.StringUtils;

public class DefaultDomainChangeStrategy implements DomainChangeStrategy {

    @Override
    public String getNewHost(String oldHost, String idc, List<String> idcs,
                             String idcdomainScope) {
        // With no known IDCs nothing is rewritten, even for a host listed in the scope.
        if (idcs.size() < 1) {
            return oldHost;
        }
        List<String> scopeList = new ArrayList<String>();
        if (StringUtils.hasText(idcdomainScope)) {
            // Scope entries are compared exactly, so spaces around the commas stop them from
            // matching.
            scopeList = Arrays.asList(idcdomainScope.split(","));
            //统一域名直接拼接idc
            if (StringUtils.hasText(oldHost)) {
                // 取主机名的第一段
                String[] hostParts = oldHost.split("\\.");
                String partOfHost = "";
                if (hostParts.length > 1) {
                    partOfHost = oldHost.substring(0, oldHost.indexOf("."));
                } else {
                    partOfHost = oldHost;
                }
                // Example: scope "api.example.com" and idc "gz01" give "apigz01.example.com".
                if (scopeList.contains(oldHost)) {
                    return partOfHost + idc + oldHost.substring(partOfHost.length());
                }
                // A host already carrying an IDC, such as "apisz02.example.com" with "sz02" known,
                // is matched as "api.example.com" and gets the new IDC in place of the old one.
                for (String idcChk : idcs) {
                    if (partOfHost.endsWith(idcChk)) {
                        String noidcpartOfHost = partOfHost.substring(0,
                            partOfHost.lastIndexOf(idcChk));
                        String noidcHost = noidcpartOfHost + oldHost.substring(partOfHost.length());
                        if (scopeList.contains(noidcHost)) {
                            return noidcpartOfHost + idc + oldHost.substring(partOfHost.length());
                        }
                    }
                }

            }
            return oldHost;
        } else {
            return oldHost;
        }
    }

}
