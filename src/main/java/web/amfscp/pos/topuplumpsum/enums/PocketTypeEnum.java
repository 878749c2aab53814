/*
 * Maps pocket type keys SINGLE and DUAL to message keys through a static map; an unknown key
 * passed to getMsgKey throws NullPointerException.
 */
package web.amfscp.pos.topuplumpsum.enums;

import java.util.HashMap;
import java.util.Map;

public enum PocketTypeEnum {

	SINGLE("SINGLE", "single-pocket"), DUAL("DUAL", "dual-pocket");

	private String key;
	private String value;

	private PocketTypeEnum(String key, String value) {
		this.value = value;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Filled once when the class loads; each key equals its constant's name.
	 */
	private static final Map<String, PocketTypeEnum> lookup = new HashMap<String, PocketTypeEnum>();
	static {
		for (PocketTypeEnum d : PocketTypeEnum.values()) {
			lookup.put(d.getKey(), d);
		}
	}

	/**
	 * The message key of a pocket type key, e.g. "DUAL" gives "dual-pocket".
	 */
	public static String getMsgKey(String key) {
		return lookup.get(key).getValue();
	}
}
