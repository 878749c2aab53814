/*
 * Evaluates Liferay dynamic queries in memory: only eq restrictions and asc or desc orders are
 * recorded, and list filters the given rows through their getters, then sorts them; other query
 * calls throw.
 */
package portal.stub;

import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactory;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.OrderFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stands in for Liferay Portal's dynamic query factories: a query records its "eq" restrictions
 * and its orders, and list() evaluates them on rows in memory by their bean properties.
 */
public class Queries {

	static class Eq implements Criterion, Predicate<Object> {
		final String property;
		final Object value;

		Eq(String property, Object value) {
			this.property = property;
			this.value = value;
		}

		@Override
		public boolean test(Object row) {
			Object actual = property(row, property);
			return Objects.equals(actual, value)
					|| (actual instanceof Number && value instanceof Number
							&& ((Number) actual).doubleValue() == ((Number) value).doubleValue());
		}
	}

	static class Sort implements Order {
		final String property;
		final boolean ascending;

		Sort(String property, boolean ascending) {
			this.property = property;
			this.ascending = ascending;
		}
	}

	/** A query's restrictions and orders, as recorded by add and addOrder. */
	static class Recorded {
		final List<Object> criteria = new ArrayList<>();
		final List<Order> orders = new ArrayList<>();
	}

	static DynamicQueryFactory dynamicQueryFactory() {
		return Stand.in(DynamicQueryFactory.class, (m, a) -> {
			Recorded recorded = new Recorded();
			DynamicQuery[] query = new DynamicQuery[1];
			query[0] = Stand.in(DynamicQuery.class, (qm, qa) -> {
				switch (qm.getName()) {
				case "add": recorded.criteria.add(qa[0]); return query[0];
				case "addOrder": recorded.orders.add((Order) qa[0]); return query[0];
				default: throw new UnsupportedOperationException("DynamicQuery." + qm.getName());
				}
			});
			RECORDED.put(query[0], recorded);
			return query[0];
		});
	}

	private static final Map<DynamicQuery, Recorded> RECORDED = Collections.synchronizedMap(new WeakHashMap<>());

	static RestrictionsFactory restrictionsFactory() {
		return Stand.in(RestrictionsFactory.class, (m, a) -> {
			if (m.getName().equals("eq")) {
				return new Eq((String) a[0], a[1]);
			}
			throw new UnsupportedOperationException("RestrictionsFactory." + m.getName());
		});
	}

	static OrderFactory orderFactory() {
		return Stand.in(OrderFactory.class, (m, a) -> {
			if (m.getName().equals("asc") || m.getName().equals("desc")) {
				return new Sort((String) a[0], m.getName().equals("asc"));
			}
			throw new UnsupportedOperationException("OrderFactory." + m.getName());
		});
	}

	/** The rows that meet every restriction of the query, in its order. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> list(DynamicQuery query, List<?> rows) {
		Recorded recorded = RECORDED.get(query);
		List<Object> result = rows.stream().filter(r -> recorded.criteria.stream().allMatch(c -> ((Eq) c).test(r)))
				.collect(Collectors.toList());
		// Each order re-sorts the whole list with a stable sort, so the last order added becomes
		// primary, whereas SQL makes the first one primary.
		for (Order order : recorded.orders) {
			result.sort(comparator(order));
		}
		return (List<T>) result;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Comparator<Object> comparator(Order order) {
		Sort sort = (Sort) order;
		Comparator<Object> c = Comparator.comparing(r -> (Comparable) property(r, sort.property));
		return sort.ascending ? c : c.reversed();
	}

	static Object property(Object bean, String name) {
		try {
			return bean.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1))
					.invoke(bean);
		} catch (Exception e) {
			throw new IllegalArgumentException("no property " + name + " on " + bean.getClass().getSimpleName(), e);
		}
	}
}
