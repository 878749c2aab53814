/*
 * Cancels a top-up lump-sum form. After a security check, it drops the form held in the portlet
 * session and then redirects. The stored draft is deleted only when the user is not switching to
 * another policy. The next page is chosen in this order: a new policy, then the caller's redirect,
 * then the default URL. Errors are logged and reported as session messages before the user is sent
 * back to the escaped redirect URL.
 */
package web.amfscp.pos.topuplumpsum.action;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(
	    immediate = true,
	    property = {
	        "mvc.command.name=/cancel",
	        "javax.portlet.name=amfscp_topuplumpsum_web_portlet"
	    },
	    service = MVCActionCommand.class
	)
public class CancelAction extends BaseMVCActionCommand {
	private static Log log = LogFactoryUtil.getLog(CancelAction.class);

	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		try {
			// Runs first, so a failed check throws SecurityCheckException. The catch block only
			// logs that exception and sends no redirect.
			SecurityHandlerUtil.check(actionRequest, actionResponse, true);

			ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			themeDisplay.getUser();
			
			String newPolicyNo = ParamUtil.getString(actionRequest, "newPolicyNo");
			// The request's redirect is passed through PortalUtil.escapeRedirect before it is used
			// as a redirect target.
			String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));

			PortletSession psession = actionRequest.getPortletSession();
			// The session form may be absent, so the cleanup below runs only when one exists.
			TopupDto dto = TopupFormUtil.checkSession(psession);

			if (Validator.isNotNull(dto)) {
				psession.removeAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
				TopupFormUtil.clearDraftedPage(psession, dto.getPolicyNo());
				
				// Switching to a new policy keeps the stored draft and drops only the session
				// copy. A plain cancel also deletes the draft by its topupId.
				if(Validator.isNull(newPolicyNo)) {
					TopupFormUtil.deleteDraft(actionRequest, dto.getTopupId());
					SessionMessages.add(actionRequest,
							PortalUtil.getPortletId(actionRequest) + ".hideDefaultSuccessMessage");
				}
			}
			
			String nextURL = "";
			// Priority example: with newPolicyNo present, any redirectUrl is ignored. With neither
			// value, the default URL is used.
			if(Validator.isNotNull(newPolicyNo)) {
				nextURL = TopupUtil.getSubmitPolicyUrl(actionRequest, newPolicyNo);
			} else if(Validator.isNotNull(redirectUrl)) {
				nextURL = redirectUrl;
			} else {
				nextURL = TopupUtil.getDefaultUrl(actionRequest);
			}
			sendRedirect(actionRequest, actionResponse, nextURL);

		} catch (Exception e) {
			log.error("Error while cancel topup lumpsum data: " + e.getMessage(), e);

			if (e instanceof SecurityCheckException) {

			} else {
				// A TopupException adds no error message of its own but still gets the hide flag
				// and the redirect below.
				if (e instanceof TopupException) {

				} else if (e instanceof CommonException) {
					SessionErrors.add(actionRequest, CommonException.class, e.getMessage());
				} else {
					CommonUtil.errorMessage(actionRequest, new String[] { "failed-cancel-topup" });
				}

				SessionMessages.add(actionRequest,
						PortalUtil.getPortletId(actionRequest) + ".hideDefaultErrorMessage");

				// The redirect is read again here because the try block's variable is out of
				// scope.
				String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));
				sendRedirect(actionRequest, actionResponse, redirectUrl);
			}

		}
	}
}
