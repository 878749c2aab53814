/*
 * Holds the one payment option, keyed TOPUP_PAY_OPT_1, with its display value and message key,
 * both found by key through a static map.
 */
package web.amfscp.pos.topuplumpsum.enums;

import java.util.HashMap;
import java.util.Map;

public enum PaymentMethodEnum {
	TOPUP_PAY_OPT_1("TOPUP_PAY_OPT_1", "Online", "transfer");

	private String key;
	private String value;
	private String messageKey;

	private PaymentMethodEnum(String key, String value, String messageKey) {
		this.value = value;
		this.key = key;
		this.messageKey = messageKey;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getMessageKey() {
		return messageKey;
	}

	private static final Map<String, PaymentMethodEnum> lookup = new HashMap<String, PaymentMethodEnum>();
	static {
		for (PaymentMethodEnum d : PaymentMethodEnum.values()) {
			lookup.put(d.getKey(), d);
		}
	}

	/**
	 * E.g. "TOPUP_PAY_OPT_1" gives "Online" here and "transfer" from getMsgKey; any other code
	 * finds no entry and throws NullPointerException.
	 */
	public static String getValue(String code) {
		return lookup.get(code).getValue();
	}

	public static String getMsgKey(String code) {
		return lookup.get(code).getMessageKey();
	}

}
