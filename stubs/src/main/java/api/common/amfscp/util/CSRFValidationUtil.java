package api.common.amfscp.util;

import java.util.UUID;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

/** Stand-in for the maker's CSRF helper: one token per portlet session. */
public class CSRFValidationUtil {

	static final String TOKEN = "csrfAuthToken";

	public static String authToken(PortletRequest request) {
		PortletSession session = request.getPortletSession();
		Object token = session.getAttribute(TOKEN, PortletSession.APPLICATION_SCOPE);
		if (token == null) {
			token = UUID.randomUUID().toString();
			session.setAttribute(TOKEN, token, PortletSession.APPLICATION_SCOPE);
		}
		return token.toString();
	}
}
