/*
 * Builds a new host name by inserting the idc text into the old host.
 */
package com.alipay.zoneclient.internal;

import com.alipay.routeclient.DomainChangeStrategy;

import java.util.List;

import org.springframework.util.StringUtils;

public class OnlineDomainChangeStrategy implements DomainChangeStrategy{	

	@Override
	public String getNewHost(String oldHost, String idc, List<String> idcs,String idcdomainScope) {
		if(StringUtils.hasText(oldHost)){
			String[] hostParts =  oldHost.split("\\.");
			if(hostParts.length > 2){
				// For "a.b.com" with idc "gz00", the second-to-last dot is at index 1, so the
				// prefix is "a" and the result is "agz00.b.com".
				String partOfHost = oldHost.substring(0, oldHost.lastIndexOf(".", oldHost.lastIndexOf(".")-1));
				return partOfHost+idc+oldHost.substring(partOfHost.length());
			}else if(hostParts.length == 2){
				String partOfHost = oldHost.substring(0, oldHost.lastIndexOf("."));
				// For "b.com", the prefix is "b" and the result is "bgz00.com".
				return partOfHost+idc+oldHost.substring(partOfHost.length());
		    }else{
		    	// A host with no dot, such as "host", becomes "hostgz00".
		    	return oldHost.replace(oldHost, oldHost+idc);
		    }
		}
		// A null or blank host gives an empty string.
		return "";	
	}

}
