package svc.amfs.parameter.maintenance.service;

import com.liferay.portal.kernel.dao.orm.Order;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import portal.stub.Queries;

import stubs.StubData;

import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;

/** Stand-in for the maker's parameter group service, over the groups of the stub data. */
public class ParameterMaintenanceGroupLocalServiceUtil {

	static List<ParameterMaintenanceGroup> all() {
		List<ParameterMaintenanceGroup> list = new ArrayList<>();
		for (Object o : StubData.array("parameterGroups")) {
			JSONObject g = (JSONObject) o;
			list.add(new ParameterMaintenanceGroup(g.getLong("id"), StubData.data().getLong("siteGroupId"),
					g.getString("code"), g.optString("name", g.getString("code"))));
		}
		return list;
	}

	public static ParameterMaintenanceGroup findByCode(String groupCode) {
		return all().stream().filter(x -> x.getGroupCode().equals(groupCode)).findFirst().orElse(null);
	}

	/** The site's groups whose code starts with the prefix, in the given order. */
	@SuppressWarnings("unchecked")
	public static List<ParameterMaintenanceGroup> getParameterGroups(int start, int end, Order order, String prefix,
			long groupId) {
		List<ParameterMaintenanceGroup> list = all().stream()
				.filter(x -> x.getGroupId() == groupId && x.getGroupCode().startsWith(prefix))
				.collect(Collectors.toList());
		list.sort((Comparator<Object>) Queries.comparator(order));
		return list;
	}
}
