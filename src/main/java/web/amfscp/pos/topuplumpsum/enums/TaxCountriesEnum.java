package web.amfscp.pos.topuplumpsum.enums;

import java.util.HashMap;
import java.util.Map;

public enum TaxCountriesEnum {

	USA("US", "usa"), OTHER("OTHER", "non-usa");

	private String key;
	private String value;

	/**
	 * Parameter order is (key, value); a key is what the lookup matches on.
	 */
	private TaxCountriesEnum(String key, String value) {
		this.value = value;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	private static final Map<String, TaxCountriesEnum> lookup = new HashMap<String, TaxCountriesEnum>();
	static {
		for (TaxCountriesEnum d : TaxCountriesEnum.values()) {
			lookup.put(d.getKey(), d);
		}
	}

	/**
	 * The message key of a country key, e.g. "US" gives "usa"; if no key matches,
	 * NullPointerException is thrown.
	 */
	public static String getMsgKey(String key) {
		return lookup.get(key).getValue();
	}

}
