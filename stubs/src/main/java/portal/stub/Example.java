package portal.stub;

import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import api.impl.amfscp.POSOTPApiUtil;

/**
 * The example: boots the portal stand-in and runs a request script, one request a line, printing
 * what a person would get for each. Settings are system properties: user (screen name),
 * portalURL (a host with "dev", "local" or "webarq" runs the module's dev mode), stubs.data (the
 * data file) and out (the output folder).
 *
 * <pre>
 * render [command] [name=value …]            the default view, or a render command
 * action command [name=value …] [name=@file]  an action
 * resource id [name=value …] [name=@file]     a resource request
 * reupload [name=value …] [name=@file]        another module calling TopupReuploadUtil.reuploadTopup
 * signin screenName                          another customer signs in (a new session)
 * fire                                       the scheduler fires its listeners
 * </pre>
 * In values, ${captcha} is the text of the last captcha drawn, ${otp} the last OTP sent (${otp1}
 * … ${otp6} its digits), ${authToken} the session's token, ${pk} the active draft's id, and a path
 * such as ${funds.0.topupFundId} or ${paymentMethodFiles.1.topupFileId} a value of the session's
 * form, as the page's hidden fields carry it.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File out = new File(System.getProperty("out", "out"));
		Portal portal = Portal.boot(System.getProperty("user", "budi"),
				System.getProperty("portalURL", "https://portal.example.com"), System.getProperty("stubs.data"), out);
		System.out.println("portal stand-in for user " + portal.screenName + " at " + portal.portalURL);
		for (String script : args) {
			for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					run(portal, line.trim());
				}
			}
		}
	}

	static void run(Portal portal, String line) {
		System.out.println();
		System.out.println("== " + line);
		int outboxSize = POSOTPApiUtil.outbox().size();
		int submissionCount = api.impl.amfscp.POSTopupApiUtil.submissions().size();
		int auditCount = svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil.entries().size();
		Map<Long, String> filesBefore = files(portal);
		List<String> words = words(substitute(portal, line));
		String kind = words.remove(0);
		String command = !words.isEmpty() && !words.get(0).contains("=") ? words.remove(0) : null;
		Map<String, String[]> params = new LinkedHashMap<>();
		Map<String, File> files = new LinkedHashMap<>();
		for (String word : words) {
			String name = word.substring(0, word.indexOf('='));
			String value = word.substring(word.indexOf('=') + 1);
			if (value.startsWith("@")) {
				files.put(name, upload(new File(value.substring(1))));
			} else {
				params.put(name, new String[] {value});
			}
		}
		MockPortletRequest request = null;
		try {
			switch (kind) {
			case "render": {
				MockRenderRequest r = new MockRenderRequest(portal.portletContext);
				request = r;
				MockRenderResponse response = portal.render(command, params, r);
				System.out.println("view: " + response.getIncludedUrl());
				for (String name : java.util.Collections.list(r.getAttributeNames())) {
					if (!name.startsWith("LIFERAY_SHARED") && !name.startsWith("javax.portlet")
							&& !name.startsWith("portal.stub") && !name.startsWith("com.liferay")) {
						System.out.println("  " + name + " = " + describe(r.getAttribute(name), 0));
					}
				}
				break;
			}
			case "action": {
				MockActionRequest r = new MockActionRequest(portal.portletContext);
				request = r;
				MockActionResponse response = portal.action(command, params, files, r);
				System.out.println("redirect: " + response.getRedirectedUrl());
				break;
			}
			case "resource": {
				MockResourceRequest r = new MockResourceRequest(portal.portletContext);
				request = r;
				MockResourceResponse response = portal.resource(command, params, files, r);
				body(portal, response);
				break;
			}
			case "signin":
				portal.signIn(command);
				System.out.println("signed in: " + command);
				break;
			case "fire":
				portal.fireScheduled();
				System.out.println("scheduled listeners fired");
				break;
			case "reupload": {
				MockActionRequest r = new MockActionRequest(portal.portletContext);
				request = r;
				portal.prepare(r, params, files);
				Method reupload = Class.forName("web.amfscp.pos.topuplumpsum.util.TopupReuploadUtil")
						.getMethod("reuploadTopup", PortletRequest.class);
				System.out.println("re-uploaded: " + describe(reupload.invoke(null, r), 0));
				break;
			}
			default:
				System.out.println("unknown request kind " + kind);
			}
		} catch (Throwable e) {
			Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
			System.out.println("error: " + cause);
			if (System.getProperty("trace") != null) cause.printStackTrace(System.out);
		}
		if (request != null) {
			// as the portal does, the session's errors and messages are cleared once a page shows them
			print("session errors", SessionErrors.keySet(request), request, true, kind.equals("render"));
			print("session messages", SessionMessages.keySet(request), request, false, kind.equals("render"));
		}
		List<String> outbox = POSOTPApiUtil.outbox();
		for (String sent : outbox.subList(outboxSize, outbox.size())) {
			System.out.println("OTP outbox: " + sent);
		}
		List<com.liferay.portal.kernel.json.JSONObject> submissions = api.impl.amfscp.POSTopupApiUtil.submissions();
		for (Object submission : submissions.subList(submissionCount, submissions.size())) {
			System.out.println("top-up API received: " + submission);
		}
		List<svc.amfscp.audittrail.dto.AuditTrailDto> audit = svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil
				.entries();
		for (Object entry : audit.subList(auditCount, audit.size())) {
			System.out.println("audit: " + entry);
		}
		Map<Long, String> filesAfter = files(portal);
		filesAfter.forEach((id, path) -> {
			if (!filesBefore.containsKey(id)) {
				System.out.println("file written: " + path);
			}
		});
		filesBefore.forEach((id, path) -> {
			if (!filesAfter.containsKey(id)) {
				System.out.println("file removed: " + path);
			}
		});
	}

	/** The document library's files: where each stands in the library and on disk. */
	private static Map<Long, String> files(Portal portal) {
		Map<Long, String> files = new LinkedHashMap<>();
		portal.documentLibrary.fileEntries().forEach((id, fe) -> files.put(id, portal.documentLibrary.path(
				fe.getFolderId()) + "/" + fe.getTitle() + " -> " + portal.documentLibrary.content(id).getPath()));
		return files;
	}

	private static void body(Portal portal, MockResourceResponse response) throws Exception {
		String type = response.getContentType();
		if (type != null && type.startsWith("image/")) {
			File png = new File(portal.outDir, "captcha-" + System.currentTimeMillis() + ".png");
			Files.write(png.toPath(), response.getContentAsByteArray());
			System.out.println("image (" + type + ") written to " + png.getPath());
		} else {
			System.out.println("body: " + response.getContentAsString().trim());
		}
	}

	private static void print(String title, Collection<String> keys, PortletRequest request, boolean errors,
			boolean clear) {
		for (String key : keys) {
			Object value = errors ? SessionErrors.get(request, key) : SessionMessages.get(request, key);
			System.out.println(title + ": " + key + (value == null || value.equals(key) ? "" : " = " + value));
		}
		if (clear && errors) {
			SessionErrors.clear(request);
		} else if (clear) {
			SessionMessages.clear(request);
		}
	}

	/** Copies the file to a temporary upload folder, as the portal's multipart parser does. */
	private static File upload(File source) {
		try {
			File dir = Files.createTempDirectory("upload").toFile();
			File copy = new File(dir, source.getName());
			Files.copy(source.toPath(), copy.toPath());
			return copy;
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot upload " + source, e);
		}
	}

	private static String substitute(Portal portal, String line) {
		List<String> outbox = POSOTPApiUtil.outbox();
		String otp = outbox.isEmpty() ? "" : outbox.get(outbox.size() - 1).replaceAll(".*(\\d{6})$", "$1");
		MockRenderRequest page = new MockRenderRequest();
		page.setSession(portal.portletSession);
		String token = api.common.amfscp.util.CSRFValidationUtil.authToken(page);
		Object form = portal.portletSession.getAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
		String result = line.replace("${captcha}", String.valueOf(portal.lastCaptcha))
				.replace("${authToken}", String.valueOf(token)).replace("${otp}", otp)
				.replace("${pk}", form == null ? "0" : String.valueOf(property(form, "topupId")));
		Matcher path = Pattern.compile("\\$\\{(\\w+(\\.\\w+)+)\\}").matcher(result);
		StringBuffer sb = new StringBuffer();
		while (path.find()) {
			Object value = form;
			for (String step : path.group(1).split("\\.")) {
				value = value == null ? null : step.matches("\\d+") ? ((List<?>) value).get(Integer.parseInt(step))
						: property(value, step);
			}
			path.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
		}
		result = path.appendTail(sb).toString();
		for (int i = 1; i <= 6; i++) {
			result = result.replace("${otp" + i + "}", otp.length() == 6 ? otp.substring(i - 1, i) : "");
		}
		return result;
	}

	/** Splits on spaces, keeping double-quoted parts ("a b") together without their quotes. */
	private static List<String> words(String line) {
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("([^\\s\"]*\"[^\"]*\"[^\\s\"]*|[^\\s]+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1).replace("\"", ""));
		}
		return words;
	}

	private static Object property(Object bean, String name) {
		try {
			return bean.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1))
					.invoke(bean);
		} catch (Exception e) {
			return null;
		}
	}

	/** A readable form of an attribute: the module's and the stubs' beans by their properties. */
	static String describe(Object value, int depth) {
		if (value instanceof Collection) {
			List<String> items = new ArrayList<>();
			((Collection<?>) value).forEach(v -> items.add(describe(v, depth + 1)));
			return items.toString();
		}
		if (value instanceof Map) {
			Map<Object, String> items = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> items.put(k, describe(v, depth + 1)));
			return items.toString();
		}
		if (value == null || depth > 3 || value.getClass().getPackage() == null
				|| value.getClass().getName().startsWith("java") || value.getClass().isEnum()) {
			String text = String.valueOf(value);
			return text.length() > 120 ? text.substring(0, 117) + "..." : text;
		}
		StringBuilder sb = new StringBuilder("{");
		for (Method m : value.getClass().getMethods()) {
			if (m.getParameterCount() == 0 && m.getName().matches("(get|is)[A-Z].*") && m.getDeclaringClass() != Object.class
					&& !m.getName().matches("get(POS.*|Base64.*|LumpsumKursTxt|UnitValueKursTxt|DefaultLanguageId)")) {
				try {
					Object v = m.invoke(value);
					if (v != null && !(v instanceof Collection && ((Collection<?>) v).isEmpty())) {
						String name = m.getName().replaceFirst("^(get|is)", "");
						sb.append(sb.length() > 1 ? ", " : "").append(Character.toLowerCase(name.charAt(0)))
								.append(name.substring(1)).append('=').append(describe(v, depth + 1));
					}
				} catch (Exception e) {
					// a getter that fails on this bean's state is left out
				}
			}
		}
		return sb.append('}').toString();
	}
}
