package portal.stub;

import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;
import com.liferay.registry.collections.ServiceReferenceMapper;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Liferay Portal's service tracker maps: each lookup reads the registry as it is
 * now, keyed by a property ("name" form) or by a service reference mapper.
 */
class Trackers {

	@SuppressWarnings({"unchecked", "rawtypes"})
	static ServiceTrackerMapFactory factory() {
		return Stand.in(ServiceTrackerMapFactory.class, (m, a) -> {
			Class<?> type = (Class<?>) a[0];
			String key = (String) a[1];
			ServiceReferenceMapper mapper;
			String filter = key;
			if (a.length == 2) {
				mapper = (ref, emitter) -> emitter.emit(ref.getProperty(key));
				filter = "(" + key + "=*)";
			} else if (a[2] instanceof ServiceReferenceMapper) {
				mapper = (ServiceReferenceMapper) a[2];
			} else {
				// A call that passes a customizer throws here, whereas Liferay's factory also
				// accepts a ServiceTrackerCustomizer.
				throw new UnsupportedOperationException("ServiceTrackerMapFactory." + m.getName() + " with a customizer");
			}
			return map(type, filter, mapper, m.getName().equals("openMultiValueMap"));
		});
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static ServiceTrackerMap<Object, Object> map(Class<?> type, String filter, ServiceReferenceMapper mapper,
			boolean multi) {
		return Stand.in(ServiceTrackerMap.class, (m, a) -> {
			Registry registry = RegistryUtil.getRegistry();
			Map<Object, List<Object>> services = new LinkedHashMap<>();
			for (Object o : registry.getServiceReferences((Class) type, filter)) {
				ServiceReference<?> ref = (ServiceReference<?>) o;
				mapper.map(ref, key -> services.computeIfAbsent(key, k -> new ArrayList<>()).add(registry.getService(ref)));
			}
			switch (m.getName()) {
			case "getService": {
				List<Object> list = services.get(a[0]);
				// A single-value map gives the first service in registry order here, whereas
				// Liferay's single-value map picks the service with the highest service ranking.
				return list == null ? null : multi ? list : list.get(0);
			}
			case "containsKey": return services.containsKey(a[0]);
			case "keySet": return services.keySet();
			// Close does nothing here, whereas Liferay's map stops tracking services when closed.
			case "close": return null;
			default: throw new UnsupportedOperationException("ServiceTrackerMap." + m.getName());
			}
		});
	}
}
