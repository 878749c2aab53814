/*
 * Render command for the first topup step: after the security check and CSRF token, it loads the
 * topup form state from the portlet session and gathers what step1.jsp needs, namely parameter
 * lists, payment options with their web-content notes, limits from settings, localized error
 * messages and draft status. The returned string picks the JSP: /step1.jsp on success,
 * /redirect.jsp after a TopupException, /error.jsp after a SecurityCheckException, and an empty
 * string for any other failure.
 */
package web.amfscp.pos.topuplumpsum.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

/**
 * Bound to the topup portlet under the command name /step1, so a request with
 * mvcRenderCommandName=/step1 reaches this class.
 */
@Component(immediate = true, property = { "javax.portlet.name=amfscp_topuplumpsum_web_portlet",
		"mvc.command.name=/step1" }, service = MVCRenderCommand.class)
public class Step1Render implements MVCRenderCommand {

	private static final Log log = LogFactoryUtil.getLog(Step1Render.class);

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// Stays empty if an exception other than TopupException or SecurityCheckException is
		// caught.
		String redirectUrl = "";
		try {

			SecurityHandlerUtil.check(renderRequest, renderResponse, false);

			ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			themeDisplay.getUser();

			String authToken = CSRFValidationUtil.authToken(renderRequest);
			renderRequest.setAttribute("authToken", authToken);

			PortletSession psession = renderRequest.getPortletSession();
			// Form state from earlier steps or drafts is read from the portlet session; its policy
			// number and funds are used below.
			TopupDto dto = TopupFormUtil.checkSession(psession);

			List<ParameterMaintenance> incomeSources = TopupUtil.getListParameter("TOPUP_INCOME_SOURCE");
			List<ParameterMaintenance> reasons = TopupUtil.getListParameter("TOPUP_REASON");
			List<ParameterMaintenanceGroup> paymentOptions = TopupUtil.getPaymentOptions(themeDisplay.getScopeGroupId());

			// Initialize for web content
			Map<String, String> paymentNotes = new HashMap<String, String>();

			// Each payment option's group code becomes a web-content title, e.g. group code "ABC"
			// gives "note_abc"; only titles with a non-null note go into the map, keyed by that
			// title.
			if (ListUtil.isNotEmpty(paymentOptions)) {
				for (ParameterMaintenanceGroup pg : paymentOptions) {
					String urlTitle = "note_".concat(pg.getGroupCode().toLowerCase());
					String note = TopupUtil.getWebContentByTitle(urlTitle, themeDisplay);
					if (Validator.isNotNull(note)) {
						paymentNotes.put(urlTitle, note);
					}

				}
			}

			String fundImportantNote = TopupUtil.getWebContentByTitle("fund-important-note", themeDisplay);

			// Initialize for input description
			int maxFunds = TopupUtil.getSettingsParamIntValue("MAX_ALLOWED_FUNDS");
			// Minimums for IDR and USD amounts, passed to the page and formatted into errTrxMin
			// below.
			double minIdr = TopupUtil.getSettingsParamDoubleValue("MIN_IDR_VALUE");
			double minUsd = TopupUtil.getSettingsParamDoubleValue("MIN_USD_VALUE");
			int allocPercentage = TopupUtil.getSettingsParamIntValue("ALLOCATION_PERCENTAGE");
			int totalAlloc = TopupUtil.getSettingsParamIntValue("TOTAL_ALLOCATION");
			String backUrl = TopupUtil.getDefaultUrl(renderRequest);

			// get success draft message if any
			boolean hasSuccessDraft = SessionMessages.contains(renderRequest, "success-save-draft");
			String successArgs = null;

			if (hasSuccessDraft) {
				successArgs = SessionMessages.get(renderRequest, "success-save-draft").toString();
			}

			// check if user has drafted in another page
			Integer savedDraft = TopupFormUtil.loadDraftedPage(psession, dto.getPolicyNo());
			// drafted is true when the page saved for this policy is PAGE_1 or later; a null
			// Integer here would throw on unboxing and end in the catch.
			boolean drafted = savedDraft >= TopupLumpsumConstant.PAGE_1;

			// sort Funds in descending way by alloc
			List<FundDto> finalResult = dto.getFunds().stream()
					.sorted(Comparator.comparing(FundDto::getAllocation).reversed()).collect(Collectors.toList());
			dto.setFunds(finalResult);

			renderRequest.setAttribute("dto", dto);
			renderRequest.setAttribute("currentFunds", dto.getCurrentFunds());
			renderRequest.setAttribute("incomeSources", incomeSources);
			renderRequest.setAttribute("reasons", reasons);
			renderRequest.setAttribute("paymentOptions", paymentOptions);
			renderRequest.setAttribute("paymentNotes", paymentNotes);
			renderRequest.setAttribute("fundImportantNote", fundImportantNote);
			renderRequest.setAttribute("othersIncomeVal", "OTHERS");
			renderRequest.setAttribute("othersVal", "OTHERS");
			renderRequest.setAttribute("maxFunds", maxFunds);
			renderRequest.setAttribute("minIdr", minIdr);
			renderRequest.setAttribute("minUsd", minUsd);
			renderRequest.setAttribute("allocPercentage", allocPercentage);
			renderRequest.setAttribute("totalAlloc", totalAlloc);
			// Both minimums are formatted with toSimpleCurrency, passing null for its other two
			// arguments, and filled into the message in IDR then USD order.
			String errTrxMin = TopupUtil.getMessage("error-transaction-min", new String[] {
					TopupUtil.toSimpleCurrency(null, minIdr, null), TopupUtil.toSimpleCurrency(null, minUsd, null) },
					themeDisplay.getLocale());
			renderRequest.setAttribute("errTrxMin", errTrxMin);
			// The allocation error takes the per-fund percentage and the total; the
			// total-allocation error below takes only the total.
			String errAllocation = TopupUtil.getMessage("error-allocation-value",
					new String[] { String.valueOf(allocPercentage), String.valueOf(totalAlloc) },
					themeDisplay.getLocale());
			renderRequest.setAttribute("errAllocation", errAllocation);
			String errTotalAllocation = TopupUtil.getMessage("error-total-allocation-value",
					new String[] { String.valueOf(totalAlloc) }, themeDisplay.getLocale());
			renderRequest.setAttribute("errTotalAllocation", errTotalAllocation);
			String errMaxFunds = TopupUtil.getMessage("error-max-fund", new String[] { String.valueOf(maxFunds) },
					themeDisplay.getLocale());
			renderRequest.setAttribute("errMaxFunds", errMaxFunds);
			renderRequest.setAttribute("backUrl", backUrl);
			renderRequest.setAttribute("successArgs", successArgs);
			renderRequest.setAttribute("drafted", drafted);

			redirectUrl = "/step1.jsp";

		} catch (Exception e) {
			// Only the message is logged, without the stack trace.
			log.error("Error while rendering topup step1, error: " + e.getMessage());
			// The exception message is passed to the default page through redirectErrorToDefault,
			// and redirect.jsp is rendered.
			if (e instanceof TopupException) {
				TopupUtil.redirectErrorToDefault(renderRequest, e.getMessage());
				redirectUrl = "/redirect.jsp";
			}

			// Security failures return error.jsp at once instead of the path set above.
			if (e instanceof SecurityCheckException) {
				return "/error.jsp";
			}
		}

		return redirectUrl;
	}

}
