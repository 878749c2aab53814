// Stand-in for Liferay Portal (not rebuilt): boots the portal services and dispatches requests.
package portal.stub;

import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.Manifest;

import javax.portlet.ActionRequest;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletSession;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import stubs.StubData;

/**
 * Stands in for Liferay Portal: boots the registry and the portal services the module calls,
 * registers the module's components from its bundle's OSGi descriptors, builds the signed-in
 * user's ThemeDisplay and dispatches render, action and resource requests to the portlet with one
 * portlet session kept across requests. Liferay Portal itself is not rebuilt.
 */
public class Portal {

	public static final String BUNDLE = "web.amfscp.pos.topuplumpsum";
	public static final String PRIVATE_GROUP_PATH = "/group";
	public static final String PAGE = "/customer/topup-lumpsum";
	static final String UPLOADS = "portal.stub.uploads";

	private static final com.liferay.portal.kernel.bean.BeanLocator BEAN_LOCATOR = Services.beanLocator();
	static Portal current;

	String screenName;
	final String portalURL;
	final File outDir;
	final long companyId = 20099, groupId, plid = 1001;
	final Locale locale;
	final MockPortletContext portletContext;
	MockHttpSession httpSession = new MockHttpSession();
	MockPortletSession portletSession;
	final List<com.liferay.portal.kernel.messaging.MessageListener> scheduled = new ArrayList<>();
	final Map<String, Long> counters = new HashMap<>();
	final DocumentLibrary documentLibrary;
	GenericPortlet portlet;
	javax.portlet.PortletConfig portletConfig;
	String portletName;
	String lastCaptcha;
	ThemeDisplay themeDisplay;

	/**
	 * Boots the stand-in for one user (screen name from the stub data) at a portal URL; dataFile null
	 * takes the shipped stub data; files (document library, PDFs, images) go to outDir.
	 */
	public static Portal boot(String screenName, String portalURL, String dataFile, File outDir) throws Exception {
		StubData.load(dataFile);
		return new Portal(screenName, portalURL, outDir);
	}

	private Portal(String screenName, String portalURL, File outDir) throws Exception {
		openReflection();
		this.screenName = screenName;
		this.portalURL = portalURL;
		this.outDir = outDir;
		outDir.mkdirs();
		System.setProperty("stubs.out", outDir.getAbsolutePath());
		groupId = StubData.data().getLong("siteGroupId");
		locale = LocaleUtil.fromLanguageId(StubData.data().optString("languageId", "en_US"));
		portletContext = new MockPortletContext("META-INF/resources", new DefaultResourceLoader());
		portletSession = new MockPortletSession(portletContext);
		documentLibrary = new DocumentLibrary(new File(outDir, "document_library"));

		com.liferay.portal.kernel.log.LogFactoryUtil.setLogFactory(Services.logFactory());
		RegistryUtil.setRegistry(new com.liferay.registry.BasicRegistryImpl());
		com.liferay.registry.collections.ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(Trackers.factory());
		// Every property lookup gives null, or an empty array for the String[] getters, whatever
		// the key, unlike Liferay's Props, which answers from the portal properties and their
		// defaults.
		com.liferay.portal.kernel.util.PropsUtil.setProps(Stand.in(com.liferay.portal.kernel.util.Props.class,
				(m, a) -> m.getReturnType() == String[].class ? new String[0] : null));
		new PortalUtil().setPortal(Services.portal(this));
		new com.liferay.portal.kernel.security.permission.ResourceActionsUtil().setResourceActions(Stand.in(
				com.liferay.portal.kernel.security.permission.ResourceActions.class, (m, a) -> {
					// Only the group and guest default actions of a model are answered, always
					// with an empty list, where Liferay's ResourceActions reads them from the
					// resource-action XML; every other call throws.
					if (m.getName().matches("getModelResource(Group|Guest)DefaultActions")) return new java.util.ArrayList<>();
					throw new UnsupportedOperationException("ResourceActions." + m.getName());
				}));
		new com.liferay.expando.kernel.util.ExpandoBridgeFactoryUtil().setExpandoBridgeFactory(Stand.in(
				com.liferay.expando.kernel.util.ExpandoBridgeFactory.class, (m, a) -> Stand.in(
						com.liferay.expando.kernel.model.ExpandoBridge.class, (bm, ba) -> {
							// Every ExpandoBridge call throws, so custom fields cannot be read or
							// written, as they can through Liferay's ExpandoBridge.
							throw new UnsupportedOperationException("ExpandoBridge." + bm.getName());
						})));
		new com.liferay.portal.kernel.util.HtmlUtil().setHtml(new com.liferay.portal.util.HtmlImpl());
		new com.liferay.portal.kernel.util.CalendarFactoryUtil().setCalendarFactory(
				new com.liferay.portal.util.CalendarFactoryImpl());
		new com.liferay.portal.kernel.servlet.BrowserSnifferUtil().setBrowserSniffer(Stand.in(
				com.liferay.portal.kernel.servlet.BrowserSniffer.class, (m, a) -> {
					// isIe is false for every request, whatever the user agent, which Liferay's
					// BrowserSniffer inspects; other calls throw.
					if (m.getName().equals("isIe")) return false;
					throw new UnsupportedOperationException("BrowserSniffer." + m.getName());
				}));
		new JSONFactoryUtil().setJSONFactory(Services.jsonFactory());
		new HttpUtil().setHttp(Services.http());
		new FileUtil().setFile(Services.file());
		new LocalizationUtil().setLocalization(Services.localization());
		new PortletURLFactoryUtil().setPortletURLFactory(Services.portletURLFactory(this));
		new DynamicQueryFactoryUtil().setDynamicQueryFactory(Queries.dynamicQueryFactory());
		new RestrictionsFactoryUtil().setRestrictionsFactory(Queries.restrictionsFactory());
		new OrderFactoryUtil().setOrderFactory(Queries.orderFactory());
		current = this;
		PortalBeanLocatorUtil.setBeanLocator(BEAN_LOCATOR);
		Services.registerCaptcha(this);
		Services.registerScheduler(this);
		Osgi.register(com.liferay.journal.service.JournalArticleLocalService.class, Services.journal());
		documentLibrary.seedTemplates(groupId);
		registerComponents();
	}

	/**
	 * Liferay 7.2 runs on Java 8, where its ReflectionUtil may open Field.modifiers; later JVMs
	 * hide that field, so the JDK's reflection filter is lifted for it (the JVM must be started with
	 * --add-opens for java.lang, java.lang.reflect and jdk.internal.reflect, see .mvn/jvm.config).
	 */
	@SuppressWarnings("unchecked")
	private static void openReflection() throws Exception {
		Class<?> reflection;
		try {
			reflection = Class.forName("jdk.internal.reflect.Reflection");
		} catch (ClassNotFoundException e) {
			return;
		}
		java.lang.invoke.VarHandle filters = java.lang.invoke.MethodHandles.privateLookupIn(reflection,
				java.lang.invoke.MethodHandles.lookup()).findStaticVarHandle(reflection, "fieldFilterMap", Map.class);
		Map<Class<?>, ?> map = new HashMap<>((Map<Class<?>, ?>) filters.get());
		map.remove(java.lang.reflect.Field.class);
		filters.set(map);
	}

	/** Creates and registers each component the bundle's Service-Component header lists. */
	private void registerComponents() throws Exception {
		Registry registry = RegistryUtil.getRegistry();
		for (String descriptor : serviceComponents()) {
			Element component = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(Portal.class.getClassLoader().getResourceAsStream(descriptor)).getDocumentElement();
			Map<String, Object> properties = new LinkedHashMap<>();
			NodeList props = component.getElementsByTagName("property");
			for (int i = 0; i < props.getLength(); i++) {
				Element p = (Element) props.item(i);
				// Each value is kept as one string: the type attribute is ignored and a multi-line
				// body stays a single trimmed string, whereas Declarative Services converts to the
				// declared type and splits the body into one array value per line.
				String value = p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent().trim();
				properties.put(p.getAttribute("name"), value);
			}
			String className = ((Element) component.getElementsByTagName("implementation").item(0)).getAttribute("class");
			Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
			NodeList provides = component.getElementsByTagName("provide");
			for (int i = 0; i < provides.getLength(); i++) {
				String service = ((Element) provides.item(i)).getAttribute("interface");
				if (service.equals(javax.portlet.Portlet.class.getName())) {
					portlet = (GenericPortlet) instance;
					portletName = (String) properties.get("javax.portlet.name");
					portletConfig = Services.portletConfig(this, properties);
					portlet.init(portletConfig);
				} else {
					registry.registerService(service, instance, properties);
				}
			}
			bind(component, instance);
			if (component.hasAttribute("activate")) {
				// The activate method gets the properties map whatever its parameter type, while
				// Declarative Services picks a ComponentContext, BundleContext, Map or
				// configuration annotation by the parameter's type.
				call(instance, component.getAttribute("activate"), properties);
			}
		}
	}

	/** Hands each reference of the descriptor, from the registry, to its bind method. */
	private static void bind(Element component, Object instance) throws Exception {
		Registry registry = RegistryUtil.getRegistry();
		NodeList references = component.getElementsByTagName("reference");
		for (int i = 0; i < references.getLength(); i++) {
			Element reference = (Element) references.item(i);
			// Each reference is looked up once, by interface only: its target filter, cardinality
			// and policy are ignored and nothing waits for a service to appear, where Declarative
			// Services keeps the component inactive until its mandatory references are satisfied.
			Object service = registry.getService(registry.getServiceReference(reference.getAttribute("interface")));
			if (reference.hasAttribute("bind")) {
				call(instance, reference.getAttribute("bind"), service);
			}
		}
	}

	private static void call(Object instance, String name, Object argument) throws Exception {
		for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() <= 1) {
					m.setAccessible(true);
					m.invoke(instance, m.getParameterCount() == 0 ? new Object[0] : new Object[] {argument});
					return;
				}
			}
		}
	}

	private static String[] serviceComponents() throws Exception {
		Enumeration<URL> manifests = Portal.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			try (InputStream in = manifests.nextElement().openStream()) {
				Manifest mf = new Manifest(in);
				if (BUNDLE.equals(mf.getMainAttributes().getValue("Bundle-SymbolicName"))) {
					return mf.getMainAttributes().getValue("Service-Component").split(",");
				}
			}
		}
		throw new IllegalStateException("bundle " + BUNDLE + " is not on the class path: build it first");
	}

	/** Another customer signs in: a session of their own, the same stores. */
	public void signIn(String screenName) {
		this.screenName = screenName;
		httpSession = new MockHttpSession();
		portletSession = new MockPortletSession(portletContext);
	}

	/** The scheduler fires each listener registered with it. */
	public void fireScheduled() throws Exception {
		for (com.liferay.portal.kernel.messaging.MessageListener listener : scheduled) {
			listener.receive(new com.liferay.portal.kernel.messaging.Message());
		}
	}

	public PortletSession session() {
		return portletSession;
	}

	/** Where a file entry stands in the document library, such as "Topup Lumpsum/510-000000101_1". */
	public String documentLibraryPath(com.liferay.portal.kernel.repository.model.FileEntry fileEntry)
			throws Exception {
		return documentLibrary.path(fileEntry.getFolderId());
	}

	/** Where a file entry's content is kept on disk. */
	public File documentLibraryFile(com.liferay.portal.kernel.repository.model.FileEntry fileEntry) {
		return documentLibrary.content(fileEntry.getFileEntryId());
	}

	/** The text drawn by the last captcha image. */
	public String lastCaptcha() {
		return lastCaptcha;
	}

	public MockRenderResponse render(String command, Map<String, String[]> params, MockRenderRequest request)
			throws Exception {
		if (command != null) {
			request.setParameter("mvcRenderCommandName", command);
		}
		prepare(request, params, null);
		MockRenderResponse response = new MockRenderResponse();
		portlet.render(request, response);
		return response;
	}

	public MockActionResponse action(String command, Map<String, String[]> params, Map<String, File> files,
			MockActionRequest request) throws Exception {
		request.setParameter(ActionRequest.ACTION_NAME, command);
		prepare(request, params, files);
		MockActionResponse response = new MockActionResponse();
		portlet.processAction(request, response);
		Object redirect = request.getAttribute(WebKeys.REDIRECT);
		if (response.getRedirectedUrl() == null && redirect != null) {
			// the portal sends the redirect an action command left in the request
			response.sendRedirect((String) redirect);
		}
		return response;
	}

	public MockResourceResponse resource(String id, Map<String, String[]> params, Map<String, File> files,
			MockResourceRequest request) throws Exception {
		request.setResourceID(id);
		prepare(request, params, files);
		MockResourceResponse response = new MockResourceResponse();
		portlet.serveResource(request, response);
		return response;
	}

	/** Prepares a request as the portal hands it to a portlet: parameters, uploads, session, theme display. */
	public void prepareRequest(MockPortletRequest request, Map<String, String[]> params, Map<String, File> files) {
		prepare(request, params, files);
	}

	void prepare(MockPortletRequest request, Map<String, String[]> params, Map<String, File> files) {
		params.forEach(request::setParameter);
		request.setSession(portletSession);
		request.setPortletMode(PortletMode.VIEW);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay(request));
		request.setAttribute(UPLOADS, files == null ? new HashMap<>() : files);
		request.setAttribute(com.liferay.portal.kernel.util.JavaConstants.JAVAX_PORTLET_CONFIG, portletConfig);
	}

	/** The signed-in user's ThemeDisplay, as the portal builds it for each request. */
	ThemeDisplay themeDisplay(PortletRequest request) {
		try {
			JSONObject account = StubData.find("accounts", "screenName", screenName);
			ThemeDisplay td = new ThemeDisplay();
			td.setCompany(Services.company(this));
			td.setUser(Services.user(this, account));
			td.setSignedIn(account != null);
			td.setScopeGroupId(groupId);
			td.setSiteGroupId(groupId);
			td.setPlid(plid);
			td.setLayout(Stand.in(com.liferay.portal.kernel.model.Layout.class, (m, a) -> {
				switch (m.getName()) {
				case "getPlid": return plid;
				case "getGroupId": return groupId;
				case "isPrivateLayout": return true;
				case "isTypeControlPanel": return false;
				case "getFriendlyURL": return PAGE;
				default: throw new UnsupportedOperationException("Layout." + m.getName());
				}
			}));
			td.setLayoutTypePortlet(Stand.in(com.liferay.portal.kernel.model.LayoutTypePortlet.class, (m, a) -> {
				// The layout claims to hold every portlet id asked about, where Liferay checks the
				// page's actual portlet list.
				if (m.getName().equals("hasPortletId")) return true;
				throw new UnsupportedOperationException("LayoutTypePortlet." + m.getName());
			}));
			td.setLocale(locale);
			td.setLanguageId(LocaleUtil.toLanguageId(locale));
			// The JVM's default time zone is used, not the signed-in user's time zone that Liferay
			// puts on the ThemeDisplay.
			td.setTimeZone(TimeZone.getDefault());
			td.setPortalURL(portalURL);
			td.setPathMain("/c");
			td.setPathContext("");
			td.setPathFriendlyURLPrivateGroup(PRIVATE_GROUP_PATH);
			td.setURLCurrent(PRIVATE_GROUP_PATH + PAGE);
			td.getPortletDisplay().setId(portletName);
			td.getPortletDisplay().setPortletName(portletName);
			themeDisplay = td;
			return td;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The servlet request under a portlet request: its parameters, the theme display, the session. */
	MockHttpServletRequest httpServletRequest(PortletRequest portletRequest) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(httpSession);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		if (portletRequest != null) {
			request.setParameters(portletRequest.getParameterMap());
		}
		return request;
	}

	long increment(String name) {
		synchronized (counters) {
			// The first increment of a name gives 1 and counts start over with each boot, unlike
			// Liferay's counter service, which keeps them in the database.
			return counters.merge(name, 1L, Long::sum);
		}
	}

	Group group() {
		return Stand.in(Group.class, (m, a) -> {
			switch (m.getName()) {
			case "getGroupId": return groupId;
			case "getCompanyId": return companyId;
			case "getFriendlyURL": return "/customer";
			default: throw new UnsupportedOperationException("Group." + m.getName());
			}
		});
	}

	User user() {
		return themeDisplay.getUser();
	}
}
