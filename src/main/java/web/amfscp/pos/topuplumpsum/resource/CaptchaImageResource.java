/*
 * Serves the captcha image for the portlet's /captcha resource URL by passing the request and
 * response straight to CaptchaUtil.serveImage.
 */
package web.amfscp.pos.topuplumpsum.resource;

import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true,
	property = { "mvc.command.name=/captcha", "javax.portlet.name=amfscp_topuplumpsum_web_portlet" }, 
	service = MVCResourceCommand.class)
public class CaptchaImageResource implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(CaptchaImageResource.class);
	
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		try {
			CaptchaUtil.serveImage(resourceRequest, resourceResponse);
		}
		catch (Exception e) {
			// Only the message is logged, not the stack trace, and nothing about the failure is
			// written to the client.
			log.error(e.getMessage());
		}
		// false is returned whether serving succeeded or not.
		return false;
	}

}
