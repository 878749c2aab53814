package svc.amfs.parameter.maintenance.service;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import portal.stub.Queries;

import stubs.StubData;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;

/** Stand-in for the maker's parameter service, over the parameters of the stub data. */
public class ParameterMaintenanceLocalServiceUtil {

	static List<ParameterMaintenance> all() {
		List<ParameterMaintenance> list = new ArrayList<>();
		long siteGroupId = StubData.data().getLong("siteGroupId");
		for (Object o : StubData.array("parameterGroups")) {
			JSONObject g = (JSONObject) o;
			for (Object p : g.getJSONArray("params")) {
				JSONObject param = (JSONObject) p;
				Map<String, String> names = new HashMap<>();
				JSONObject name = param.optJSONObject("name");
				if (name != null) {
					name.keySet().forEach(k -> names.put(k, name.getString(k)));
				}
				list.add(new ParameterMaintenance(param.getLong("id"), g.getLong("id"), siteGroupId,
						param.getString("code"), param.optString("value", null), param.optString("description", ""),
						names));
			}
		}
		return list;
	}

	public static List<ParameterMaintenance> findByParameterMaintenanceGroupIdAndParamCode(long groupId,
			String paramCode) {
		return all().stream()
				.filter(x -> x.getParameterMaintenanceGroupId() == groupId && x.getParamCode().equals(paramCode))
				.collect(Collectors.toList());
	}

	/** The parameter of that parameter group, site and code, or null. */
	public static ParameterMaintenance findByCode(long parameterMaintenanceGroupId, long groupId, String paramCode) {
		return all().stream().filter(x -> x.getParameterMaintenanceGroupId() == parameterMaintenanceGroupId
				&& x.getGroupId() == groupId && x.getParamCode().equals(paramCode)).findFirst().orElse(null);
	}

	public static <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
		return Queries.list(dynamicQuery, all());
	}
}
