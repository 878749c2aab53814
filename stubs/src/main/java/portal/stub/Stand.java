package portal.stub;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BiFunction;

/**
 * Stands in for large Liferay Portal interfaces: a proxy that answers the methods its handler knows
 * and throws UnsupportedOperationException for any other.
 */
public class Stand {

	public interface Handler extends BiFunction<Method, Object[], Object> {
	}

	@SuppressWarnings("unchecked")
	public static <T> T in(Class<T> type, Handler handler) {
		return (T) Proxy.newProxyInstance(Stand.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class) {
				switch (m.getName()) {
				case "equals": return p == a[0];
				case "hashCode": return System.identityHashCode(p);
				default: return type.getSimpleName() + " stand-in";
				}
			}
			return handler.apply(m, a == null ? new Object[0] : a);
		});
	}
}
