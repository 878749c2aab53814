package svc.amfscp.audittrail.dto;

import java.util.Date;

/** Stand-in for the maker's audit trail entry (svc.amfscp.audittrail). */
public class AuditTrailDto {
	private long companyId, groupId, userId;
	private String portletId, className, primaryKey, action;
	private Object object;
	private Date date;

	public long getCompanyId() { return companyId; }
	public void setCompanyId(long v) { companyId = v; }
	public long getGroupId() { return groupId; }
	public void setGroupId(long v) { groupId = v; }
	public long getUserId() { return userId; }
	public void setUserId(long v) { userId = v; }
	public String getPortletId() { return portletId; }
	public void setPortletId(String v) { portletId = v; }
	public String getClassName() { return className; }
	public void setClassName(String v) { className = v; }
	public String getPrimaryKey() { return primaryKey; }
	public void setPrimaryKey(String v) { primaryKey = v; }
	public String getAction() { return action; }
	public void setAction(String v) { action = v; }
	public Object getObject() { return object; }
	public void setObject(Object v) { object = v; }
	public Date getDate() { return date; }
	public void setDate(Date v) { date = v; }

	@Override
	public String toString() {
		return action + " " + className + " " + primaryKey + " by user " + userId + " (company " + companyId
				+ ", group " + groupId + ", portlet " + portletId + ") at " + date;
	}
}
