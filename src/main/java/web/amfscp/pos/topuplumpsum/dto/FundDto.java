/*
 * Serializable holder for one fund line of a top-up: its code, name, allocation, balance, amount
 * and unit figures, plus two flags. Numbers and flags are boxed, so they stay null until set. The
 * name may be plain text or localized XML, which getFundName(Locale) resolves through Liferay's
 * LocalizationUtil.
 */
package web.amfscp.pos.topuplumpsum.dto;

import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.Serializable;
import java.util.Locale;

public class FundDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private long topupFundId;
	private String fundCode;
	private String fundName;
	private Double allocation;
	private Double origAllocation;
	private Double balance;
	private String fundAmount;
	private String totalUnit;
	private Boolean isAdditional;
	private Boolean isSelected;

	public FundDto() {

	}

	public FundDto(long topupFundId, String fundCode, String fundName, Double allocation, Double origAllocation, Double balance,
		String fundAmount, String totalUnit, Boolean isAdditional, Boolean isSelected) {
		super();
		this.topupFundId = topupFundId;
		this.fundCode = fundCode;
		this.fundName = fundName;
		this.allocation = allocation;
		this.origAllocation = origAllocation;
		this.balance = balance;
		this.fundAmount = fundAmount;
		this.totalUnit = totalUnit;
		this.isAdditional = isAdditional;
		this.isSelected = isSelected;
	}

	/**
	 * Summary form: the id stays 0, and allocation, balance and both flags stay null.
	 */
	public FundDto(String fundCode, String fundName, String fundAmount, String totalUnit) {
		super();
		this.fundCode = fundCode;
		this.fundName = fundName;
		this.fundAmount = fundAmount;
		this.totalUnit = totalUnit;
	}

	public long getTopupFundId() {
		return topupFundId;
	}

	public void setTopupFundId(long topupFundId) {
		this.topupFundId = topupFundId;
	}

	public String getFundCode() {
		return fundCode;
	}

	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}

	public String getFundName() {
		return fundName;
	}

	public void setFundName(String fundName) {
		this.fundName = fundName;
	}

	public Double getAllocation() {
		return allocation;
	}

	public void setAllocation(Double allocation) {
		this.allocation = allocation;
	}

	public Double getOrigAllocation() {
		return origAllocation;
	}

	public void setOrigAllocation(Double origAllocation) {
		this.origAllocation = origAllocation;
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public String getFundAmount() {
		return fundAmount;
	}

	public void setFundAmount(String fundAmount) {
		this.fundAmount = fundAmount;
	}

	public String getTotalUnit() {
		return totalUnit;
	}

	public void setTotalUnit(String totalUnit) {
		this.totalUnit = totalUnit;
	}

	public Boolean getIsAdditional() {
		return isAdditional;
	}

	public void setIsAdditional(Boolean isAdditional) {
		this.isAdditional = isAdditional;
	}

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Returns "" for a null or empty name and returns plain names unchanged. A name containing
	 * "xml" is looked up by the given locale's language id, then through the Locale overload with
	 * the portal default locale, then by the language id the XML itself marks as default.
	 */
	public String getFundName(Locale locale) {
		if (Validator.isNotNull(getFundName())) {
			// A substring test, so any name holding the text "xml" takes the localized path.
			if (getFundName().contains("xml")) {
				String paramName = null;
				// A null locale skips the first lookup.
				if (locale != null) {
					String languageId = LocaleUtil.toLanguageId(locale);
					paramName = getFundName(languageId);
				}
				if (Validator.isNull(paramName)) {
					Locale defaultLocale = LocaleUtil.getDefault();
					// This passes a Locale, so it re-enters this method rather than the String
					// overload.
					paramName = getFundName(defaultLocale);
				}
				if (Validator.isNull(paramName)) {
					String modelDefaultLanguageId = getDefaultLanguageId();
					paramName = getFundName(modelDefaultLanguageId);
				}
				return paramName != null ? paramName : "";
			} else {
				return getFundName();
			}
		}

		return "";
	}

	public String getFundName(String languageId) {
		return LocalizationUtil.getLocalization(getFundName(), languageId);
	}

	/**
	 * Returns "" when there is no name; otherwise returns the XML's default language id, passing
	 * the portal default locale as the fallback.
	 */
	public String getDefaultLanguageId() {
		String xml = getFundName();
		if (xml == null) {
			return "";
		}

		Locale defaultLocale = LocaleUtil.getDefault();

		return LocalizationUtil.getDefaultLanguageId(xml, defaultLocale);
	}

	/**
	 * Truncates toward zero, so 33.9 gives "33"; allocation must be set, since intValue on null
	 * throws NullPointerException.
	 */
	public String getAllocationTxt() {
		return String.valueOf(this.getAllocation().intValue());
	}
}
