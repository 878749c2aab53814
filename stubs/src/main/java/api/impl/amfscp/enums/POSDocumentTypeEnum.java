package api.impl.amfscp.enums;

/** Stand-in for the maker's POS document types. */
public enum POSDocumentTypeEnum {
	INVESTMENT_FUNDS_CHANGE("DIPCAD");

	private final String documentCode;

	POSDocumentTypeEnum(String documentCode) {
		this.documentCode = documentCode;
	}

	public String getDocumentCode() { return documentCode; }
}
