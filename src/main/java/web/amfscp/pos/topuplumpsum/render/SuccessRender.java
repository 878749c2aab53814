/*
 * Renders the confirmation page after a top-up is submitted. It runs the same security check and
 * CSRF token setup as the other steps and reads the form DTO from the portlet session. It
 * continues only when the DTO is flagged as successful. It puts the DTO on the request and then
 * drops the session form used by earlier steps. A TopupException leads to redirect.jsp and a
 * SecurityCheckException leads to error.jsp.
 */
package web.amfscp.pos.topuplumpsum.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(immediate = true,
		property = {
				"javax.portlet.name=amfscp_topuplumpsum_web_portlet",
				"mvc.command.name=/success",
		},
		service = MVCRenderCommand.class
)
public class SuccessRender implements MVCRenderCommand {
	private Log log = LogFactoryUtil.getLog(this.getClass());
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		String redirectUrl = "";
		try {
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			renderRequest.setAttribute("authToken", authToken);
			PortletSession psession = renderRequest.getPortletSession();
			
			//check is have session
			TopupDto dto = TopupFormUtil.checkSession(psession);
			//check the transaction succeeded
			if(!Boolean.TRUE.equals(dto.getIsSuccess())) {
				throw new TopupException("no-success-transaction");
			}
			renderRequest.setAttribute("dto", dto);
			//dispose the form kept for the previous steps
			psession.removeAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
			
			redirectUrl = "/success.jsp";
		} catch (Exception e) {
			log.error("Error while rendering topup success, error: "+e.getMessage());
			// The error key from the thrown TopupException, such as "no-success-transaction", is
			// handed to redirectErrorToDefault before the page is switched to redirect.jsp.
			if (e instanceof TopupException) {
				TopupUtil.redirectErrorToDefault(renderRequest, e.getMessage());
				redirectUrl = "/redirect.jsp";
			}
			if (e instanceof SecurityCheckException) {
				redirectUrl = "/error.jsp";
			}
		}
		
		return redirectUrl;
	}
}
