/*
 * Portlet that, on its default view, lists the signed-in user's policies eligible for a lump-sum
 * topup and hands them to the view template. render builds the list only when no
 * mvcRenderCommandName is given: it runs the security check and stores a CSRF token. It then asks
 * the loyalty service for the user's policies and the policy-details API for each one, keeping
 * those whose status is in the claim-status set and whose plan has a topup form mapping. checkDev
 * adds fixed policy numbers in development mode, and doView includes either the configured view
 * template or an mvcPath request attribute.
 */
package web.amfscp.pos.topuplumpsum.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.EIPImplApiUtil;
import api.impl.amfscp.constants.ClaimSubmissionConstants;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfs.product.model.FormMapping;
import svc.amfs.product.service.FormMappingLocalServiceUtil;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.util.TopupUtil;

/**
 * Registered as the portlet named amfscp_topuplumpsum_web_portlet; render commands such as
 * Step1Render bind to this name.
 */
@Component(immediate = true, property = { "com.liferay.portlet.display-category=AMFSCP.Pos",
		"com.liferay.portlet.instanceable=false", "com.liferay.portlet.private-session-attributes=false",
		"javax.portlet.display-name=Topup Lumpsum Web", "javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp", "javax.portlet.name=amfscp_topuplumpsum_web_portlet",
		"javax.portlet.resource-bundle=content.Language", "javax.portlet.version=3.0",
		"javax.portlet.security-role-ref=power-user,user" }, service = Portlet.class)
public class TopupLumpsumWebPortlet extends MVCPortlet {

	private static Log log = LogFactoryUtil.getLog(TopupLumpsumWebPortlet.class);

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		try {
			String mvcRenderCommandName = ParamUtil.getString(renderRequest, "mvcRenderCommandName");

			// Requests naming a render command skip list building here; super.render then
			// dispatches to that command, which produces the page.
			if (Validator.isNull(mvcRenderCommandName)) {

				SecurityHandlerUtil.check(renderRequest, renderResponse, false);

				ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest
						.getAttribute(WebKeys.THEME_DISPLAY);

				String authToken = CSRFValidationUtil.authToken(renderRequest);
				renderRequest.setAttribute("authToken", authToken);

				List<PolicyDto> listPolicies = new ArrayList<>();
				Set<String> statusClaim = ClaimSubmissionConstants.STATUS_POLICY;

				List<PolicyDto> list = LoyaltyLocalServiceUtil
						.getPolicyByUsername(themeDisplay.getUser().getScreenName());

				if (!list.isEmpty()) {

					for (int i = 0; i < list.size(); i++) {
						// One details call per policy; a null response, or a body whose status is
						// not "1", drops that policy without error.
						JSONObject response = EIPImplApiUtil.getPolicyDetails(list.get(i).getPolicyNumber());
						if (Validator.isNotNull(response)) {
							JSONObject body = response.getJSONObject("Body");

							if (Validator.isNotNull(body) && body.getString("status").equals("1")) {
								// Any failure while reading the nested JSON, such as a missing
								// field or a status without brackets, skips only this policy and
								// the loop goes on.
								try {
									JSONObject policy = response.getJSONObject("Body").getJSONObject("IcAx_AXAAsiaCustomer_Type");
									JSONArray listPolicy = policy.getJSONArray("hasPolicyAccount");
									// Only the first policy account and its first product are
									// read.
									JSONArray listPolicyProduct = listPolicy.getJSONObject(0)
											.getJSONArray("isAssociatedWithLifeInsuranceProduct");
									JSONObject insuranceProduct = listPolicyProduct.getJSONObject(0);
									String planCd = insuranceProduct.getString("planCd").trim();
									
									// check policy id status
									String status = listPolicy.getJSONObject(0).getString("policyStatusCD").trim();
									// Takes the text between the first "[" and the first "]" and
									// turns spaces into underscores, e.g. "X [A B]" gives "A_B";
									// without brackets substring throws and the catch below drops
									// the policy.
									String subStatus = status.substring(status.indexOf("[") + 1, status.indexOf("]"));
									subStatus = subStatus.replaceAll(" ", "_");
									
									FormMapping fm = FormMappingLocalServiceUtil.findByPlanCodeAndForm(planCd, "FORM_TOPUP_LUMPSUM");
									// In development mode the form-mapping requirement is dropped
									// and only the status must be in the set.
									boolean isEligible = TopupUtil.isDev(renderRequest)
											? statusClaim.contains(subStatus)
											: fm != null && statusClaim.contains(subStatus);
									
									if (isEligible) {
										PolicyDto dto = new PolicyDto();
										dto.setPolicyNumber(list.get(i).getPolicyNumber());
										listPolicies.add(dto);
									}
								} catch (Exception e) {
									
								}

							}

						}
					}

				}
				
				// add dummy policies in development mode
				listPolicies = checkDev(renderRequest, listPolicies);
				
				// render error message kept in session
				TopupUtil.renderSessionError(renderRequest);
				
				renderRequest.setAttribute("listPolicy", listPolicies);

			}

		} catch (Exception e) {
			// Errors are logged and the page still renders, possibly without the listPolicy
			// attribute.
			log.error("Error while render topup lumpsum page:" + e.getMessage(), e);
		}
		super.render(renderRequest, renderResponse);
	}

	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		// The default template comes from the view-template init parameter, /view.jsp; an mvcPath
		// request attribute, when present, overrides it.
		String mvcPath = getInitParameter("view-template");

		Object newMvcPath = renderRequest.getAttribute("mvcPath");

		if (newMvcPath != null) {
			mvcPath = (String) newMvcPath;
		}

		super.include(mvcPath, renderRequest, renderResponse);
	}
	
	// In development mode returns a new list with two fixed policy numbers first and the given
	// policies after them; otherwise returns the given list unchanged.
	private List<PolicyDto> checkDev(PortletRequest request, List<PolicyDto> list){
		if(TopupUtil.isDev(request)) {
			List<PolicyDto> newList = new ArrayList<>();
			String[] policyNos = {"510-123456789", "300-123456789"};
			for(String policyNo : policyNos) {
				PolicyDto dto = new PolicyDto();
				dto.setPolicyNumber(policyNo);
				newList.add(dto);
			}
			
			if(ListUtil.isNotEmpty(list)) {
				newList.addAll(list);
			}
			
			return newList;
		}
		return list;
	}
	
}
