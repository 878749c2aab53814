/*
 * Identifying strings for this portlet: its internal name, the name shown to users and its
 * category.
 */
package web.amfscp.pos.topuplumpsum.constants;

public class TopupLumpsumWebPortletKeys {

	public static final String AMFSCP_TOPUP_LUMPSUM_WEB_PORTLET = "amfscp_topuplumpsum_web_portlet";

	public static final String DISPLAY_NAME = "Topup Lumpsum Web";

	public static final String CATEGORY = "AMFSCP.Pos";

}
