package svc.amfs.parameter.maintenance.model;

import com.liferay.portal.kernel.util.LocaleUtil;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the maker's parameter entity (svc.amfs.parameter.maintenance), read from the stub
 * data. Its name is kept per language id; the default language is en_US.
 */
public class ParameterMaintenance implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long parameterMaintenanceId, parameterMaintenanceGroupId, groupId;
	private final String paramCode, paramValue, description;
	private final Map<String, String> names;

	public ParameterMaintenance(long parameterMaintenanceId, long parameterMaintenanceGroupId, long groupId,
			String paramCode, String paramValue, String description, Map<String, String> names) {
		this.parameterMaintenanceId = parameterMaintenanceId;
		this.parameterMaintenanceGroupId = parameterMaintenanceGroupId;
		this.groupId = groupId;
		this.paramCode = paramCode;
		this.paramValue = paramValue;
		this.description = description;
		this.names = names;
	}

	public long getParameterMaintenanceId() { return parameterMaintenanceId; }
	public long getParameterMaintenanceGroupId() { return parameterMaintenanceGroupId; }
	public long getGroupId() { return groupId; }
	public String getParamCode() { return paramCode; }
	public String getParamValue() { return paramValue; }
	public String getDescription() { return description; }

	public String getParamName() {
		return getParamNameCurrentValue();
	}

	/** The name in that language, or null when it has none. */
	public String getParamName(Locale locale) {
		return names.get(LocaleUtil.toLanguageId(locale));
	}

	public String getParamNameCurrentValue() {
		return names.getOrDefault("en_US", paramCode);
	}
}
