/*
 * Handles the /resendOtp resource call, which issues a new OTP for the top-up form held in the
 * portlet session and leaves its delivery channel unchanged. The form from
 * TopupFormUtil.checkSession is marked unverified, written back under "topupLumpsumForm" in
 * application scope, and passed to TopupFormUtil.generateOtp. The reply is JSON with status 200,
 * or status 500 with a code and localized message chosen by exception type.
 */
package web.amfscp.pos.topuplumpsum.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(immediate = true,
	property = { "javax.portlet.name=amfscp_topuplumpsum_web_portlet", "mvc.command.name=/resendOtp" }, 
	service = MVCResourceCommand.class)
public class ResendOtpResource implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(ResendOtpResource.class);
	
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		try {
			resourceResponse.setContentType("application/json");
	        if (Validator.isNotNull(resourceResponse)) {
	        	pw = resourceResponse.getWriter();
	        }

	        SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
	        PortletSession psession = resourceRequest.getPortletSession();
	        TopupDto dto = TopupFormUtil.checkSession(psession);
			// Resending clears any earlier verification. Because the form is saved before
			// generateOtp, a failed send still leaves it unverified.
			dto.setVerified(false);
			psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
			
			// false selects the resend expiry time from TopupUtil, while the channel command
			// passes true.
			int expiredTimeout = TopupUtil.getOtpExpiredTime(false);
			TopupFormUtil.generateOtp(resourceRequest, psession, dto, expiredTimeout, locale);
	        
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);	
			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
		} catch(Exception e) {
			log.error("Error while resend otp topup lumpsum: " + e.getMessage(), e);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// Exception types are tested in this order and the first match decides the reply. A
			// session-check failure returns its raw message with the session-lost code.
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("code", TopupLumpsumConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else if (e instanceof TopupException) {	
				// The topup error key is localized for the JSON and also sent raw to
				// sendErrorToSession when it is not empty.
				String errorMessage = TopupUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("code", TopupLumpsumConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", errorMessage);
				if (Validator.isNotNull(e.getMessage())) {
					TopupUtil.sendErrorToSession(resourceRequest, e.getMessage());
				}
			} else if (e instanceof CommonException) {	
				// Common errors get a localized message but no code field.
				String errorMessage = TopupUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("errorMessage", errorMessage);
			} else {
				
				// Any other exception is reported only through the failed-resend-otp key, which is
				// also added to SessionErrors.
				String errorMessage = "failed-resend-otp";
				jsonResponse.put("errorMessage", TopupUtil.getMessage(errorMessage, null, locale));
				SessionErrors.add(resourceRequest, errorMessage);
				
			}
			
			if (Validator.isNotNull(resourceResponse)) {
				try {
					// The writer is fetched again in case the failure came before the first
					// getWriter call. An IOException here is ignored.
					pw = resourceResponse.getWriter();
				} catch (IOException e1) {
				}
			}
			if (Validator.isNotNull(pw)) {	
				pw.println(jsonResponse.toString());
			}
			return true;
		} finally {
			// This also runs after the return in the catch block, so the writer is flushed and
			// closed on both paths.
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
		
		return false;
	}

}
