package api.common.amfscp.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;

/** Stand-in for the maker's site URL helper: the friendly path of the current site. */
public class SiteURLUtil {

	public static String getBasePath(PortletRequest request, boolean isPrivate) {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		String path = isPrivate ? themeDisplay.getPathFriendlyURLPrivateGroup()
				: themeDisplay.getPathFriendlyURLPublic();
		return path + themeDisplay.getScopeGroup().getFriendlyURL();
	}
}
