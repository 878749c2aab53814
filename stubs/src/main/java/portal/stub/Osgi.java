package portal.stub;

import java.util.Optional;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Stands in for Liferay Portal's OSGi framework for the utilities that track their service through
 * FrameworkUtil (such as JournalArticleLocalServiceUtil): every class belongs to the bundle of one
 * mock OSGi context, where the stand-in services are registered.
 */
public class Osgi implements FrameworkUtilHelper {

	private static BundleContext context;
	private static final java.util.Map<Class<?>, ServiceRegistration<?>> registrations = new java.util.HashMap<>();

	static synchronized BundleContext context() {
		if (context == null) {
			context = MockOsgi.newBundleContext();
		}
		return context;
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		// Any class gets the mock bundle; OSGi gives empty outside bundles.
		return Optional.of(context().getBundle());
	}

	/** Registers the service, replacing what an earlier boot registered under the same type. */
	static synchronized <T> void register(Class<T> type, T service) {
		ServiceRegistration<?> old = registrations.remove(type);
		if (old != null) {
			old.unregister();
		}
		registrations.put(type, context().registerService(type, service, null));
	}
}
