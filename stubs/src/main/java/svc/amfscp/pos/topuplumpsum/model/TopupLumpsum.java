package svc.amfscp.pos.topuplumpsum.model;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the maker's top-up draft entity (service module svc.amfscp.pos.topuplumpsum). */
public class TopupLumpsum implements Serializable {
	private static final long serialVersionUID = 1L;
	private long topupId, groupId, companyId, userId, createdBy, modifiedBy, dipcadFileId;
	private Date createDate, modifiedDate, overbookingDate, submitedDate;
	private int status, draftPage;
	private String userName, policyNo, customerName, lumpsum, unitValue, email, mobilePhoneNo, whatsappPhoneNo,
			address, appId, currency, planCd, pocket, incomeSource, incomeNote, job, reason, reasonNote,
			paymentMethod, tin, taxCountry, ticketNo;
	private double nominal, sallary;
	private boolean foreignTaxReport, agree;

	public TopupLumpsum(long topupId) { this.topupId = topupId; }
	public long getPrimaryKey() { return topupId; }
	public long getTopupId() { return topupId; }
	public long getGroupId() { return groupId; }
	public void setGroupId(long v) { groupId = v; }
	public long getCompanyId() { return companyId; }
	public void setCompanyId(long v) { companyId = v; }
	public long getUserId() { return userId; }
	public void setUserId(long v) { userId = v; }
	public String getUserName() { return userName; }
	public void setUserName(String v) { userName = v; }
	public long getCreatedBy() { return createdBy; }
	public void setCreatedBy(long v) { createdBy = v; }
	public Date getCreateDate() { return createDate; }
	public void setCreateDate(Date v) { createDate = v; }
	public long getModifiedBy() { return modifiedBy; }
	public void setModifiedBy(long v) { modifiedBy = v; }
	public Date getModifiedDate() { return modifiedDate; }
	public void setModifiedDate(Date v) { modifiedDate = v; }
	public int getStatus() { return status; }
	public void setStatus(int v) { status = v; }
	public int getDraftPage() { return draftPage; }
	public void setDraftPage(int v) { draftPage = v; }
	public String getPolicyNo() { return policyNo; }
	public void setPolicyNo(String v) { policyNo = v; }
	public String getCustomerName() { return customerName; }
	public void setCustomerName(String v) { customerName = v; }
	public String getLumpsum() { return lumpsum; }
	public void setLumpsum(String v) { lumpsum = v; }
	public String getUnitValue() { return unitValue; }
	public void setUnitValue(String v) { unitValue = v; }
	public String getEmail() { return email; }
	public void setEmail(String v) { email = v; }
	public String getMobilePhoneNo() { return mobilePhoneNo; }
	public void setMobilePhoneNo(String v) { mobilePhoneNo = v; }
	public String getWhatsappPhoneNo() { return whatsappPhoneNo; }
	public void setWhatsappPhoneNo(String v) { whatsappPhoneNo = v; }
	public String getAddress() { return address; }
	public void setAddress(String v) { address = v; }
	public String getAppId() { return appId; }
	public void setAppId(String v) { appId = v; }
	public String getCurrency() { return currency; }
	public void setCurrency(String v) { currency = v; }
	public String getPlanCd() { return planCd; }
	public void setPlanCd(String v) { planCd = v; }
	public String getPocket() { return pocket; }
	public void setPocket(String v) { pocket = v; }
	public double getNominal() { return nominal; }
	public void setNominal(double v) { nominal = v; }
	public String getIncomeSource() { return incomeSource; }
	public void setIncomeSource(String v) { incomeSource = v; }
	public String getIncomeNote() { return incomeNote; }
	public void setIncomeNote(String v) { incomeNote = v; }
	public String getJob() { return job; }
	public void setJob(String v) { job = v; }
	public String getReason() { return reason; }
	public void setReason(String v) { reason = v; }
	public String getReasonNote() { return reasonNote; }
	public void setReasonNote(String v) { reasonNote = v; }
	public double getSallary() { return sallary; }
	public void setSallary(double v) { sallary = v; }
	public String getPaymentMethod() { return paymentMethod; }
	public void setPaymentMethod(String v) { paymentMethod = v; }
	public Date getOverbookingDate() { return overbookingDate; }
	public void setOverbookingDate(Date v) { overbookingDate = v; }
	public boolean getForeignTaxReport() { return foreignTaxReport; }
	public void setForeignTaxReport(boolean v) { foreignTaxReport = v; }
	public String getTin() { return tin; }
	public void setTin(String v) { tin = v; }
	public String getTaxCountry() { return taxCountry; }
	public void setTaxCountry(String v) { taxCountry = v; }
	public boolean getAgree() { return agree; }
	public void setAgree(boolean v) { agree = v; }
	public String getTicketNo() { return ticketNo; }
	public void setTicketNo(String v) { ticketNo = v; }
	public Date getSubmitedDate() { return submitedDate; }
	public void setSubmitedDate(Date v) { submitedDate = v; }
	public long getDipcadFileId() { return dipcadFileId; }
	public void setDipcadFileId(long v) { dipcadFileId = v; }
}
