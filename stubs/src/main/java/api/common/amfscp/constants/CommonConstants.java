package api.common.amfscp.constants;

import java.util.Locale;

/** Stand-in for the maker's common constants (api.common.amfscp). */
public class CommonConstants {

	public static final Locale ID_LOCALE = new Locale("in", "ID");
}
