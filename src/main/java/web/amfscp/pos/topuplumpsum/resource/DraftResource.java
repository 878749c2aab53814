/*
 * Answers the /draft resource URL with a JSON list of the signed-in user's top-up lump-sum records
 * that are still in draft status. After SecurityHandlerUtil.check passes,
 * TopupLumpsumLocalServiceUtil fetches the records and each one becomes a row of raw and formatted
 * values. Both success and failure write a JSON body whose status field is 200 or 500.
 */
package web.amfscp.pos.topuplumpsum.resource;

import api.common.amfscp.util.DateUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(immediate = true,
	property = { "javax.portlet.name=amfscp_topuplumpsum_web_portlet", "mvc.command.name=/draft" }, 
	service = MVCResourceCommand.class)
public class DraftResource implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(DraftResource.class);
	
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {
		PrintWriter pw = null;
		// The theme display supplies the user id for the query and the locale for formatting. It
		// is read before the try, so a missing attribute throws outside the JSON error handling.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		try {
			resourceResponse.setContentType("application/json");
	        if (Validator.isNotNull(resourceResponse)) {
	        	pw = resourceResponse.getWriter();
	        }

	        SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
	        // Only the current user's drafts are fetched, all of them; the nulls are passed through
	        // to findBy unchanged.
	        List<TopupLumpsum> returnList = TopupLumpsumLocalServiceUtil.findBy(themeDisplay.getUserId(), null, null, null, WorkflowConstants.STATUS_DRAFT, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
	        
	        JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
	        JSONArray dataArray = JSONFactoryUtil.createJSONArray();
	        
			// A null result is answered like an empty one: an empty list with status 200.
			if (returnList!=null) {
				
				for (TopupLumpsum x : returnList) {
					JSONObject rowData = JSONFactoryUtil.createJSONObject();
		        	// sortDate is the creation time in epoch milliseconds, and createDate is the
		        	// same moment as DateUtil text.
		        	rowData.put("sortDate", x.getCreateDate().getTime());
		        	rowData.put("policyNo", x.getPolicyNo());
		        	rowData.put("createDate", DateUtil.toString(x.getCreateDate()));
		        	// The lump sum is shown with its currency in the user's locale, while
		        	// unitValue is formatted without currency and with a null locale.
		        	rowData.put("lumpsum", getKursTxt(x.getCurrency(), x.getLumpsum(), true, locale));
		        	rowData.put("unitValue", getKursTxt(x.getCurrency(), x.getUnitValue(), false, null));
		        	rowData.put("nominal", TopupUtil.toSimpleCurrency(x.getCurrency(), x.getNominal(), locale));
		        	
		        	dataArray.put(rowData);
				}
				
				jsonResponse.put("list", dataArray);
				jsonResponse.put("status", 200);
			} else {
				
				jsonResponse.put("list", dataArray);
				jsonResponse.put("status", 200);
				
			}
	        
	        if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
		} catch(Exception e) {
			// Any failure, including a bad amount in one row, drops the rows built so far and
			// answers with status 500 and the raw exception message.
			log.error("Error while search draft topup lumpsum: " + e.getMessage(), e);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			jsonResponse.put("errorMessage", e.getMessage());
			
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
	
	
	// The stored string is parsed with new Double, so a null or non-numeric amount throws and ends
	// in the serveResource catch. For example, "1500.5" becomes 1500.5 before toKursString formats
	// it.
	private String getKursTxt(String currency, String val, boolean showCurrency, Locale locale) {
		return TopupUtil.toKursString(currency, new Double(val), showCurrency, locale);
	}

}
