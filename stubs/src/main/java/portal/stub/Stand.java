package portal.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stands in for large Liferay Portal interfaces: a proxy that answers the methods its handler knows
 * and throws UnsupportedOperationException for any other.
 */
public class Stand {

	public interface Handler {
		Object apply(Method method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	public static <T> T in(Class<T> type, Handler handler, Class<?>... more) {
		Class<?>[] types = new Class<?>[more.length + 1];
		types[0] = type;
		System.arraycopy(more, 0, types, 1, more.length);
		return (T) Proxy.newProxyInstance(Stand.class.getClassLoader(), types, (p, m, a) -> {
			if (m.getDeclaringClass() == Object.class) {
				switch (m.getName()) {
				case "equals": return p == a[0];
				case "hashCode": return System.identityHashCode(p);
				default:
					try {
						return handler.apply(m, new Object[0]);
					} catch (UnsupportedOperationException e) {
						return type.getSimpleName() + " stand-in";
					}
				}
			}
			try {
				return handler.apply(m, a == null ? new Object[0] : a);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
