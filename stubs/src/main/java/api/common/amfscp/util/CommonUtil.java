package api.common.amfscp.util;

import com.liferay.portal.kernel.servlet.SessionErrors;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

/** Stand-in for the maker's common helpers: messages from the portlet's content.Language bundle. */
public class CommonUtil {

	/** The translated message with {0}, {1} … replaced; the key itself when the bundle lacks it. */
	public static String getMessage(String key, String[] args, Locale locale, String portletName) {
		String message = key;
		try {
			message = ResourceBundle.getBundle("content.Language", locale == null ? Locale.getDefault() : locale,
					Thread.currentThread().getContextClassLoader()).getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			// no translation: the key is shown
		}
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				message = message.replace("{" + i + "}", String.valueOf(args[i]));
			}
		}
		return message;
	}

	public static void errorMessage(PortletRequest request, String[] keys) {
		for (String key : keys) {
			SessionErrors.add(request, key);
		}
	}
}
