/*
 * Flag kinds choosing how entries are parsed and merged.
 */
package com.alipay.zoneclient.internal.drflag;

public enum DrFlagTypeEnum {
	IDC,
	
	UID
}
