package api.impl.amfscp.enums;

/** Stand-in for the maker's POS transaction kinds: a work type and a transaction code each. */
public enum POSTransactionEnum {
	TOPUP("TPLS", "TOPUP_LUMPSUM");

	private final String workType, transactionCode;

	POSTransactionEnum(String workType, String transactionCode) {
		this.workType = workType;
		this.transactionCode = transactionCode;
	}

	public String getWorkType() { return workType; }
	public String getTransactionCode() { return transactionCode; }
}
