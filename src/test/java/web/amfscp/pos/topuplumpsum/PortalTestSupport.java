package web.amfscp.pos.topuplumpsum;

import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import api.common.amfscp.util.CSRFValidationUtil;
import portal.stub.Portal;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;

/**
 * Boots the portal stand-in for each test and sends requests to the portlet as the portal does.
 * Parameters are given as "name", "value" pairs; a value starting with "@" uploads that file.
 */
public abstract class PortalTestSupport {

	protected static final String PORTAL_URL = "https://portal.example.com";
	protected static final String DEV_URL = "https://dev.portal.example.com";
	/**
	 * This is the redirectUrl sent with every action unless the test gives one, and the value many
	 * tests expect back.
	 */
	protected static final String REDIRECT = "/group/customer/topup-lumpsum";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Portal portal;

	@Before
	public void bootPortal() throws Exception {
		// Every test starts as the default user on the production URL. A test may boot again to
		// change user, URL or stub data.
		boot("budi", PORTAL_URL);
	}

	protected void boot(String user, String portalURL) throws Exception {
		// A null data path boots on the stub's default data. Each boot gets a new temporary
		// folder.
		portal = Portal.boot(user, portalURL, null, folder.newFolder());
	}

	/** The included view, with the request's attributes and the session errors it shows. */
	protected static class Page {
		public final String view;
		public final MockRenderRequest request;
		public final List<String> errors;

		Page(String view, MockRenderRequest request, List<String> errors) {
			this.view = view;
			this.request = request;
			this.errors = errors;
		}

		public Object get(String name) {
			return request.getAttribute(name);
		}
	}

	protected Page render(String command, String... params) throws Exception {
		MockRenderRequest request = new MockRenderRequest();
		MockRenderResponse response = portal.render(command, params(params), request);
		// Errors are read before clearing, so the page reports those it would have shown.
		List<String> errors = sessionErrors();
		// as the portal does, a rendered page uses up the session's errors and messages
		SessionErrors.clear(request);
		com.liferay.portal.kernel.servlet.SessionMessages.clear(request);
		return new Page(response.getIncludedUrl(), request, errors);
	}

	/** Sends an action with the session's auth token and the redirect URL; answers the redirect. */
	protected String action(String command, String... params) throws Exception {
		Map<String, String[]> map = params(params);
		// putIfAbsent lets a test send its own auth token or redirect URL instead of the defaults.
		map.putIfAbsent("authToken", new String[] {token()});
		map.putIfAbsent("redirectUrl", new String[] {REDIRECT});
		return portal.action(command, map, files(params), new MockActionRequest()).getRedirectedUrl();
	}

	protected MockResourceResponse resourceResponse(String id, String... params) throws Exception {
		return portal.resource(id, params(params), files(params), new MockResourceRequest());
	}

	protected JSONObject resource(String id, String... params) throws Exception {
		return new JSONObject(resourceResponse(id, params).getContentAsString());
	}

	protected String token() {
		// The token is derived from the portal's current session, so it matches what the portlet
		// checks on actions.
		return CSRFValidationUtil.authToken(new MockRenderRequest() {
			{
				setSession(portal.session());
			}
		});
	}

	protected TopupDto form() {
		// The form is kept in application scope under topupLumpsumForm. It is null when no top-up
		// is active.
		return (TopupDto) portal.session().getAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
	}

	/** The session errors a page would show now: each key, or its message when it has one. */
	protected List<String> sessionErrors() {
		MockRenderRequest request = new MockRenderRequest();
		List<String> errors = new ArrayList<>();
		for (String key : SessionErrors.keySet(request)) {
			Object value = SessionErrors.get(request, key);
			// A key stored with a String value shows that message. Any other value shows the key
			// itself.
			errors.add(value instanceof String ? (String) value : key);
		}
		return errors;
	}

	/**
	 * Later pairs appended here override earlier ones with the same name, because params replaces
	 * the value while keeping the first position.
	 */
	protected static String[] with(String[] params, String... more) {
		String[] all = new String[params.length + more.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return all;
	}

	private static Map<String, String[]> params(String[] pairs) {
		Map<String, String[]> map = new LinkedHashMap<>();
		// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			if (!pairs[i + 1].startsWith("@")) {
				map.put(pairs[i], new String[] {pairs[i + 1]});
			}
		}
		return map;
	}

	private Map<String, File> files(String[] pairs) throws Exception {
		Map<String, File> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1].startsWith("@")) {
				File source = new File(pairs[i + 1].substring(1));
				// Each upload gets its own new folder, so its file name is kept and two uploads
				// with the same name cannot clash. The source file itself is never handed to the
				// portlet.
				File upload = new File(folder.newFolder(), source.getName());
				java.nio.file.Files.copy(source.toPath(), upload.toPath());
				map.put(pairs[i], upload);
			}
		}
		return map;
	}
}
