package svc.amfscp.pos.topuplumpsum.model;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the maker's fund row of a top-up draft (service module svc.amfscp.pos.topuplumpsum). */
public class TopupFund implements Serializable {
	private static final long serialVersionUID = 1L;
	private long topupFundId, topupId, groupId, companyId, createdBy, modifiedBy;
	private Date createDate, modifiedDate;
	private String fundCode, fundAmount, totalUnit;
	private double allocation;
	private boolean isAdditional;

	public TopupFund(long topupFundId) { this.topupFundId = topupFundId; }
	public long getPrimaryKey() { return topupFundId; }
	public long getTopupFundId() { return topupFundId; }
	public long getTopupId() { return topupId; }
	public void setTopupId(long v) { topupId = v; }
	public long getGroupId() { return groupId; }
	public void setGroupId(long v) { groupId = v; }
	public long getCompanyId() { return companyId; }
	public void setCompanyId(long v) { companyId = v; }
	public long getCreatedBy() { return createdBy; }
	public void setCreatedBy(long v) { createdBy = v; }
	public Date getCreateDate() { return createDate; }
	public void setCreateDate(Date v) { createDate = v; }
	public long getModifiedBy() { return modifiedBy; }
	public void setModifiedBy(long v) { modifiedBy = v; }
	public Date getModifiedDate() { return modifiedDate; }
	public void setModifiedDate(Date v) { modifiedDate = v; }
	public String getFundCode() { return fundCode; }
	public void setFundCode(String v) { fundCode = v; }
	public double getAllocation() { return allocation; }
	public void setAllocation(double v) { allocation = v; }
	public String getFundAmount() { return fundAmount; }
	public void setFundAmount(String v) { fundAmount = v; }
	public String getTotalUnit() { return totalUnit; }
	public void setTotalUnit(String v) { totalUnit = v; }
	public boolean getIsAdditional() { return isAdditional; }
	public void setIsAdditional(boolean v) { isAdditional = v; }
}
