// Stand-in for Liferay Portal (not rebuilt): the portal services the module and the stubs call.
package portal.stub;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.captcha.CaptchaSettings;
import com.liferay.portal.kernel.captcha.CaptchaTextException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.File;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.Localization;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.registry.RegistryUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.json.JSONObject;

import stubs.StubData;

/**
 * Stands in for the Liferay Portal services the module and the stubs call, each answering only the
 * methods they call; Liferay Portal itself is not rebuilt.
 */
class Services {

	static com.liferay.portal.kernel.util.Portal portal(Portal p) {
		return Stand.in(com.liferay.portal.kernel.util.Portal.class, (m, a) -> {
			switch (m.getName()) {
			case "getPortletId": return p.portletName;
			case "getPortletNamespace": return "_" + a[0] + "_";
			case "escapeRedirect": return escapeRedirect(p, (String) a[0]);
			case "getHttpServletRequest": return p.httpServletRequest((PortletRequest) a[0]);
			case "getOriginalServletRequest": return a[0];
			case "getLiferayPortletRequest": return liferayPortletRequest(p, (PortletRequest) a[0]);
			case "getUploadPortletRequest": return uploadPortletRequest((PortletRequest) a[0]);
			case "getExpandoBridgeAttributes": return new HashMap<>();
			case "getLayoutURL": case "getCanonicalURL": case "getLayoutFullURL": return p.portalURL + Portal.PRIVATE_GROUP_PATH + Portal.PAGE;
			case "getPortalURL": return p.portalURL;
			case "getPathMain": return "/c";
			case "getPathFriendlyURLPrivateGroup": return Portal.PRIVATE_GROUP_PATH;
			case "getPathFriendlyURLPrivateUser": return "/user";
			case "getPathFriendlyURLPublic": return "/web";
			case "getPathContext": return "";
			case "getCurrentURL": return Portal.PRIVATE_GROUP_PATH + Portal.PAGE;
			case "getPathImage": return "/image";
			case "getCompanyId": return p.companyId;
			case "getUser": return p.user();
			case "getUserId": return p.user().getUserId();
			case "getScopeGroupId": return p.groupId;
			case "getPlidFromPortletId": return p.plid;
			case "isRSSFeedsEnabled": return false;
			case "copyRequestParameters": return null;
			default: throw new UnsupportedOperationException("Portal." + m.getName());
			}
		});
	}

	/** A redirect within this portal passes; one to another host is refused (null). */
	private static String escapeRedirect(Portal p, String url) {
		// Only relative paths and URLs under this portal URL pass; Liferay's escapeRedirect also
		// lets through hosts and IPs its redirect security settings allow.
		if (url == null || url.isEmpty() || (url.startsWith("/") && !url.startsWith("//"))
				|| url.startsWith(p.portalURL + "/")) {
			return url;
		}
		return null;
	}

	private static LiferayPortletRequest liferayPortletRequest(Portal p, PortletRequest request) {
		return Stand.in(LiferayPortletRequest.class, (m, a) -> {
			switch (m.getName()) {
			case "getPortletName": return p.portletName;
			case "getPlid": return p.plid;
			case "getPortletRequest": return request;
			default: return m.invoke(request, a);
			}
		});
	}

	/** The request's uploaded files, as the portal's multipart parser left them on disk. */
	@SuppressWarnings("unchecked")
	private static UploadPortletRequest uploadPortletRequest(PortletRequest request) {
		Map<String, java.io.File> files = (Map<String, java.io.File>) request.getAttribute(Portal.UPLOADS);
		return Stand.in(UploadPortletRequest.class, (m, a) -> {
			switch (m.getName()) {
			case "getFile": return files.get(a[0]);
			// The name is that of the file on disk, where Liferay gives the file name the client
			// sent in the multipart request.
			case "getFileName": return files.containsKey(a[0]) ? files.get(a[0]).getName() : null;
			case "getParameter": return request.getParameter((String) a[0]);
			default: throw new UnsupportedOperationException("UploadPortletRequest." + m.getName());
			}
		});
	}

	/** Errors to standard error; the rest too when the system property trace is set. */
	static com.liferay.portal.kernel.log.LogFactory logFactory() {
		return Stand.in(com.liferay.portal.kernel.log.LogFactory.class, (fm, fa) -> {
			String name = fa[0] instanceof Class ? ((Class<?>) fa[0]).getSimpleName() : String.valueOf(fa[0]);
			return Stand.in(com.liferay.portal.kernel.log.Log.class, (m, a) -> {
				if (!m.getName().matches("(is)?(Error|error|Fatal|fatal|Warn|warn|Info|info|Debug|debug|Trace|trace).*")) {
					return null;
				}
				// isXEnabled answers true only for error and fatal unless trace is set, instead of
				// following a logging configuration as Liferay's logs do.
				boolean shown = m.getName().matches("(is)?(Error|error|Fatal|fatal).*")
						|| System.getProperty("trace") != null;
				if (m.getName().startsWith("is")) {
					return shown;
				}
				if (shown && a.length > 0) {
					System.err.println(m.getName().toUpperCase() + " [" + name + "] "
							+ (a[0] instanceof Throwable ? "" : a[0]));
					if (a[a.length - 1] instanceof Throwable && System.getProperty("trace") != null) {
						((Throwable) a[a.length - 1]).printStackTrace();
					}
				}
				return null;
			});
		});
	}

	static JSONFactory jsonFactory() {
		return Stand.in(JSONFactory.class, (m, a) -> {
			switch (m.getName() + a.length) {
			case "createJSONObject0": return new JSONObjectImpl();
			case "createJSONObject1": return new JSONObjectImpl((String) a[0]);
			case "createJSONArray0": return new JSONArrayImpl();
			case "createJSONArray1": return new JSONArrayImpl((String) a[0]);
			default: throw new UnsupportedOperationException("JSONFactory." + m.getName());
			}
		});
	}

	static Http http() {
		return Stand.in(Http.class, (m, a) -> {
			switch (m.getName()) {
			// A URL without a scheme gives a null host here, and one with characters URI rejects
			// throws, whereas Liferay's getDomain strips the protocol and path as text.
			case "getDomain": return URI.create((String) a[0]).getHost();
			case "hasProtocol": return ((String) a[0]).matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
			default: throw new UnsupportedOperationException("Http." + m.getName());
			}
		});
	}

	static File file() {
		return Stand.in(File.class, (m, a) -> {
			switch (m.getName()) {
			case "getExtension": {
				String name = (String) a[0];
				int dot = name == null ? -1 : name.lastIndexOf('.');
				return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
			}
			case "exists": return a[0] instanceof java.io.File ? ((java.io.File) a[0]).exists()
					: new java.io.File((String) a[0]).exists();
			default: throw new UnsupportedOperationException("File." + m.getName());
			}
		});
	}

	/** Localization XML: <root default-locale="en_US"><Name language-id="en_US">…</Name></root>. */
	static Localization localization() {
		return Stand.in(Localization.class, (m, a) -> {
			String xml = (String) a[0];
			switch (m.getName()) {
			case "getLocalization": {
				// Only a plain-text value directly inside the matching element is found: a CDATA
				// or nested value gives an empty string, entities stay escaped, and a missing
				// language gives an empty string, where Liferay falls back to the default
				// language's value.
				Matcher x = Pattern.compile("language-id=\"" + a[1] + "\"[^>]*>([^<]*)<").matcher(xml);
				return x.find() ? x.group(1) : "";
			}
			case "getDefaultLanguageId": {
				Matcher x = Pattern.compile("default-locale=\"([^\"]+)\"").matcher(xml);
				return x.find() ? x.group(1) : com.liferay.portal.kernel.util.LocaleUtil.toLanguageId((Locale) a[1]);
			}
			default: throw new UnsupportedOperationException("Localization." + m.getName());
			}
		});
	}

	/** URLs under the private-group path, carrying the portlet id, phase and namespaced parameters. */
	static PortletURLFactory portletURLFactory(Portal p) {
		return Stand.in(PortletURLFactory.class, (m, a) -> {
			if (!m.getName().equals("create") || !(a[0] instanceof PortletRequest)) {
				throw new UnsupportedOperationException("PortletURLFactory." + m.getName());
			}
			String portletId = (String) a[1];
			String lifecycle = (String) a[a.length - 1];
			Map<String, String> params = new LinkedHashMap<>();
			Object[] url = new Object[1];
			Object parameters = Stand.in(javax.portlet.MutableActionParameters.class, (pm, pa) -> {
				switch (pm.getName()) {
				case "setValue": return params.put((String) pa[0], (String) pa[1]);
				case "getValue": return params.get(pa[0]);
				default: throw new UnsupportedOperationException("MutableParameters." + pm.getName());
				}
			});
			Object renderParameters = Stand.in(javax.portlet.MutableRenderParameters.class, (pm, pa) -> pm.invoke(
					parameters, pa));
			url[0] = Stand.in(LiferayPortletURL.class, (um, ua) -> {
				switch (um.getName()) {
				case "setPortletMode": case "setWindowState": return null;
				case "getRenderParameters": return renderParameters;
				case "getActionParameters": return parameters;
				case "setParameter": return params.put((String) ua[0], (String) ua[1]);
				// Parameter values go in without URL encoding, which Liferay's portlet URLs apply;
				// render and action parameters here share one map.
				case "toString": return p.portalURL + Portal.PRIVATE_GROUP_PATH + Portal.PAGE + "?p_p_id=" + portletId
						+ "&p_p_lifecycle=" + (PortletRequest.ACTION_PHASE.equals(lifecycle) ? "1"
								: PortletRequest.RESOURCE_PHASE.equals(lifecycle) ? "2" : "0") + "&p_p_mode=view"
						+ params.entrySet().stream().map(e -> "&_" + portletId + "_" + e.getKey() + "=" + e.getValue())
								.collect(Collectors.joining());
				default: throw new UnsupportedOperationException("PortletURL." + um.getName());
				}
			}, PortletRequest.ACTION_PHASE.equals(lifecycle) ? javax.portlet.ActionURL.class : javax.portlet.RenderURL.class);
			return url[0];
		});
	}

	/**
	 * The services Liferay's *LocalServiceUtil classes look up once and keep: each answers for the
	 * portal stand-in booted last.
	 */
	static BeanLocator beanLocator() {
		CounterLocalService counter = Stand.in(CounterLocalService.class, (m, a) -> {
			if (m.getName().equals("increment") && a.length == 1) {
				return Portal.current.increment((String) a[0]);
			}
			throw new UnsupportedOperationException("CounterLocalService." + m.getName());
		});
		PortletApp portletApp = Stand.in(PortletApp.class, (m, a) -> {
			switch (m.getName()) {
			case "isWARFile": return true;
			case "getServletContextName": return Portal.BUNDLE;
			default: throw new UnsupportedOperationException("PortletApp." + m.getName());
			}
		});
		PortletLocalService portlets = Stand.in(PortletLocalService.class, (m, a) -> {
			if (m.getName().equals("getPortletApp")) {
				return portletApp;
			}
			throw new UnsupportedOperationException("PortletLocalService." + m.getName());
		});
		DLAppLocalService dlApp = Stand.in(DLAppLocalService.class,
				(m, a) -> m.invoke(Portal.current.documentLibrary.service(), a));
		com.liferay.portal.kernel.service.GroupLocalService groups = Stand.in(
				com.liferay.portal.kernel.service.GroupLocalService.class, (m, a) -> {
					if (m.getName().equals("getGroup") || m.getName().equals("fetchGroup")) return Portal.current.group();
					throw new UnsupportedOperationException("GroupLocalService." + m.getName());
				});
		return Stand.in(BeanLocator.class, (m, a) -> {
			if (m.getName().equals("locate")) {
				String name = (String) a[0];
				if (name.equals(CounterLocalService.class.getName())) return counter;
				if (name.equals(PortletLocalService.class.getName())) return portlets;
				if (name.equals(DLAppLocalService.class.getName())) return dlApp;
				if (name.equals(com.liferay.portal.kernel.service.GroupLocalService.class.getName())) return groups;
				throw new UnsupportedOperationException("BeanLocator.locate " + name);
			}
			if (m.getName().equals("getClassLoader")) return Services.class.getClassLoader();
			throw new UnsupportedOperationException("BeanLocator." + m.getName());
		});
	}

	/** Web content of the stub data by URL title, as structured content with one "content" field. */
	static JournalArticleLocalService journal() {
		return Stand.in(JournalArticleLocalService.class, (m, a) -> {
			if (!m.getName().equals("getLatestArticleByUrlTitle")) {
				throw new UnsupportedOperationException("JournalArticleLocalService." + m.getName());
			}
			// The group id and status arguments are ignored: the article is found by URL title
			// alone in the stub data's webContent, whereas Liferay matches group and workflow
			// status too.
			JSONObject contents = StubData.data().optJSONObject("webContent");
			if (contents == null || !contents.has((String) a[1])) {
				throw new NoSuchArticleException("No web content with the URL title " + a[1]);
			}
			String content = "<?xml version=\"1.0\"?><root default-locale=\"en_US\"><dynamic-element name=\"content\" "
					+ "type=\"text_area\"><dynamic-content language-id=\"en_US\"><![CDATA["
					+ contents.getString((String) a[1]) + "]]></dynamic-content></dynamic-element></root>";
			return Stand.in(JournalArticle.class, (am, aa) -> {
				if (am.getName().equals("getContent")) return content;
				if (am.getName().equals("getUrlTitle")) return a[1];
				throw new UnsupportedOperationException("JournalArticle." + am.getName());
			});
		});
	}

	/** A random text per session, drawn into a PNG by serveImage and compared by check. */
	static void registerCaptcha(Portal p) {
		String engine = "portal.stub.captcha";
		SecureRandom random = new SecureRandom();
		Captcha captcha = Stand.in(Captcha.class, (m, a) -> {
			switch (m.getName()) {
			case "serveImage": {
				ResourceRequest request = (ResourceRequest) a[0];
				ResourceResponse response = (ResourceResponse) a[1];
				String text = random.ints(5, 0, 31).mapToObj(i -> String.valueOf("ABCDEFGHJKLMNPQRSTUVWXYZ2345678".charAt(i)))
						.collect(Collectors.joining());
				request.getPortletSession().setAttribute("CAPTCHA_TEXT", text, PortletSession.APPLICATION_SCOPE);
				p.lastCaptcha = text;
				BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, 150, 50);
				for (int i = 0; i < 6; i++) {
					g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
					g.drawLine(random.nextInt(150), random.nextInt(50), random.nextInt(150), random.nextInt(50));
				}
				g.setColor(Color.DARK_GRAY);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
				g.drawString(text, 18, 36);
				g.dispose();
				response.setContentType("image/png");
				// the Liferay API jar names image plugins it does not hold: ImageIO looks past it
				Thread thread = Thread.currentThread();
				ClassLoader loader = thread.getContextClassLoader();
				thread.setContextClassLoader(ClassLoader.getSystemClassLoader().getParent());
				try {
					ImageIO.write(image, "png", response.getPortletOutputStream());
				} finally {
					thread.setContextClassLoader(loader);
				}
				return null;
			}
			case "check": {
				PortletRequest request = (PortletRequest) a[0];
				Object text = request.getPortletSession().getAttribute("CAPTCHA_TEXT", PortletSession.APPLICATION_SCOPE);
				request.getPortletSession().removeAttribute("CAPTCHA_TEXT", PortletSession.APPLICATION_SCOPE);
				if (text == null || !text.equals(ParamUtil.getString(request, "captchaText"))) {
					throw new CaptchaTextException();
				}
				return null;
			}
			// The captcha counts as enabled for every request, whereas Liferay's captcha decides
			// from its configuration.
			case "isEnabled": return true;
			default: throw new UnsupportedOperationException("Captcha." + m.getName());
			}
		});
		CaptchaSettings settings = Stand.in(CaptchaSettings.class, (m, a) -> {
			if (m.getName().equals("getCaptchaEngine")) return engine;
			throw new UnsupportedOperationException("CaptchaSettings." + m.getName());
		});
		RegistryUtil.getRegistry().registerService(CaptchaSettings.class, settings);
		RegistryUtil.getRegistry().registerService(Captcha.class, captcha,
				Collections.singletonMap("captcha.engine.impl", engine));
	}

	/** The scheduler: it keeps the listeners registered with it, for Portal.fireScheduled. */
	static void registerScheduler(Portal p) {
		RegistryUtil.getRegistry().registerService(com.liferay.portal.kernel.scheduler.SchedulerEngineHelper.class,
				Stand.in(com.liferay.portal.kernel.scheduler.SchedulerEngineHelper.class, (m, a) -> {
					switch (m.getName()) {
					// Registering only keeps the listener; its trigger is never scheduled, so a
					// job runs only when Portal.fireScheduled is called, not at set times as with
					// Liferay's scheduler.
					case "register": return p.scheduled.add((com.liferay.portal.kernel.messaging.MessageListener) a[0]);
					case "unregister": return p.scheduled.remove(a[0]);
					default: throw new UnsupportedOperationException("SchedulerEngineHelper." + m.getName());
					}
				}));
		RegistryUtil.getRegistry().registerService(com.liferay.portal.kernel.scheduler.TriggerFactory.class,
				Stand.in(com.liferay.portal.kernel.scheduler.TriggerFactory.class, (m, a) -> Stand.in(
						com.liferay.portal.kernel.scheduler.Trigger.class, (tm, ta) -> {
							switch (tm.getName()) {
							case "getJobName": return a[0];
							case "getGroupName": return a[1];
							case "getTriggerContent": return a[a.length - 1];
							default: throw new UnsupportedOperationException("Trigger." + tm.getName());
							}
						})));
	}

	/** The portlet's configuration: its name, init parameters and context, from its descriptor. */
	static LiferayPortletConfig portletConfig(Portal p, Map<String, Object> properties) {
		Map<String, String> init = new LinkedHashMap<>();
		properties.forEach((k, v) -> {
			if (k.startsWith("javax.portlet.init-param.")) {
				init.put(k.substring("javax.portlet.init-param.".length()), (String) v);
			}
		});
		ResourceBundle bundle = new ResourceBundle() {
			@Override
			protected Object handleGetObject(String key) {
				ResourceBundle language = ResourceBundle.getBundle("content.Language", getLocale() == null
						? Locale.getDefault() : getLocale(), Thread.currentThread().getContextClassLoader());
				return key.equals("javax.portlet.title") ? properties.get("javax.portlet.display-name")
						: language.containsKey(key) ? language.getString(key) : null;
			}

			@Override
			public java.util.Enumeration<String> getKeys() {
				return Collections.enumeration(Collections.singleton("javax.portlet.title"));
			}
		};
		return Stand.in(LiferayPortletConfig.class, (m, a) -> {
			switch (m.getName()) {
			case "getPortletName": case "getPortletId": return p.portletName;
			case "getPortletContext": return p.portletContext;
			case "getInitParameter": return init.get(a[0]);
			case "getInitParameterNames": return Collections.enumeration(init.keySet());
			// The same bundle answers for every locale asked for, and since it has no locale of
			// its own its Language lookups use the JVM default locale, whereas Liferay's portlet
			// config returns a bundle per locale.
			case "getResourceBundle": return bundle;
			case "isWARFile": return true;
			case "getContainerRuntimeOptions": case "getPublicRenderParameterDefinitions": return new HashMap<>();
			default: throw new UnsupportedOperationException("PortletConfig." + m.getName());
			}
		});
	}

	static Company company(Portal p) {
		return Stand.in(Company.class, (m, a) -> {
			switch (m.getName()) {
			case "getCompanyId": return p.companyId;
			case "getGroup": return p.group();
			case "getGroupId": return p.groupId;
			default: throw new UnsupportedOperationException("Company." + m.getName());
			}
		});
	}

	/** The user of a stub data account; without one, the guest. */
	static User user(Portal p, JSONObject account) {
		return Stand.in(User.class, (m, a) -> {
			switch (m.getName()) {
			case "getUserId": return account == null ? 0L : account.getLong("userId");
			case "getScreenName": return account == null ? "guest" : account.getString("screenName");
			case "getEmailAddress": return account == null ? "" : account.getString("email");
			// Only the first name is returned, where Liferay's User.getFullName joins first,
			// middle and last names.
			case "getFullName": return account == null ? "Guest" : account.getString("firstName");
			case "getCompanyId": return p.companyId;
			case "getLocale": return p.locale;
			case "getTimeZone": return java.util.TimeZone.getDefault();
			case "isDefaultUser": return account == null;
			default: throw new UnsupportedOperationException("User." + m.getName());
			}
		});
	}
}
