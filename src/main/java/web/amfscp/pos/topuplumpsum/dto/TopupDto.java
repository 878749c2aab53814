/*
 * Holds the state of one lump-sum top-up request for a policy: customer contact data, policy
 * attributes, amount and income answers, fund allocations, a foreign tax declaration, uploaded
 * documents, OTP verification data and the submission result. Grouped setValues overloads fill the
 * fields of one input step at a time, and the plain accessors read and write single fields.
 * Derived getters turn stored values into display text, such as currency prefix or suffix and
 * formatted amounts. getPOSFunds and getPOSFiles assemble the POS payload lists, and getPOSFunds
 * relies on getSelectedFunds to filter the funds list first.
 */
package web.amfscp.pos.topuplumpsum.dto;

import api.impl.amfscp.dto.pos.POSFileDto;
import api.impl.amfscp.dto.pos.POSFundDto;

import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.pos.topuplumpsum.model.TopupFund;

import web.amfscp.pos.topuplumpsum.enums.CurrencyEnum;
import web.amfscp.pos.topuplumpsum.enums.PocketTypeEnum;
import web.amfscp.pos.topuplumpsum.enums.TaxCountriesEnum;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

public class TopupDto implements Serializable{
	/**
	 * Fixed at 1L, so serialized instances keep the same version number whatever fields are later
	 * added or removed.
	 */
	private static final long serialVersionUID = 1L;
	
	private long topupId;
	private String loginId;
	private String policyNo;
	private String customerName;
	/**
	 * Both amounts are kept as text, but getLumpsumKursTxt and getUnitValueKursTxt parse them with
	 * new Double, so they must hold numeric text such as "1500000"; null throws
	 * NullPointerException and text such as "1.500.000" throws NumberFormatException.
	 */
	private String lumpsum;
	private String unitValue;
	
	private String email;
	private String mobilePhoneNo;
	private String whatsappPhoneNo;
	private String address;
	
	private String appId;
	private String currency;
	private String planCd;
	/**
	 * Compared against the PocketTypeEnum.DUAL key in isDualPocket; any other value, including
	 * null, means not dual.
	 */
	private String pocket;
	
	/**
	 * Stored as doubles but rendered without decimals by getNominalTxt and getSallaryTxt.
	 */
	private double nominal;
	private String incomeSource;
	private String incomeNote;
	private String job;
	private String reason;
	private String reasonNote;
	private double sallary;
	private String paymentMethod;
	private Date overbookingDate;
	private String overbookingDateTxt;
	
	/**
	 * The Boolean fields stay null until set, unlike the primitive numeric fields, which default
	 * to zero; only foreignTaxReport starts false, as no declaration yet.
	 */
	private Boolean fundSelectAll;
	/**
	 * The lists start empty rather than null, so the getters return empty lists until a setter
	 * replaces them; setters store the given reference as is, which may be null.
	 */
	private List<FundDto> currentFunds = new ArrayList<>();
	private List<ParameterMaintenance> productFunds = new ArrayList<>();
	private List<TopupFund> draftFunds = new ArrayList<>();
	/**
	 * Input to getSelectedFunds and, through it, to getPOSFunds; currentFunds, productFunds and
	 * draftFunds are only stored and returned here.
	 */
	private List<FundDto> funds = new ArrayList<>();
	
	private String policyOwner;
	private List<InsuredDto> insureds = new ArrayList<>();
	
	/**
	 * getPOSFiles unboxes this value in its if test, so it must not be null by then, even though
	 * setValues and setForeignTaxReport accept null.
	 */
	private Boolean foreignTaxReport = false;
	private String tin;
	/**
	 * Compared against the TaxCountriesEnum.USA key in getPOSFiles to choose which tax file list
	 * is sent; it must be non-null whenever foreignTaxReport is true.
	 */
	private String taxCountry;
	
	/**
	 * Payment files are always sent by getPOSFiles; only one of the two tax lists is sent, chosen
	 * by taxCountry.
	 */
	private List<TopupFileDto> paymentMethodFiles = new ArrayList<>();
	private List<TopupFileDto> taxReportUSAFiles = new ArrayList<>();
	private List<TopupFileDto> taxReportNonUSAFiles = new ArrayList<>();
	
	private Boolean agreeTermAndCondition;
	private String otpWorkType;
	private String channel;
	private Date apiOtpExpiredDate;
	private String otpCode;
	private Boolean verified;
	
	/**
	 * Only dipcadFileDto is read by getPOSFiles; the id and the File are just stored and returned.
	 */
	private long dipcadFileId;
	private File dipcadFile;
	private POSFileDto dipcadFileDto;
	
	private String ticketNo;
	private Date submitedDate;
	private Boolean isSuccess;
	
	/**
	 * Fills the contact step; customerName is not touched here and needs its own setter.
	 */
	public void setValues(String loginId, String policyNo,
						  String email, String mobilePhoneNo, String whatsappPhoneNo, String address) {
		this.loginId = loginId;
		this.policyNo = policyNo;
		this.email = email;
		this.mobilePhoneNo = mobilePhoneNo;
		this.whatsappPhoneNo = whatsappPhoneNo;
		this.address = address;
	}
	
	/**
	 * paymentMethod is also written by the second setValues overload, so whichever of the two runs
	 * last decides the stored value.
	 */
	public void setPolicyValues(String appId, String currency,
						  		String planCd, String pocket, String paymentMethod) {
		this.appId = appId;
		this.currency = currency;
		this.planCd = planCd;
		this.pocket = pocket;
		this.paymentMethod = paymentMethod;
	}
	
	public void setFundValues(String lumpsum, String unitValue) {
		this.lumpsum = lumpsum;
		this.unitValue = unitValue;
	}
	
	/**
	 * sallary and nominal are copied as given; negative or zero values are not rejected here.
	 */
	public void setValues(double nominal, String incomeSource, String incomeNote, String job,
			 			  String reason, String reasonNote, double sallary, String paymentMethod, 
			 			  Date overbookingDate, String overbookingDateTxt) {
		this.nominal = nominal;
		this.incomeSource = incomeSource;
		this.incomeNote = incomeNote;
		this.job = job;
		this.reason = reason;
		this.reasonNote = reasonNote;
		this.sallary = sallary;
		this.paymentMethod = paymentMethod;
		
		this.overbookingDate = overbookingDate;
		this.overbookingDateTxt = overbookingDateTxt;
	}
	
	public void setValues(Boolean foreignTaxReport, String tin, String taxCountry) {
		this.foreignTaxReport = foreignTaxReport;
		this.tin = tin;
		this.taxCountry = taxCountry;
	}
	
	/**
	 * Replaces all three list references at once; a null argument leaves that field null, which
	 * getPOSFiles tolerates through its ListUtil.isNotEmpty checks.
	 */
	public void setValues(List<TopupFileDto> paymentMethodFiles, 
						  List<TopupFileDto> taxReportUSAFiles,
						  List<TopupFileDto> taxReportNonUSAFiles) {
		this.paymentMethodFiles = paymentMethodFiles;
		this.taxReportUSAFiles = taxReportUSAFiles;
		this.taxReportNonUSAFiles = taxReportNonUSAFiles;
	}
	
	public long getTopupId() {
		return topupId;
	}
	public void setTopupId(long topupId) {
		this.topupId = topupId;
	}
	public String getLoginId() {
		return loginId;
	}
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	public String getPolicyNo() {
		return policyNo;
	}
	public void setPolicyNo(String policyNo) {
		this.policyNo = policyNo;
	}
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public String getLumpsum() {
		return lumpsum;
	}
	public void setLumpsum(String lumpsum) {
		this.lumpsum = lumpsum;
	}
	public String getUnitValue() {
		return unitValue;
	}
	public void setUnitValue(String unitValue) {
		this.unitValue = unitValue;
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getMobilePhoneNo() {
		return mobilePhoneNo;
	}
	public void setMobilePhoneNo(String mobilePhoneNo) {
		this.mobilePhoneNo = mobilePhoneNo;
	}
	public String getWhatsappPhoneNo() {
		return whatsappPhoneNo;
	}
	public void setWhatsappPhoneNo(String whatsappPhoneNo) {
		this.whatsappPhoneNo = whatsappPhoneNo;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getPlanCd() {
		return planCd;
	}
	public void setPlanCd(String planCd) {
		this.planCd = planCd;
	}
	public String getPocket() {
		return pocket;
	}
	public void setPocket(String pocket) {
		this.pocket = pocket;
	}
	
	public double getNominal() {
		return nominal;
	}
	public void setNominal(double nominal) {
		this.nominal = nominal;
	}
	public String getIncomeSource() {
		return incomeSource;
	}
	public void setIncomeSource(String incomeSource) {
		this.incomeSource = incomeSource;
	}
	public String getIncomeNote() {
		return incomeNote;
	}
	public void setIncomeNote(String incomeNote) {
		this.incomeNote = incomeNote;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getReasonNote() {
		return reasonNote;
	}
	public void setReasonNote(String reasonNote) {
		this.reasonNote = reasonNote;
	}
	public double getSallary() {
		return sallary;
	}
	public void setSallary(double sallary) {
		this.sallary = sallary;
	}
	public String getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	
	public Date getOverbookingDate() {
		return overbookingDate;
	}

	public void setOverbookingDate(Date overbookingDate) {
		this.overbookingDate = overbookingDate;
	}

	public String getOverbookingDateTxt() {
		return overbookingDateTxt;
	}

	public void setOverbookingDateTxt(String overbookingDateTxt) {
		this.overbookingDateTxt = overbookingDateTxt;
	}

	public Boolean getFundSelectAll() {
		return fundSelectAll;
	}

	public void setFundSelectAll(Boolean fundSelectAll) {
		this.fundSelectAll = fundSelectAll;
	}

	public List<FundDto> getCurrentFunds() {
		return currentFunds;
	}
	public void setCurrentFunds(List<FundDto> currentFunds) {
		this.currentFunds = currentFunds;
	}
	
	public List<ParameterMaintenance> getProductFunds() {
		return productFunds;
	}
	public void setProductFunds(List<ParameterMaintenance> productFunds) {
		this.productFunds = productFunds;
	}
	
	public List<TopupFund> getDraftFunds() {
		return draftFunds;
	}
	public void setDraftFunds(List<TopupFund> draftFunds) {
		this.draftFunds = draftFunds;
	}
	
	public List<FundDto> getFunds() {
		return funds;
	}
	public void setFunds(List<FundDto> funds) {
		this.funds = funds;
	}

	public String getPolicyOwner() {
		return policyOwner;
	}

	public void setPolicyOwner(String policyOwner) {
		this.policyOwner = policyOwner;
	}

	public List<InsuredDto> getInsureds() {
		return insureds;
	}

	public void setInsureds(List<InsuredDto> insureds) {
		this.insureds = insureds;
	}
	
	public Boolean getForeignTaxReport() {
		return foreignTaxReport;
	}

	public void setForeignTaxReport(Boolean foreignTaxReport) {
		this.foreignTaxReport = foreignTaxReport;
	}

	public String getTin() {
		return tin;
	}

	public void setTin(String tin) {
		this.tin = tin;
	}

	public String getTaxCountry() {
		return taxCountry;
	}

	public void setTaxCountry(String taxCountry) {
		this.taxCountry = taxCountry;
	}
	
	public List<TopupFileDto> getPaymentMethodFiles() {
		return paymentMethodFiles;
	}

	public void setPaymentMethodFiles(List<TopupFileDto> paymentMethodFiles) {
		this.paymentMethodFiles = paymentMethodFiles;
	}

	public List<TopupFileDto> getTaxReportUSAFiles() {
		return taxReportUSAFiles;
	}

	public void setTaxReportUSAFiles(List<TopupFileDto> taxReportUSAFiles) {
		this.taxReportUSAFiles = taxReportUSAFiles;
	}

	public List<TopupFileDto> getTaxReportNonUSAFiles() {
		return taxReportNonUSAFiles;
	}

	public void setTaxReportNonUSAFiles(List<TopupFileDto> taxReportNonUSAFiles) {
		this.taxReportNonUSAFiles = taxReportNonUSAFiles;
	}

	public Boolean getAgreeTermAndCondition() {
		return agreeTermAndCondition;
	}

	public void setAgreeTermAndCondition(Boolean agreeTermAndCondition) {
		this.agreeTermAndCondition = agreeTermAndCondition;
	}
	
	public String getOtpWorkType() {
		return otpWorkType;
	}

	public void setOtpWorkType(String otpWorkType) {
		this.otpWorkType = otpWorkType;
	}
	
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public Date getApiOtpExpiredDate() {
		return apiOtpExpiredDate;
	}

	public void setApiOtpExpiredDate(Date apiOtpExpiredDate) {
		this.apiOtpExpiredDate = apiOtpExpiredDate;
	}

	public String getOtpCode() {
		return otpCode;
	}

	public void setOtpCode(String otpCode) {
		this.otpCode = otpCode;
	}

	public Boolean getVerified() {
		return verified;
	}

	public void setVerified(Boolean verified) {
		this.verified = verified;
	}

	public long getDipcadFileId() {
		return dipcadFileId;
	}

	public void setDipcadFileId(long dipcadFileId) {
		this.dipcadFileId = dipcadFileId;
	}

	public File getDipcadFile() {
		return dipcadFile;
	}

	public void setDipcadFile(File dipcadFile) {
		this.dipcadFile = dipcadFile;
	}

	public POSFileDto getDipcadFileDto() {
		return dipcadFileDto;
	}

	public void setDipcadFileDto(POSFileDto dipcadFileDto) {
		this.dipcadFileDto = dipcadFileDto;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	public Date getSubmitedDate() {
		return submitedDate;
	}

	public void setSubmitedDate(Date submitedDate) {
		this.submitedDate = submitedDate;
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	/**
	 * Returns null when currency is not set; otherwise starts from CurrencyEnum.getPrefix for the
	 * currency key. Only for the IDR key is the prefix swapped for CurrencyEnum.IDR.toString()
	 * when the locale's language tag contains Locale.ENGLISH's tag "en": for example "en-US" takes
	 * the swap, while "in-ID" keeps the enum prefix. locale is dereferenced only in the IDR
	 * branch, so a null locale fails only for IDR.
	 */
	public String getCurrencyPrefix(Locale locale){
		if(Validator.isNotNull(currency)){
			String currencyPrefix = CurrencyEnum.getPrefix(currency);
			
			if(currency.equals(CurrencyEnum.IDR.getKey())){
				if(locale.toLanguageTag().contains(Locale.ENGLISH.toLanguageTag()))
					currencyPrefix = CurrencyEnum.IDR.toString();
			}
			return currencyPrefix;
		}
		return null;
	}
	
	/**
	 * Same flow as getCurrencyPrefix, but the base value comes from CurrencyEnum.getMsgKey, and
	 * the English IDR case yields the same CurrencyEnum.IDR.toString() text.
	 */
	public String getCurrencySuffix(Locale locale){
		if(Validator.isNotNull(currency)){
			String currencySuffix = CurrencyEnum.getMsgKey(currency);
			
			if(currency.equals(CurrencyEnum.IDR.getKey())){
				if(locale.toLanguageTag().contains(Locale.ENGLISH.toLanguageTag()))
					currencySuffix = CurrencyEnum.IDR.toString();
			}
			
			return currencySuffix;
		}
		return null;
	}
	
	/**
	 * The null check comes first, so a missing pocket returns false instead of throwing on equals.
	 */
	public boolean isDualPocket(){
		if(Validator.isNotNull(pocket)){
			return pocket.equals(PocketTypeEnum.DUAL.getKey());
		}
		return false;
	}
	
	/**
	 * Formats the parsed lump sum with the stored currency through TopupUtil; the parse throws if
	 * lumpsum is null or not numeric.
	 */
	public String getLumpsumKursTxt() {
		return TopupUtil.toKursString(getCurrency(), new Double(getLumpsum()), false, null);
	}
	
	/**
	 * Unlike the lump sum, the unit value always goes through TopupUtil's Indonesian formatter,
	 * whatever the stored currency.
	 */
	public String getUnitValueKursTxt() {
		return TopupUtil.toKursIndoString(new Double(getUnitValue()), false, null);
	}
	
	/**
	 * "%.0f" rounds half-up and adds no grouping separators, so 1234567.5 becomes "1234568".
	 */
	public String getNominalTxt() {
		return String.format("%.0f", getNominal());
	}
	
	public String getSallaryTxt() {
		return String.format("%.0f", getSallary());
	}
	
	/**
	 * Calls getSelectedFunds twice, once for the check and once for the loop, so the filter runs
	 * twice. Returns null rather than an empty list when no fund qualifies; each selected fund
	 * becomes a POSFundDto built from its fund code and allocation text.
	 */
	public List<POSFundDto> getPOSFunds() {
		if(ListUtil.isNotEmpty(getSelectedFunds())) {
			List<POSFundDto> posFunds = new ArrayList<POSFundDto>();
			for(FundDto dto : getSelectedFunds()) {
				posFunds.add(new POSFundDto(dto.getFundCode(), dto.getAllocationTxt()));
			}
			return posFunds;
		}
		return null;
	}
	
	/**
	 * Always returns a list, possibly empty. Payment-method files come first, then the tax files
	 * for the declared country, then the dipcad file, and callers see that order.
	 */
	public List<POSFileDto> getPOSFiles(){
		List<POSFileDto> posFiles = new ArrayList<>();
		if(ListUtil.isNotEmpty(getPaymentMethodFiles())) {
			for(TopupFileDto dto : getPaymentMethodFiles())
				posFiles.add(TopupUtil.createPOSFileDto(dto.getCode(), dto.getFileName(), 
														  dto.getExtension(), dto.getBase64Raw()));
		}
		
		// Exactly one of the two inner branches runs: a taxCountry equal to the USA key sends the
		// USA files, and any other value sends the non-USA files. The unboxing of foreignTaxReport
		// and the equals call on taxCountry mean both must be non-null here.
		if(getForeignTaxReport()) {
			//USA
			if(getTaxCountry().equals(TaxCountriesEnum.USA.getKey())) {
				if(ListUtil.isNotEmpty(getTaxReportUSAFiles())) {
					for(TopupFileDto dto : getTaxReportUSAFiles())
						posFiles.add(TopupUtil.createPOSFileDto(dto.getCode(), dto.getFileName(),
																  dto.getExtension(), dto.getBase64Raw()));
				}
			}
			//NonUSA
			if(!getTaxCountry().equals(TaxCountriesEnum.USA.getKey())) {
				if(ListUtil.isNotEmpty(getTaxReportNonUSAFiles())) {
					for(TopupFileDto dto : getTaxReportNonUSAFiles())
						posFiles.add(TopupUtil.createPOSFileDto(dto.getCode(), dto.getFileName(), 
																  dto.getExtension(), dto.getBase64Raw()));
				}
			}
		}
		
		// Added as stored, without going through TopupUtil.createPOSFileDto like the uploaded
		// files.
		if(getDipcadFileDto() != null) {
			posFiles.add(getDipcadFileDto());
		}
			
		return posFiles;
	}
	
	/**
	 * Keeps funds whose isSelected is true and whose allocation is above zero: of A (selected,
	 * 50), B (selected, 0) and C (not selected, 50), only A is kept. Returns null when funds is
	 * null or empty. Any exception raised while filtering, such as from a null entry in the list,
	 * is swallowed and also yields null, so callers cannot tell an error from an empty selection.
	 */
	public List<FundDto> getSelectedFunds() {
		try {
			if(ListUtil.isNotEmpty(getFunds())) {
				// The stream collects into a new list, so the stored funds list itself is never
				// changed.
				List<FundDto> selectedFunds = getFunds().stream().filter(x-> x.getIsSelected() && x.getAllocation() > 0)
																		   .collect(Collectors.toList());
				return selectedFunds;
			}
			return null;
		}catch(Exception e) {
			return null;
		}
	}
}
