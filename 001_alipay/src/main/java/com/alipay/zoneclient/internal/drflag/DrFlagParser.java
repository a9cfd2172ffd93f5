/*
 * Turns a semicolon-separated flag string into a DrFlag. The first three items must be type, ver
 * and isP key:value pairs in that order, and every later item is a key:value entry put into drMap.
 * An entry's value is split on & into idc names or uid ranges. For example,
 * type:UID;ver:3;isP:1;L:100~102&105 with no known-uid set gives type UID, version 3, mark true
 * and L mapped to {100, 101, 102, 105}. Any exception is logged and the partly filled DrFlag is
 * returned.
 */
package com.alipay.zoneclient.internal.drflag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrFlagParser {
	private static final Logger logger = LoggerFactory.getLogger(DrFlagParser.class);
	private static final String TYPE = "type";
	
	private static final String VER = "ver";
	
	private static final String IS_MARK = "isP";
	

	/**
	 * With no known-uid set, every integer in each uid range is added.
	 */
	public static DrFlag parse(String drFlagStr) {
		return parse(drFlagStr, null);
	}

	public static DrFlag parse(String drFlagStr, Set<Integer> knownUids) {
		DrFlag drFlag = new DrFlag();
		try {
			String[] itemArray = StringUtils.split(drFlagStr, ";");
			
			// StringUtils.split drops empty tokens, so a leading or doubled ';' does not shift the
			// three fixed positions.
			DrFlagTypeEnum flagType = parseFlagType(itemArray[0]);
			drFlag.setType(flagType);
			drFlag.setVersion(parseVersion(itemArray[1]));
			drFlag.setMark(parseIsMark(itemArray[2]));
			drFlag.setDrMap(parseDrMap(itemArray, flagType, knownUids));
		} catch (Exception e) {
			logger.error("解析drFlag异常", e);
		}
		
		return drFlag;
	}
	
	private static DrFlagTypeEnum parseFlagType(String item) {
		String[] kv = StringUtils.split(item, ":");
		if(StringUtils.equals(kv[0], TYPE)) {
			// valueOf throws for any name other than IDC or UID, and parse catches it.
			return DrFlagTypeEnum.valueOf(kv[1]);
		} else {
			throw new RuntimeException("打标格式异常");
		}
	}
	
	private static String parseVersion(String item) {
		String[] kv = StringUtils.split(item, ":");
		if(StringUtils.equals(kv[0], VER)) {
			return kv[1];
		} else {
			throw new RuntimeException("打标格式异常");
		}
	}
	
	private static boolean parseIsMark(String item) {
		String[] kv = StringUtils.split(item, ":");
		if(StringUtils.equals(kv[0], IS_MARK)) {
			// Only the value 1 marks; any other value gives false.
			return StringUtils.equals(kv[1], "1");
		} else {
			throw new RuntimeException("打标格式异常");
		}
	}
	
	private static Map<String, Set<Object>> parseDrMap(String[] itemArray, DrFlagTypeEnum flagType, Set<Integer> knownUids) {
		Map<String, Set<Object>> drMap = new HashMap<>();
		for(int idx = 3; idx< itemArray.length; idx++) {
			String item = itemArray[idx];
			
			String[] kv = StringUtils.split(item, ":");
			
			// An entry that does not split into exactly a key and a value aborts the whole parse.
			if(kv.length != 2) {
				throw new RuntimeException("打标格式异常");
			}
			
			switch(flagType) {
			case IDC:
				String[] idcs = StringUtils.split(kv[1], "&");
				Set<Object> idcSet = new HashSet<>();
				for(String idc : idcs) {
					idcSet.add(StringUtils.lowerCase(idc));
				}
				// A repeated key replaces the earlier set.
				drMap.put(kv[0], idcSet);
				break;
			case UID:
				drMap.put(kv[0], parseUid(kv[1], knownUids));
				break;
			default:
				break;
			}
		}
		
		return drMap;
	}
	

	private static Set<Object> parseUid(String value, Set<Integer> knownUids) {
		Set<Object> set = new HashSet<>();
		String[] uidRanges = StringUtils.split(value, "&");

		for (String uidRange : uidRanges) {
			String[] bounds = StringUtils.split(uidRange, "~");

			// A lone number is a one-uid range and a~b is inclusive; start greater than end adds
			// nothing.
			int start = Integer.parseInt(bounds[0]);
			int end = start;

			if (bounds.length == 2) {
				end = Integer.parseInt(bounds[1]);
			} else if (bounds.length != 1) {
				throw new RuntimeException("打标的uid格式异常");
			}

			// Filtering the known uids costs one pass over them per range instead of one step per
			// integer in the range.
			if (knownUids != null) {
				for (Integer uid : knownUids) {
					if (uid != null && uid >= start && uid <= end) {
						set.add(uid);
					}
				}
			} else {
				// The long counter lets end be Integer.MAX_VALUE, since an int counter would wrap
				// to MIN_VALUE and never exit.
				for (long uid = start; uid <= end; uid++) {
					set.add((int) uid);
				}
			}
		}
		
		return set;
	}
}
