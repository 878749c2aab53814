/*
 * Maps currency keys RP and USD to display prefix and suffix strings, found by key through a map
 * built once in the static block.
 */
package web.amfscp.pos.topuplumpsum.enums;

import java.util.HashMap;
import java.util.Map;

public enum CurrencyEnum {
	IDR("RP", "Rp.", "Rupiah"), USD("USD", "$", "USD");

	private String key;
	private String prefix;
	private String suffix;

	private CurrencyEnum(String key, String prefix, String suffix) {
		this.key = key;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public String getKey() {
		return key;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	private static final Map<String, CurrencyEnum> lookup = new HashMap<String, CurrencyEnum>();
	static {
		for (CurrencyEnum d : CurrencyEnum.values()) {
			lookup.put(d.getKey(), d);
		}
	}

	/**
	 * Returns the suffix, the same as getSuffix, e.g. "RP" gives "Rupiah"; an unknown key finds no
	 * entry and throws NullPointerException.
	 */
	public static String getMsgKey(String key) {
		return lookup.get(key).getSuffix();
	}

	public static String getPrefix(String key) {
		return lookup.get(key).getPrefix();
	}

	public static String getSuffix(String key) {
		return lookup.get(key).getSuffix();
	}
}
