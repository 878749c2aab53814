/*
 * Renders the second page of the top-up form. It runs a security check, issues a CSRF token and
 * reads the form DTO kept in the portlet session. It then resolves download URLs for four tax
 * templates and builds the three upload-file lists, then puts them on the request for step2.jsp
 * with settings, messages and draft state. Each file list comes from the session when it is
 * non-empty, with its display names re-read in the current locale. An empty list is seeded from
 * parameter maintenance. A TopupException leads to redirect.jsp and a SecurityCheckException leads
 * to error.jsp.
 */
package web.amfscp.pos.topuplumpsum.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.DocumentMediaUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.dto.TopupFileDto;
import web.amfscp.pos.topuplumpsum.enums.TaxCountriesEnum;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

/**
 * Registered under the command name "/step2" for the top-up portlet, so the MVC portlet dispatches
 * that render request here.
 */
@Component(immediate = true,
		property = {
				"javax.portlet.name=amfscp_topuplumpsum_web_portlet",
				"mvc.command.name=/step2",
		},
		service = MVCRenderCommand.class
)
public class Step2Render implements MVCRenderCommand {
	private static final Log log = LogFactoryUtil.getLog(Step2Render.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// Stays empty unless rendering finishes or one of the two handled exceptions is caught, so
		// any other exception makes render return the empty string.
		String redirectUrl = "";
		try {
			// Runs first, so a failed check throws before any session or repository work and ends
			// on error.jsp.
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			ThemeDisplay themeDisplay = (ThemeDisplay)renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
			themeDisplay.getUser();
			
			// Put on the request so the JSP can send it back with the forms it posts.
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			renderRequest.setAttribute("authToken", authToken);
			PortletSession psession = renderRequest.getPortletSession();
			
			// Later code calls getters on dto without a null check, so this call is relied on to
			// either return the session form or throw.
			TopupDto dto = TopupFormUtil.checkSession(psession);
			
			//get parameter list
			List<ParameterMaintenance> taxCountries = TopupUtil.getListParameter("TAX_COUNTRY");
			
			//get tax form
			String taxAgreementFormUrl = null,
					taxAgreementForm1Url = null,
					w9FormUrl = null,
					w8benFormUrl = null;
			// This nested try keeps template lookup failures away from the outer catch, so the
			// page still renders to step2.jsp without the missing links.
			try {
				ServiceContext serviceContext = ServiceContextFactory.getInstance(
						DLFolder.class.getName(), renderRequest);
				// The folder is found by name under rootFolderId in the current site's group, and
				// all four templates are then fetched from it by exact title.
				Folder folder = DocumentMediaUtil.checkFolder(
						TopupLumpsumConstant.rootFolderId, "Tax Report Template", themeDisplay.getScopeGroupId(), 
						themeDisplay.getUserId(), serviceContext);
				FileEntry taxAgreementFile = DLAppLocalServiceUtil.getFileEntry(
						themeDisplay.getScopeGroupId(), folder.getFolderId(),
						"Pernyataan Persetujuan atas Pengungkapan Informasi Perpajakan Asing Perorangan.pdf");
				taxAgreementFormUrl = DocumentMediaUtil.generateURL(taxAgreementFile.getFileEntryId(), true);
				FileEntry taxAgreementFile1 = DLAppLocalServiceUtil.getFileEntry(
						themeDisplay.getScopeGroupId(), folder.getFolderId(),
						"Pernyataan Persetujuan atas Pengungkapan Informasi Perpajakan Asing Badan Usaha.pdf");
				taxAgreementForm1Url = DocumentMediaUtil.generateURL(taxAgreementFile1.getFileEntryId(), true);
				FileEntry w9File = DLAppLocalServiceUtil.getFileEntry(
						themeDisplay.getScopeGroupId(), folder.getFolderId(),
						"FormW9.pdf");
				w9FormUrl = DocumentMediaUtil.generateURL(w9File.getFileEntryId(), true);
				FileEntry w8benFile = DLAppLocalServiceUtil.getFileEntry(
						themeDisplay.getScopeGroupId(), folder.getFolderId(),
						"Form W-8BEN Certificate of Foreign Status of Beneficial Owner for United States Tax Withholding and Reporting (Individuals) v2014-02.pdf");
				w8benFormUrl = DocumentMediaUtil.generateURL(w8benFile.getFileEntryId(), true);
			} catch (Exception e) { } // missing templates leave the remaining form urls null
			
			//get list of file, populate documents from session or parameters
			List<TopupFileDto> paymentMethodFiles = dto.getPaymentMethodFiles();
			// ListUtil.isEmpty treats null and empty alike. Either way the list is seeded with one
			// entry per parameter in the group whose code is the chosen payment method.
			if(ListUtil.isEmpty(paymentMethodFiles)) {
				List<ParameterMaintenance> paymentMethodParams = TopupUtil.getListParameter(dto.getPaymentMethod());
				paymentMethodFiles = loadFromParameters(paymentMethodParams, themeDisplay);
			} else {
				//reload payment method names in current locale
				loadParamNameLocale(paymentMethodFiles, dto.getPaymentMethod(), themeDisplay);
			}
			// Same pattern as the payment method files, but with the fixed group code that is also
			// used when the names are reloaded.
			List<TopupFileDto> taxReportUSAFiles = dto.getTaxReportUSAFiles();
			if(ListUtil.isEmpty(taxReportUSAFiles)) {
				List<ParameterMaintenance> taxReportUSAParams = TopupUtil.getListParameter("TAX_REPORT_USA");
				taxReportUSAFiles = loadFromParameters(taxReportUSAParams, themeDisplay);
			} else {
				//reload tax report usa names in current locale
				loadParamNameLocale(taxReportUSAFiles, "TAX_REPORT_USA", themeDisplay);
			}
			List<TopupFileDto> taxReportNonUSAFiles = dto.getTaxReportNonUSAFiles();
			if(ListUtil.isEmpty(taxReportNonUSAFiles)) {
				List<ParameterMaintenance> taxReportNonUSAParams = TopupUtil.getListParameter("TAX_REPORT_NON_USA");
				taxReportNonUSAFiles = loadFromParameters(taxReportNonUSAParams, themeDisplay);
			} else {
				//reload tax report non usa names in current locale
				loadParamNameLocale(taxReportNonUSAFiles, "TAX_REPORT_NON_USA", themeDisplay);
			}
			
			//get the web contents
			String termsCondsJa = TopupUtil.getWebContentByTitle("topup-statement", themeDisplay);
			String currentUrl = themeDisplay.getURLCurrent();
			String backUrl = TopupUtil.getStep1Url(renderRequest);
			// The draft action leaves this session message behind. Its value is passed on as
			// successArgs, so the JSP can show the save confirmation once.
			boolean hasSuccessDraft = SessionMessages.contains(renderRequest, "success-save-draft");
			String successArgs = null;
			if(hasSuccessDraft) {
				successArgs = SessionMessages.get(renderRequest, "success-save-draft").toString();
			}
			//get pos settings
			long fileSizeLimit = TopupUtil.getPosSettingsParamLongValue("FILE_SIZE_LIMIT");
			// The true and false flags read two separate OTP expiry values, which reach the page
			// as fstExpTimeout and expTimeout.
			int fstExpTimeout = TopupUtil.getOtpExpiredTime(true);
			int expTimeout = TopupUtil.getOtpExpiredTime(false);
			//set the flag is drafted
			Integer savedDraft = TopupFormUtil.loadDraftedPage(psession, dto.getPolicyNo());
			// Marks the form as drafted when the stored draft page is PAGE_2 or later. For
			// example, a draft saved on step 2 or step 3 gives true and one saved on step 1 gives
			// false.
			boolean drafted = savedDraft >= TopupLumpsumConstant.PAGE_2;
			//pass attr
			renderRequest.setAttribute("dto", dto);
			renderRequest.setAttribute("currentFunds", dto.getCurrentFunds());
			renderRequest.setAttribute("taxCountries", taxCountries);
			renderRequest.setAttribute("taxAgreementFormUrl", taxAgreementFormUrl);
			renderRequest.setAttribute("taxAgreementForm1Url", taxAgreementForm1Url);
			renderRequest.setAttribute("w9FormUrl", w9FormUrl);
			renderRequest.setAttribute("w8benFormUrl", w8benFormUrl);
			renderRequest.setAttribute("usaCountry", TaxCountriesEnum.USA.getKey());
			renderRequest.setAttribute("paymentMethodFiles", paymentMethodFiles);
			renderRequest.setAttribute("taxReportUSAFiles", taxReportUSAFiles);
			renderRequest.setAttribute("taxReportNonUSAFiles", taxReportNonUSAFiles);
			renderRequest.setAttribute("termsCondsJa", termsCondsJa);
			
			renderRequest.setAttribute("fileSizeLimit", fileSizeLimit);
			//limit of file name length
			renderRequest.setAttribute("maxFNameLen", TopupLumpsumConstant.MAX_FILENAME_LENGTH);
			renderRequest.setAttribute("fstExpTimeout", fstExpTimeout);
			renderRequest.setAttribute("expTimeout", expTimeout);
			
			//translated error message for file name length
			String errorMaxFNameLen = TopupUtil.getMessage("error-filename-length", 
					new String[] {String.valueOf(TopupLumpsumConstant.MAX_FILENAME_LENGTH)}, themeDisplay.getLocale());
			renderRequest.setAttribute("errorMaxFNameLen", errorMaxFNameLen);
			renderRequest.setAttribute("currentUrl", currentUrl);
			renderRequest.setAttribute("backUrl", backUrl);
			renderRequest.setAttribute("successArgs", successArgs);
			renderRequest.setAttribute("drafted", drafted);
			
			redirectUrl = "/step2.jsp";
		} catch (Exception e) {
			// Only the message is logged, without the stack trace. The two type checks below are
			// independent and pick the page to return.
			log.error("Error while rendering topup step2, error: "+e.getMessage());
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
	
	// Builds one TopupFileDto per parameter, holding its id, its code and its name in the request
	// locale. Both leading ids are 0 and the last two fields are null. Null or empty input gives
	// an empty list. An exception is logged and the entries added so far are returned.
	private List<TopupFileDto> loadFromParameters(List<ParameterMaintenance> params, ThemeDisplay themeDisplay) {
		List<TopupFileDto> files = new ArrayList<TopupFileDto>();		
		
		try {
			if(ListUtil.isNotEmpty(params)) {
				files = new ArrayList<TopupFileDto>();
				for(ParameterMaintenance x : params) {
					TopupFileDto tf = new TopupFileDto(
							0L,
							0L,
							x.getParameterMaintenanceId(),
							x.getParamCode(),
							x.getParamName(themeDisplay.getLocale()), 
							null, null);
					
					files.add(tf);
				}
			}
		} catch(Exception e) {
			log.error(e.getMessage());
		}
		
		return files;
	}
	
	// Looks up the group once, then finds each file's code in it and overwrites the stored name
	// with the name in the current locale. Files with no matching parameter keep their old name.
	// The list is changed in place, which is why callers ignore the return value. A failure stops
	// the loop and leaves earlier entries updated.
	private List<TopupFileDto> loadParamNameLocale(List<TopupFileDto> files, String group, ThemeDisplay themeDisplay) {
		try {
			if(ListUtil.isNotEmpty(files)) {
				ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(group);
				for(int i = 0; i < files.size(); i ++) {
					ParameterMaintenance p = ParameterMaintenanceLocalServiceUtil.findByCode(
							pg.getParameterMaintenanceGroupId(), pg.getGroupId(), 
							files.get(i).getCode()
							);
					if(p != null) {
						files.get(i).setParamName(p.getParamName(themeDisplay.getLocale()));
					}
				}
			}
		} catch(Exception e) {
			log.error(e.getMessage());
		}
		
		return files;
	}
}
