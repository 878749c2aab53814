/*
 * Serializable holder for an insured person's identity and contact details, all kept as strings,
 * including the birth date and gender code. getFullName joins the name parts for display.
 */
package web.amfscp.pos.topuplumpsum.dto;

import com.liferay.portal.kernel.util.Validator;

import java.io.Serializable;

public class InsuredDto implements Serializable {

	private static final long serialVersionUID = 1L;
	private String insuredID;
	/**
	 * The name is split into three parts; middle and last may hold "-" or "null" text, which
	 * getFullName leaves out.
	 */
	private String firstNM;
	private String middleNM;
	private String lastNM;
	private String birthPlace;
	/**
	 * Birth date as text, with no format enforced here.
	 */
	private String birthDT;
	private String genderCD;
	private String emailAddress;
	private String mobilePhoneNO;

	public InsuredDto() {
		super();
	}

	public InsuredDto(String insuredID, String firstNM, String middleNM, String lastNM, String birthPlace,
			String birthDT, String genderCD, String emailAddress, String mobilePhoneNO) {
		super();
		this.insuredID = insuredID;
		this.firstNM = firstNM;
		this.middleNM = middleNM;
		this.lastNM = lastNM;
		this.birthPlace = birthPlace;
		this.birthDT = birthDT;
		this.genderCD = genderCD;
		this.emailAddress = emailAddress;
		this.mobilePhoneNO = mobilePhoneNO;
	}

	public String getInsuredID() {
		return insuredID;
	}

	public void setInsuredID(String insuredID) {
		this.insuredID = insuredID;
	}

	public String getFirstNM() {
		return firstNM;
	}

	public void setFirstNM(String firstNM) {
		this.firstNM = firstNM;
	}

	public String getMiddleNM() {
		return middleNM;
	}

	public void setMiddleNM(String middleNM) {
		this.middleNM = middleNM;
	}

	public String getLastNM() {
		return lastNM;
	}

	public void setLastNM(String lastNM) {
		this.lastNM = lastNM;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public String getBirthDT() {
		return birthDT;
	}

	public void setBirthDT(String birthDT) {
		this.birthDT = birthDT;
	}

	public String getGenderCD() {
		return genderCD;
	}

	public void setGenderCD(String genderCD) {
		this.genderCD = genderCD;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getMobilePhoneNO() {
		return mobilePhoneNO;
	}

	public void setMobilePhoneNO(String mobilePhoneNO) {
		this.mobilePhoneNO = mobilePhoneNO;
	}

	/**
	 * Starts from the first name, which must be non-null because the StringBuilder constructor
	 * throws on null, then appends the middle and last names, each after one space. A part is
	 * skipped when it is blank, the literal text "null" or "-": first "A", middle "-" and last "C"
	 * give "A C".
	 */
	public String getFullName() {
		StringBuilder fullName = new StringBuilder(this.getFirstNM());
		if (Validator.isNotNull(this.getMiddleNM()) && !this.getMiddleNM().equals("null")
				&& !this.getMiddleNM().equals("-")) {
			fullName.append(" " + this.getMiddleNM());
		}
		if (Validator.isNotNull(this.getLastNM()) && !this.getLastNM().equals("null")
				&& !this.getLastNM().equals("-")) {
			fullName.append(" " + this.getLastNM());
		}

		return fullName.toString();
	}
}
