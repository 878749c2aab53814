package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/**
 * Stand-in for the maker's security check. The sign-in service is not rebuilt: it refuses a user
 * who is not signed in and, when asked, a request whose authToken is not the session's.
 */
public class SecurityHandlerUtil {

	public static void check(PortletRequest request, PortletResponse response, boolean checkToken)
			throws SecurityCheckException {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		if (themeDisplay == null || !themeDisplay.isSignedIn()) {
			throw new SecurityCheckException("user-not-signed-in");
		}
		if (checkToken && !CSRFValidationUtil.authToken(request).equals(ParamUtil.getString(request, "authToken"))) {
			throw new SecurityCheckException("invalid-auth-token");
		}
	}
}
