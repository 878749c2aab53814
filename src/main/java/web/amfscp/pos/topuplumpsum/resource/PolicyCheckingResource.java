/*
 * Handles the /policyChecking resource call, which compares a requested policy number with the
 * top-up form already held in the portlet session. The form is read from the "topupLumpsumForm"
 * application-scope attribute that the OTP commands write. A mismatch becomes a CommonException
 * carrying the stored policy number. The reply is JSON with status 200, or status 500 with a code
 * and localized message picked by exception type.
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
import com.liferay.portal.kernel.util.ParamUtil;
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
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(immediate = true,
	property = { "javax.portlet.name=amfscp_topuplumpsum_web_portlet", "mvc.command.name=/policyChecking" }, 
	service = MVCResourceCommand.class)
public class PolicyCheckingResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(PolicyCheckingResource.class);
	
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
	        // An absent parameter becomes an empty string, which never matches a stored form's
	        // policy number.
	        String policyNo = ParamUtil.getString(resourceRequest, "policyNo");
	        PortletSession psession = resourceRequest.getPortletSession();
	        
	        Object sessionVal = psession.getAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
	        // Logs the session value's string form at info level on every call.
	        log.info("sessionVal " + sessionVal);
	        TopupDto dto = null;
        	if(sessionVal!=null) {
        		try {
        			// A value of another type fails the cast silently and leaves dto null, which
        			// is treated the same as having no form.
        			dto = (TopupDto) sessionVal;
				} catch (Exception e) {
				}
        	}
			
			// With no form in the session, any policy number passes. For example, a form for
			// policy A and a request for B throws with args {A}, while a request for A returns
			// status 200. A form with a null policy number throws NullPointerException here and
			// ends in the failed-check-policy branch.
			if (dto!=null && !dto.getPolicyNo().equals(policyNo)) {
				throw new CommonException("error-confirm-active-topup", new String[] {dto.getPolicyNo()});
			}
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			if (Validator.isNotNull(pw)) {
					pw.println(jsonResponse.toString());
				}
		} catch(Exception e) {
			log.error("Error while checking topup lumpsum policyNo: " + e.getMessage(), e);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// Exception types are tested in this order, and the first match sets the code and
			// message.
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("code", TopupLumpsumConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else if (e instanceof TopupException) {	
				String errorMessage = TopupUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("code", TopupLumpsumConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", errorMessage);
				if (Validator.isNotNull(e.getMessage())) {
					TopupUtil.sendErrorToSession(resourceRequest, e.getMessage());
				}
			} else if (e instanceof CommonException) {	
				// Unlike the OTP commands, this one passes the exception's args to getMessage, so
				// the stored policy number can fill the message. Code 400 sits inside a body whose
				// status is 500.
				String errorMessage = TopupUtil.getMessage(e.getMessage(), ((CommonException)e).getArgs(), locale);
				jsonResponse.put("code", 400);
				jsonResponse.put("errorMessage", errorMessage);
			} else {
				
				// Any other exception is reported only through the failed-check-policy key, which
				// is also added to SessionErrors.
				String errorMessage = "failed-check-policy";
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
			// This also runs after the return in the catch block, so the writer is closed on both
			// paths.
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
		return false;
	}
	
}
