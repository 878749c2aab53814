package svc.amfscp.pos.topuplumpsum.model;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the maker's document row of a top-up draft (service module svc.amfscp.pos.topuplumpsum). */
public class TopupFile implements Serializable {
	private static final long serialVersionUID = 1L;
	private long topupFileId, topupId, groupId, companyId, createdBy, modifiedBy, paramId, fileEntryId;
	private Date createDate, modifiedDate;
	private String group, code, fileName;
	private boolean available;

	public TopupFile(long topupFileId) { this.topupFileId = topupFileId; }
	public long getPrimaryKey() { return topupFileId; }
	public long getTopupFileId() { return topupFileId; }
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
	public String getGroup() { return group; }
	public void setGroup(String v) { group = v; }
	public long getParamId() { return paramId; }
	public void setParamId(long v) { paramId = v; }
	public String getCode() { return code; }
	public void setCode(String v) { code = v; }
	public long getFileEntryId() { return fileEntryId; }
	public void setFileEntryId(long v) { fileEntryId = v; }
	public String getFileName() { return fileName; }
	public void setFileName(String v) { fileName = v; }
	public boolean getAvailable() { return available; }
	public void setAvailable(boolean v) { available = v; }
}
