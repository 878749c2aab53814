/*
 * Static helpers for a top-up portlet. The URL builders chain together: getDefaultPortletUrl makes
 * a VIEW-mode render URL, getRenderUrl adds a CSRF authToken, the step and success methods set
 * mvcRenderCommandName, and bypassSecurityMode then cuts each URL down to its
 * private-group-relative path. Settings, fund lists, payment options and document titles are read
 * from parameter-maintenance groups looked up by group code. Error messages travel from action to
 * render through one application-scope session attribute, which renderSessionError consumes once.
 * The rest are date, number, currency and file-name formatters that mostly return null, blank or a
 * fixed default instead of throwing.
 */
package web.amfscp.pos.topuplumpsum.util;

import api.amfs.content.util.ContentUtil;
import api.common.amfscp.constants.CommonConstants;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.DocumentMediaUtil;
import api.common.amfscp.util.SiteURLUtil;
import api.impl.amfscp.dto.pos.POSFileDto;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletMode;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ActionURL;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.persistence.ParameterMaintenancePersistence;
import svc.amfs.parameter.maintenance.service.persistence.ParameterMaintenanceUtil;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.enums.CurrencyEnum;

public class TopupUtil {
	
	private static Log log = LogFactoryUtil.getLog(TopupUtil.class);
	
	/**
	 * Substrings matched against the portal domain by isDev; a match anywhere in the domain
	 * counts, so "localhost" matches "local".
	 */
	private static final String[] DOMAIN_EXCLUDE_LIST = {"dev", "local", "webarq"};
	
	public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
		return SiteURLUtil.getBasePath(portletRequest, isPrivate);
	}
	
	/**
	 * Builds a render-phase URL for the portlet shown in the current theme display and forces VIEW
	 * mode. Any failure, such as a request with no theme display, is logged and gives null, which
	 * every caller checks before use.
	 */
	public static PortletURL getDefaultPortletUrl(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = PortletURLFactoryUtil.create(
					portletRequest, themeDisplay.getPortletDisplay().getId(),
					PortletRequest.RENDER_PHASE);
			
			if(Validator.isNotNull(renderURL)) {
				renderURL.setPortletMode(LiferayPortletMode.VIEW);
			}
			return renderURL;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}
	
	public static String getDefaultUrl(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = getDefaultPortletUrl(portletRequest);
			// A null URL yields a blank string rather than an exception, so redirect callers get
			// "" when the URL can't be built.
			if(!Validator.isNotNull(renderURL)) {
				return "";
			}
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), renderURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return "";
	}
	
	/**
	 * Same URL as getDefaultPortletUrl, plus an authToken render parameter taken from
	 * CSRFValidationUtil for the current request. Callers add the command name on top of this
	 * shared base.
	 */
	public static PortletURL getRenderUrl(PortletRequest portletRequest) {
		try {
			PortletURL renderURL = getDefaultPortletUrl(portletRequest);
			String authToken = CSRFValidationUtil.authToken(portletRequest);
			if(Validator.isNotNull(renderURL)) {
				renderURL.getRenderParameters().setValue("authToken", authToken);
			}
			
			return renderURL;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * The step 1, step 2 and success URLs differ only in the mvcRenderCommandName they set; each
	 * is returned as a path relative to the private friendly-URL prefix.
	 */
	public static String getStep1Url(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = getRenderUrl(portletRequest);
			if(!Validator.isNotNull(renderURL)) {
				return "";
			}
			renderURL.getRenderParameters().setValue("mvcRenderCommandName", "/step1");
			
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), renderURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return "";
	}
	
	public static String getStep2Url(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = getRenderUrl(portletRequest);
			if(!Validator.isNotNull(renderURL)) {
				return "";
			}
			renderURL.getRenderParameters().setValue("mvcRenderCommandName", "/step2");
			
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), renderURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return "";
	}
	
	public static String getSuccessUrl(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = getRenderUrl(portletRequest);
			if(!Validator.isNotNull(renderURL)) {
				return "";
			}
			renderURL.getRenderParameters().setValue("mvcRenderCommandName", "/success");
			
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), renderURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return "";
	}
	
	public static PortletURL getActionUrl(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
            // Unlike the render builders, this one creates its URL directly in the action phase
            // instead of reusing getDefaultPortletUrl, and it puts the authToken into the action
            // parameters.
            PortletURL portletURL = PortletURLFactoryUtil.create(portletRequest, 
            		themeDisplay.getPortletDisplay().getId(), PortletRequest.ACTION_PHASE);
            // If the factory ever returns something that isn't an ActionURL, the cast throws, the
            // catch logs it and the method returns null.
            ActionURL actionURL = (ActionURL) portletURL;
            
			if(Validator.isNotNull(actionURL)) {
				actionURL.setPortletMode(LiferayPortletMode.VIEW);
				String authToken = CSRFValidationUtil.authToken(portletRequest);
				actionURL.getActionParameters().setValue("authToken", authToken);
			}
			
			return actionURL;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Targets the /submit_policy action command with policyNo as an action parameter, on top of
	 * the VIEW mode and authToken set by getActionUrl.
	 */
	public static String getSubmitPolicyUrl(PortletRequest portletRequest, String policyNo) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			ActionURL actionURL = (ActionURL) getActionUrl(portletRequest);
			if(!Validator.isNotNull(actionURL)) {
				return "";
			}
			actionURL.getActionParameters().setValue("javax.portlet.action", "/submit_policy");
			actionURL.getActionParameters().setValue("policyNo", policyNo);
			
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), actionURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return "";
	}

	public static String bypassSecurityMode(String friendlyURLPrivate, String url) {
		try {
			String[] urlArr = url.split(friendlyURLPrivate);
			if(ArrayUtil.isNotEmpty(urlArr) && urlArr.length > 1) {
				return friendlyURLPrivate.concat(urlArr[1]);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return "";
	}
	
	/**
	 * Resolves a message key against this portlet's resource bundle, named by the fixed bundle
	 * identifier passed to CommonUtil.
	 */
	public static String getMessage(String key, String[] arguments, Locale locale) {
		return CommonUtil.getMessage(key, arguments, locale, "amfscp_topuplumpsum_web_portlet");
	}

	/**
	 * Returns every parameter in the group with the given code, ordered by parameterMaintenanceId
	 * ascending. Any exception, including one caused by an unknown group code, is logged and
	 * leaves the empty list.
	 */
	public static List<ParameterMaintenance> getListParameter(String groupCode) {
		List<ParameterMaintenance> list = new ArrayList<>();
		try {	
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(groupCode);
			ParameterMaintenancePersistence p = ParameterMaintenanceUtil.getPersistence();
			// The dynamic query is created with the class loader of the persistence implementation
			// rather than this class's loader, so the ParameterMaintenance model resolves from the
			// module that owns it.
			Class<?> clazz = p.getClass();
			ClassLoader classLoader = clazz.getClassLoader();
			DynamicQuery dq = DynamicQueryFactoryUtil.forClass(ParameterMaintenance.class, classLoader);
			dq.add(RestrictionsFactoryUtil.eq("parameterMaintenanceGroupId", pg.getParameterMaintenanceGroupId()));
			dq.addOrder(OrderFactoryUtil.asc("parameterMaintenanceId"));
			
			list = ParameterMaintenanceLocalServiceUtil.dynamicQuery(dq);
			
		} catch (Exception e) {
			log.error("Error while fetch list topup parameter: " + e.getMessage(), e);
		}
		return list;
	}
	
	public static String getPosSettingsParamValue(String paramCode) {
		return getParamValue("POS_SETTINGS", paramCode);
	}
		
	/**
	 * The typed getters treat a missing or blank value as 0. A value that doesn't parse as a
	 * number throws NumberFormatException to the caller, because nothing here catches it.
	 */
	public static int getPosSettingsParamIntValue(String paramCode) {
		String val = getParamValue("POS_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Integer.valueOf(val) : 0;
	}
	
	public static long getPosSettingsParamLongValue(String paramCode) {
		String val = getParamValue("POS_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Long.valueOf(val) : 0;
	}
	
	public static double getPosSettingsParamDoubleValue(String paramCode) {
		String val = getParamValue("POS_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Double.valueOf(val) : 0d;
	}
	
	public static String getSettingsParamValue(String paramCode) {
		return getParamValue("TOPUP_SETTINGS", paramCode);
	}
	
	public static int getSettingsParamIntValue(String paramCode) {
		String val = getParamValue("TOPUP_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Integer.valueOf(val) : 0;
	}
	
	public static long getSettingsParamLongValue(String paramCode) {
		String val = getParamValue("TOPUP_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Long.valueOf(val) : 0;
	}
	
	public static double getSettingsParamDoubleValue(String paramCode) {
		String val = getParamValue("TOPUP_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Double.valueOf(val) : 0d;
	}

	/**
	 * Central lookup for the typed getters. It finds the group by code and then the parameter by
	 * code, and returns the value of the first match only. It returns null when there is no match,
	 * or when the group lookup or query fails.
	 */
	public static String getParamValue(String groupCode, String paramCode) {
		try {	
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(groupCode);
			List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil.findByParameterMaintenanceGroupIdAndParamCode(pg.getParameterMaintenanceGroupId(), paramCode);
			if(!ListUtil.isNotEmpty(list)) {
				return null;
			} else {
				return list.get(0).getParamValue();
			}
			
		} catch (Exception e) {
			log.error("Error while getParamValue: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Prefers the parameter name for the given locale. If the locale is null or the localized name
	 * is blank, it falls back to the name's current value. Any lookup failure gives null.
	 */
	public static String getParamName(String groupCode, String paramCode,  Locale locale) {
		try {	
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(groupCode);
			ParameterMaintenance pr =ParameterMaintenanceLocalServiceUtil.findByCode(pg.getParameterMaintenanceGroupId(), pg.getGroupId(), paramCode);
			if(pr == null) {
				return null;
			}
			else {
				String paramName = null;
				if(locale != null)
					paramName = pr.getParamName(locale);
				if(Validator.isNull(paramName))
					paramName = pr.getParamNameCurrentValue();
				return paramName;
			}				
			
		} catch (Exception e) {
			log.error("Error while getParamName: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Timeout read from POS_SETTINGS, OTP_FIRST_TIMEOUT on the first request and OTP_TIMEOUT after
	 * that. The default is 1, which is kept when the value is missing and also when it isn't
	 * numeric, since the exception is swallowed.
	 */
	public static int getOtpExpiredTime(boolean isFirstTime) {
		int expiredTimeout = 1;
		try {
			String otpExpVal = getPosSettingsParamValue(isFirstTime ? 
					"OTP_FIRST_TIMEOUT" : "OTP_TIMEOUT");
			if(Validator.isNotNull(otpExpVal)) {
				expiredTimeout = Integer.valueOf(otpExpVal);
			}
		} catch (Exception e) {
		}
		return expiredTimeout;
	}
	
	public static List<ParameterMaintenanceGroup> getPaymentOptions(long groupId) {
		List<ParameterMaintenanceGroup> list = new ArrayList<>();
		try {
			// Fetches all matching parameter groups, with no paging, for the TOPUP_PAY_OPT code
			// and the given groupId, sorted by groupCode.
			list = ParameterMaintenanceGroupLocalServiceUtil.getParameterGroups(QueryUtil.ALL_POS, QueryUtil.ALL_POS, 
			    OrderFactoryUtil.asc("groupCode"), "TOPUP_PAY_OPT", groupId);
		} catch (Exception e) {
			log.error("Error while fetch list topup payment options: " + e.getMessage(), e);
        }
	    return list;
	}
	
	/**
	 * The group code is "FUND_" plus the plan code, so planCD "A1" reads group "FUND_A1". Funds
	 * are kept when their description contains the currency text. An empty group gives null, not
	 * an empty list. A parameter with a null description makes the filter throw, which also ends
	 * in null.
	 */
	public static List<ParameterMaintenance> getFunds(String planCD, String currency) {
		try {
			log.info("top up, planCD: " + planCD + ", currency: " + currency);
			String groupCode = "FUND_".concat(planCD);
			
			List<ParameterMaintenance> list = getListParameter(groupCode);
			if(!ListUtil.isNotEmpty(list)) return null;
			
			return list.stream().filter(x -> x.getDescription().contains(currency)).collect(Collectors.toList());
			
		} catch (Exception e) {
			log.error("Error while fetch list product funds: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Looks up the POS_WORK_TYPE group and returns the whole first parameter with the given code,
	 * or null when none exists or the lookup fails.
	 */
	public static ParameterMaintenance getParamWorkType(String paramCode) {
		try {	
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode("POS_WORK_TYPE");
			List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil.findByParameterMaintenanceGroupIdAndParamCode(pg.getParameterMaintenanceGroupId(), paramCode);
			if(!ListUtil.isNotEmpty(list)) {
				return null;
			} else {
				return list.get(0);
			}
			
		} catch (Exception e) {
			log.error("Error while getParamWorkType: " + e.getMessage(), e);
		}
		return null;
	}
	
	public static String getDocumentTitle(String paramCode) {
		return getParamValue("POS_DOCUMENT_TYPE", paramCode);
	}
	
	/**
	 * The attribute is stored in application scope, so a render request in the same session can
	 * read it after the action redirects.
	 */
	public static void sendErrorToSession(PortletRequest request, String errorMessage) {
		PortletSession psession = request.getPortletSession();
		psession.setAttribute("topupFmErrorMessage", errorMessage, PortletSession.APPLICATION_SCOPE);
	}
	
	/**
	 * Action-phase variant: it stores the message only when it isn't blank, then sends a real
	 * redirect to the default view. If the URL can't be built, the redirect target is "".
	 */
	public static void redirectErrorToDefault(ActionRequest actionRequest, ActionResponse actionResponse,
			String errorMessage) throws Exception {
		if(Validator.isNotNull(errorMessage))
			sendErrorToSession(actionRequest, errorMessage);
		String redirectUrl = getDefaultUrl(actionRequest);
		actionResponse.sendRedirect(redirectUrl);
	}
	
	/**
	 * Render-phase variant: a render response can't redirect, so the target URL goes into the
	 * "redirectUrl" request attribute for the view to act on.
	 */
	public static void redirectErrorToDefault(RenderRequest renderRequest, String errorMessage) {
		if(Validator.isNotNull(errorMessage))
			sendErrorToSession(renderRequest, errorMessage);
		String redirectUrl = getDefaultUrl(renderRequest);
		renderRequest.setAttribute("redirectUrl", redirectUrl);
	}
	
	/**
	 * Moves a pending session error into SessionErrors and also registers the portlet's
	 * hideDefaultErrorMessage key, so only this message appears instead of the portal's generic
	 * error. The attribute is then removed so the error is shown once.
	 */
	public static void renderSessionError(RenderRequest renderRequest) {
		PortletSession psession = renderRequest.getPortletSession();
		Object errMsgObj = psession.getAttribute("topupFmErrorMessage", PortletSession.APPLICATION_SCOPE);
		if(errMsgObj != null) {
			String errMsg = errMsgObj.toString();
			SessionErrors.add(renderRequest, errMsg);
			SessionMessages.add(renderRequest, PortalUtil.getPortletId(renderRequest) + ".hideDefaultErrorMessage");
			psession.removeAttribute("topupFmErrorMessage", PortletSession.APPLICATION_SCOPE);
		}
	}
	
	public static Date parseDob(String text) throws Exception {
		return parseDate(text, "dd/MM/yyyy");
	}
	
	public static Date parseOldFormatDate(String text) throws Exception {
		return parseDate(text, "yyyyMMdd");
	}
	
	public static Date parseNewFormatDate(String text) throws Exception {
		return parseDate(text, "dd MMM yyyy");
	}
	
	/**
	 * A new SimpleDateFormat is built on every call because that class keeps mutable state and
	 * can't be shared between threads. Null or blank text gives null; text that doesn't fit the
	 * pattern throws ParseException.
	 */
	public static Date parseDate(String text, String pattern) throws Exception {
		Date date = null;
		if(Validator.isNotNull(text)) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);
			date = dateFormatter.parse(text);
			dateFormatter = null;
		}
		return date;
	}
	
	public static String formatDob(Date date) throws Exception {
		return formatDate(date, "dd/MM/yyyy", null);
	}
	
	public static String toOldFormatDate(Date date) throws Exception {
		return formatDate(date, "yyyyMMdd", null);
	}
	
	public static String toNewFormatDate(Date date) throws Exception {
		// Passes no locale, so month names in "dd MMM yyyy" follow the JVM default locale.
		return formatDate(date, "dd MMM yyyy", null);
	}

	/**
	 * A null date is replaced by the current time, so this method never returns null.
	 */
	public static String toReportFormatDate(Date date) throws Exception {
		if(date == null) date = new Date();
		return formatDate(date, "yyyyMMddHHmmss", null);
	}
	
	/**
	 * A null date gives null. With no locale, the formatter uses the JVM default locale.
	 */
	public static String formatDate(Date date, String pattern, Locale locale) throws Exception {
		String text = null;
		if(Validator.isNotNull(date)) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);
			if(locale != null) {
				dateFormatter = new SimpleDateFormat(pattern, locale);
			}
			text = dateFormatter.format(date);
			dateFormatter = null;
		}
		return text;
	}
	
	/**
	 * Parses grouped decimal text using the separators of CommonConstants.ID_LOCALE.
	 * NumberFormat.parse reads from the start and stops at the first character it can't use. Null
	 * or blank input gives 0, and text with no leading number throws ParseException.
	 */
	public static double toDouble(String stringValue) throws Exception {
		double val = 0d;
		if(Validator.isNotNull(stringValue)) {
			DecimalFormat numberFormatter = (DecimalFormat) NumberFormat.getNumberInstance(CommonConstants.ID_LOCALE);
			numberFormatter.applyPattern("#,###,##0.00");
			val = numberFormatter.parse(stringValue).doubleValue();
			numberFormatter = null;
		}
		return val;
	}
	
	/**
	 * Any currency key other than USD, including unknown ones, is formatted as IDR; a null
	 * currency throws here.
	 */
	public static String toKursString(String currency, double val, boolean showCurrency, Locale locale) {
		if(currency.equals(CurrencyEnum.USD.getKey())) {
			return toKursUSDString(val, showCurrency);
		}
		
		return toKursIndoString(val, showCurrency, locale);
	}
	
	public static String toKursIndoString(double val, boolean showCurrency, Locale locale) {
		String text = StringPool.BLANK;
		String prefix = CurrencyEnum.IDR.getPrefix();
		// When the locale tag contains "en", the enum constant's name replaces the IDR prefix. The
		// test is a substring check, so "en-US" and "en-GB" both take it.
		if(locale != null && locale.toLanguageTag().contains(Locale.ENGLISH.toLanguageTag())) {
			prefix = CurrencyEnum.IDR.toString();
		}
		prefix = prefix.concat(" ");
		
		try {
			// The currency pattern comes from the JVM default locale, but its symbols are replaced
			// with ID_LOCALE symbols using '.' for grouping and ',' for decimals. Without a
			// currency symbol, 1234567.5 is written with '.' between thousands and ',' before the
			// fraction digits.
			DecimalFormat kursIndonesia = (DecimalFormat) DecimalFormat.getCurrencyInstance();
			DecimalFormatSymbols formatRp = new DecimalFormatSymbols(CommonConstants.ID_LOCALE);
			if(showCurrency) {
				formatRp.setCurrencySymbol(prefix);
			} else {
				formatRp.setCurrencySymbol("");
			}
			formatRp.setMonetaryDecimalSeparator(',');
			formatRp.setGroupingSeparator('.');
			kursIndonesia.setDecimalFormatSymbols(formatRp);
			text = kursIndonesia.format(val);
			kursIndonesia = null;
			formatRp = null;
		} catch (Exception e) {
			// On failure the text is the prefix, which already ends in a space, followed by "
			// 0.0", or just "0.0" when no currency is shown.
			text = showCurrency ? prefix.concat(" 0.0") : "0.0";
		}
		return text;
	}
	
	public static String toKursUSDString(double val, boolean showCurrency) {
		String text = "";
		// Same scheme as the IDR formatter, but always with the USD prefix; English locales get no
		// special case.
		String prefix = CurrencyEnum.USD.getPrefix().concat(" ");
		
		try {
			DecimalFormat kursUS = (DecimalFormat)DecimalFormat.getCurrencyInstance();
			DecimalFormatSymbols formatRp = new DecimalFormatSymbols(CommonConstants.ID_LOCALE);
			if(showCurrency) {
				formatRp.setCurrencySymbol(prefix);
			} else {
				formatRp.setCurrencySymbol("");
			}
			formatRp.setMonetaryDecimalSeparator(',');
			formatRp.setGroupingSeparator('.');
			kursUS.setDecimalFormatSymbols(formatRp);
			text = kursUS.format(val);
			kursUS = null;
			formatRp = null;
		} catch (Exception e) {
			text = showCurrency ? prefix.concat(" 0.0") : "0.0";
		}
		return text;
	}
	
	/**
	 * Only positive values are formatted, always with four decimals, so 12.5 becomes "12.5000".
	 * Zero and negative values return "0.0".
	 */
	public static String formatDouble(double val) {
		String text = "0.0";
		try {
			if(val > 0) {
				DecimalFormat df = new DecimalFormat("0.0000");
				
				text = df.format(val);
				df = null;
			}
		} catch (Exception e) {
		}	
		return text;
	}
	
	/**
	 * USD gets its own prefix; any other non-blank currency gets the IDR prefix or, for English
	 * locales, the IDR name. A blank currency gives no prefix. The amount is rounded to whole
	 * units, so 1500000.6 prints as 1500001 with ID_LOCALE grouping.
	 */
	public static String toSimpleCurrency(String currency, double val, Locale locale) {
		String text = StringPool.BLANK;
		try {
			String prefix = StringPool.BLANK;
			if(Validator.isNotNull(currency)) {
				if(currency.equals(CurrencyEnum.USD.getKey())) {
					prefix = CurrencyEnum.USD.getPrefix();
				} else {
					prefix = CurrencyEnum.IDR.getPrefix();
					if(locale != null && locale.toLanguageTag().contains(Locale.ENGLISH.toLanguageTag())) {
						prefix = CurrencyEnum.IDR.toString();
					}
				}
				prefix = prefix.concat(" ");
			}
			
			text = prefix.concat(String.format(CommonConstants.ID_LOCALE, "%,.0f", val));
		} catch (Exception e) {
		}
		return text;
	}
	
	/**
	 * Reads the latest approved article with this URL title in the current scope group and
	 * extracts its "content" field. A missing article or any parse failure is logged and gives a
	 * blank string.
	 */
	public static String getWebContentByTitle(String urlTitle, ThemeDisplay themeDisplay) {
		String content = StringPool.BLANK;
		try {
			JournalArticle ja = JournalArticleLocalServiceUtil.getLatestArticleByUrlTitle(themeDisplay.getScopeGroupId(), urlTitle, WorkflowConstants.STATUS_APPROVED);
			content = ContentUtil.getWebContentVal(ja.getContent(), 1, "content", themeDisplay);
		} catch (Exception e) {
			log.error("Error while get content " + urlTitle + ": " + e.getMessage(), e);
		}
		return content;
	}
	
	/**
	 * Inserts an underscore and the current epoch milliseconds before the extension, so
	 * "report.pdf" becomes "report_" plus the millis plus ".pdf". Null or blank names come back
	 * unchanged.
	 */
	public static String getTimemilisFileName(String fileName) {
		if(Validator.isNotNull(fileName)) {
			String extension = FileUtil.getExtension(fileName);
			String actualFileName = getActualFileName(fileName);
			return actualFileName.concat(StringPool.UNDERLINE)
				.concat(String.valueOf(System.currentTimeMillis()))
				.concat(StringPool.PERIOD).concat(extension);
		}
		return fileName;
	}
	
	public static String getActualFileName(String fileName) {
		// Cuts at the last period only when it isn't the first character, so "a.b.pdf" gives "a.b"
		// while ".env" is kept whole.
		int pos = fileName.lastIndexOf(StringPool.PERIOD);
		if (pos > 0) { 
			return fileName.substring(0, pos);
		} 
		return fileName;
	}
	
	/**
	 * Reads the file as raw Base64 and delegates to the string overload, so both overloads build
	 * the DTO the same way.
	 */
	public static POSFileDto createPOSFileDto(String code, String fileName, String mimeType, File file) {
		String base64 = DocumentMediaUtil.convertToBase64Raw(file);
		return createPOSFileDto(code, fileName, mimeType, base64);
	}
	
	public static POSFileDto createPOSFileDto(String code, String fileName, String mimeType, String base64Raw) {
		// The title comes from the POS_DOCUMENT_TYPE group and may be null. The mimeType argument
		// is used as extension text, so "pdf" becomes ".pdf".
		String documentTitle = getDocumentTitle(code);
		String actualFileName = getActualFileName(fileName);
		String fmtExtension = StringPool.PERIOD.concat(mimeType);
		return new POSFileDto(code, documentTitle, actualFileName, fmtExtension, base64Raw);
	}
	
	/**
	 * The marker check ignores case, so "[disabled]" also counts; a null description throws.
	 */
	public static boolean isDisabled(String description) {
		return description.toUpperCase().contains("[DISABLED]");
	}
	
	/**
	 * Takes the first character of the first fund's code and returns it only if it appears in
	 * NEW_CODE_FUND_LIST. Otherwise, or for an empty list, it returns null. An empty fund code
	 * makes substring throw.
	 */
	public static String getNewCodeFund(List<FundDto> currentFunds) {
		if(ListUtil.isNotEmpty(currentFunds)) {
			String newCodeFund = currentFunds.get(0).getFundCode().substring(0, 1);
			if(Arrays.stream(TopupLumpsumConstant.NEW_CODE_FUND_LIST)
					.anyMatch(newCodeFund::equals)) {
				return newCodeFund;
			}
		}
		
		return null;
	}
	
	/**
	 * A fund that isn't disabled is always shown. A disabled fund is shown only if the first owned
	 * match has both an original allocation and a balance above zero. For example, allocation 10
	 * with balance 0 hides it. Only the first element of matchesOwnedFunds is checked.
	 */
	public static boolean isFundShow(List<FundDto> matchesOwnedFunds, String fundDescription) {
		boolean isDisabled = isDisabled(fundDescription);
		boolean isShowDisabled = false;
		if(ListUtil.isNotEmpty(matchesOwnedFunds)) {
			FundDto currFund = matchesOwnedFunds.get(0);
			isShowDisabled = isDisabled && currFund.getOrigAllocation() > 0 && currFund.getBalance() > 0;
		}
		return !isDisabled || isShowDisabled;
	}
	
	/**
	 * True when the portal URL's domain contains any entry of DOMAIN_EXCLUDE_LIST. A missing theme
	 * display or any other failure is swallowed and gives false.
	 */
	public static boolean isDev(PortletRequest request) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
			String domain = HttpUtil.getDomain(themeDisplay.getPortalURL());
			if(Arrays.stream(DOMAIN_EXCLUDE_LIST).anyMatch(domain::contains)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
