package svc.amfs.parameter.maintenance.model;

import java.io.Serializable;

/** Stand-in for the maker's parameter group entity (svc.amfs.parameter.maintenance), read from the stub data. */
public class ParameterMaintenanceGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long parameterMaintenanceGroupId, groupId;
	private final String groupCode, groupName;

	public ParameterMaintenanceGroup(long parameterMaintenanceGroupId, long groupId, String groupCode, String groupName) {
		this.parameterMaintenanceGroupId = parameterMaintenanceGroupId;
		this.groupId = groupId;
		this.groupCode = groupCode;
		this.groupName = groupName;
	}

	public long getParameterMaintenanceGroupId() { return parameterMaintenanceGroupId; }
	public long getGroupId() { return groupId; }
	public String getGroupCode() { return groupCode; }
	public String getGroupName() { return groupName; }
}
