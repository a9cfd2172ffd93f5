package com.alipay.zoneclient.internal.drflag;

import java.util.Map;
import java.util.Set;

/**
 * Parsed form of a drFlag string. Fields stay null when parsing stops early. drMap values are
 * lowercase idc names for IDC flags and Integer uids for UID flags.
 */
public class DrFlag {
	private DrFlagTypeEnum type;
	private String version;
	private boolean isMark;
	private Map<String, Set<Object>> drMap;
	/**
	 * @return the type
	 */
	public DrFlagTypeEnum getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(DrFlagTypeEnum type) {
		this.type = type;
	}
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * @return the isMark
	 */
	public boolean isMark() {
		return isMark;
	}
	/**
	 * @param isMark the isMark to set
	 */
	public void setMark(boolean isMark) {
		this.isMark = isMark;
	}
	/**
	 * @return the drMap
	 */
	public Map<String, Set<Object>> getDrMap() {
		return drMap;
	}
	/**
	 * @param drMap the drMap to set
	 */
	public void setDrMap(Map<String, Set<Object>> drMap) {
		this.drMap = drMap;
	}
	
	
}
