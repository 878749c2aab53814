/*
 * Shared constants for the top-up flow: date and number patterns, upload limits and file
 * extensions, parameter-group and parameter codes, OTP channel and template keys, form and draft
 * keys, and role names. Every member is static, and each is final except rootFolderId.
 */
package web.amfscp.pos.topuplumpsum.constants;

public class TopupLumpsumConstant {

	public static final String DEF_AJAX_ERROR = "RXJyb3Igb2NjdXJlZCB3aGlsZSBwcm9jZXNzaW5nIHlvdXIgcmVxdWVzdA==";
	public static final String[] NEW_CODE_FUND_LIST = {"X","Z"};

	// constant date format
	public static final String DOB_FORMAT = "dd/MM/yyyy";
	/**
	 * The old format packs year, month and day with no separators, so its strings sort in date
	 * order; the report and ticket formats extend it with the time of day, the ticket one down to
	 * milliseconds.
	 */
	public static final String NEW_FORMAT_DATE = "dd MMM yyyy";
	public static final String OLD_FORMAT_DATE = "yyyyMMdd";
	public static final String REPORT_FORMAT_DATE = "yyyyMMddHHmmss";
	public static final String DDMMMMYYYY_FORMAT_DATE = "dd MMMM yyyy";
	public static final String TICKET_FORMAT_DATE = "yyyyMMddHHmmssSSS";
	/**
	 * Quoted 'Jam' and 'Hours' are literal words in SimpleDateFormat patterns, not pattern
	 * letters; the two formats differ only in that word.
	 */
	public static final String DIPCAD_FORMAT_DATE = "dd MMMM yyyy, 'Jam' HH:mm";
	public static final String DIPCAD_US_FORMAT_DATE = "dd MMMM yyyy, 'Hours' HH:mm";
	/**
	 * Read as a DecimalFormat pattern, 1234567.5 prints as 1,234,567.50 in a locale using comma
	 * grouping: digits grouped by three and always two decimals.
	 */
	public static final String NUMBER_PATTERN = "#,###,##0.00";
	public static final String DIPCAD_FILE_TYPE = "pdf";
	public static final String ERROR_FILE_SIZE = "error-file-size";
	public static final String ERROR_FILENAME_LENGTH = "error-filename-length";
	public static final String TOPUP_FOLDER_NAME = "Topup Lumpsum";
	/**
	 * Extensions are listed lowercase and without a dot.
	 */
	public static final String[] IMG_EXTS = new String[] { "jpg", "jpeg", "png" };
	public static final String[] PDF_EXTS = new String[] { "pdf" };
	public static final String[] DOC_EXTS = new String[] { "doc", "docx" };
	public static final String IMG_PDF_PREVIEW = "/o/axa-emma-theme/images/upload-icon-pdf.png";
	public static final String IMG_DOC_PREVIEW = "/o/axa-emma-theme/images/upload-icon-doc.png";
	/**
	 * A limit of 200, paired by name with the ERROR_FILENAME_LENGTH key above.
	 */
	public static final int MAX_FILENAME_LENGTH = 200;
	public static final String URLTITLE_STATEMENT = "topup-statement";
	public static final String URLTITLE_NOTE_PREFIX = "note_";
	public static final String URLTITLE_FUND_IMPORTANT_NOTE = "fund-important-note";

	// page flow
	public static final int PAGE_1 = 1;
	public static final int PAGE_2 = 2;

	// otp
	public static final String SMS_CHANNEL = "SMS";
	public static final String EMAIL_CHANNEL = "EMAIL";

	public static final int DEFAULT_EXPIRY_DAY = 7;

	// page
	public static final String PAGE_SUMMARY = "/group/customer/summary";

	/**
	 * Not final: it starts at 0, may be reassigned at run time, and every user of the class shares
	 * the one value.
	 */
	public static Long rootFolderId = 0L;
	public static final String ASSET_FOLDER = "Tax Report Template";
	public static final String TAX_AGREEMENT_FORM_TITLE = "Pernyataan Persetujuan atas Pengungkapan Informasi Perpajakan Asing Perorangan.pdf";
	public static final String TAX_AGREEMENT_FORM_1_TITLE = "Pernyataan Persetujuan atas Pengungkapan Informasi Perpajakan Asing Badan Usaha.pdf";
	public static final String W9_FORM_TITLE = "FormW9.pdf";
	public static final String W8BEN_FORM_TITLE = "Form W-8BEN Certificate of Foreign Status of Beneficial Owner for United States Tax Withholding and Reporting (Individuals) v2014-02.pdf";

	// ParameterGroup
	public static final String PG_TOPUP_INCOME_SOURCE = "TOPUP_INCOME_SOURCE";
	public static final String PG_TOPUP_REASON = "TOPUP_REASON";
	public static final String PG_TAX_COUNTRY = "TAX_COUNTRY";
	public static final String PG_TAX_REPORT_USA = "TAX_REPORT_USA";
	public static final String PG_TAX_REPORT_NON_USA = "TAX_REPORT_NON_USA";
	public static final String PG_FUND_CODE = "FUND_CODE";
	/**
	 * Both codes are the same string, so a check on either matches the same parameter.
	 */
	public static final String PARAMCODE_OTHERS = "OTHERS";
	public static final String PARAMCODE_INCOME_OTHERS = "OTHERS";

	public static final String PG_PRODUCT_FUND_PREFIX = "FUND_";

	// Parameter Code for Product Unit Link
	public static final String PARAM_CODE_MAX_ALLOWED_FUNDS = "MAX_ALLOWED_FUNDS";
	public static final String PARAM_CODE_MIN_IDR_VALUE = "MIN_IDR_VALUE";
	public static final String PARAM_CODE_MIN_USD_VALUE = "MIN_USD_VALUE";
	public static final String PARAM_CODE_ALLOCATION_PERCENTAGE = "ALLOCATION_PERCENTAGE";
	public static final String PARAM_CODE_TOTAL_ALLOCATION = "TOTAL_ALLOCATION";

	public static final String PG_TOPUP_PAY_OPT_PREFIX = "TOPUP_PAY_OPT";
	/**
	 * Equals PG_TOPUP_PAY_OPT_PREFIX followed by "_1", so it also passes a prefix test on that
	 * constant.
	 */
	public static final String PG_TRANSFER = "TOPUP_PAY_OPT_1";

	public static final String DISABLED_FLAG = "[DISABLED]";
	public static final String OFFSHORE_FLAG = "[OFFSHORE]";

	/**
	 * Key strings for the form object, its error message and the saved draft.
	 */
	public static final String TOPUP_LUMPSUM_FORM = "topupLumpsumForm";
	public static final String FORM_ERR_KEY = "topupFmErrorMessage";
	public static final String SAVED_DRAFT = "topupSavedDraft";
	public static final int SC_SESSION_LOST = 421;

	public static final String OTP_EMAIL = "EMAIL";

	public static final String OTP_SMS = "SMS";
	public static final String OTP_EMAIL_TEMPLATE = "/templates/otp.vm";
	public static final String OTP_SMS_TEMPLATE = "otp-sms-template";
	public static final String OTP_REQUEST_SUBJECT = "otp-request-subject";

	public static final String ROLE_VIEW_TOPUP_LUMPSUM = "VIEW_TOPUP_LUMPSUM";
	public static final String ROLE_ADMINISTRATOR = "Administrator";
	public static final String ROLE_CUSTOMER = "Customer";
	public static final String PERMISSION_RESOURCES_NAME = "topup.lumpsum";
}
