/*
 * Handles the second step of the top-up lump-sum form as a JSON resource call: it merges the
 * posted tax details and uploaded files into the form DTO kept in the portlet session, validates
 * them, checks the agreement box and captcha, and saves the draft with an audit trail entry.
 * serveResource takes the session DTO from TopupFormUtil.checkSession, rebuilds each file group
 * with getFileParameters, writes the DTO back to the session under "topupLumpsumForm" and then
 * saves it page by page. A draft save that is also a cancel skips the agreement and captcha checks
 * and drops the session form after saving. Each outcome is written as a JSON object with a status
 * of 200 or 500.
 */
package web.amfscp.pos.topuplumpsum.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.DocumentMediaUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.enums.POSTransactionEnum;

import com.liferay.document.library.kernel.exception.FileSizeException;
import com.liferay.portal.kernel.captcha.CaptchaException;
import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.model.TopupFile;
import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupFileLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.dto.TopupFileDto;
import web.amfscp.pos.topuplumpsum.enums.TaxCountriesEnum;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(	
		immediate = true,
	    property = {
	        "javax.portlet.name=amfscp_topuplumpsum_web_portlet",
	        "mvc.command.name=/submit_step2"
	    }, 
	    service = MVCResourceCommand.class
	)
public class Step2Resource implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(Step2Resource.class);
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		try {
			
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			
			// Runs before any parameter is read; a SecurityCheckException from here is answered
			// below with the session-lost code and its raw message rather than a localized one.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			// -- get param from form action
			Boolean agreeTermAndCondition = ParamUtil.getBoolean(resourceRequest, "agreeTermAndCondition");
			
			
			// -- check session
			PortletSession psession = resourceRequest.getPortletSession();
			// Yields the form DTO built by earlier steps; every change below is made on this
			// object, which is then stored in the session again.
			TopupDto dto = TopupFormUtil.checkSession(psession);
			
			// Primary key of an existing top-up; a value above zero makes the audit action UPDATE,
			// while zero, also the default when the parameter is missing, makes it CREATE.
			long topupId = ParamUtil.getLong(resourceRequest, "pk");
			
			boolean isDraft = ParamUtil.getBoolean(resourceRequest, "isDraft");
			boolean isCancel = ParamUtil.getBoolean(resourceRequest, "isCancel");
			
			boolean foreignTaxReport = ParamUtil.getBoolean(resourceRequest, "foreignTaxReport");
			String tin = ParamUtil.getString(resourceRequest, "tin");
			String taxCountry = ParamUtil.getString(resourceRequest, "taxCountry");
			
			// Number of indexed file rows posted for each group; a count of zero means that group
			// is not read and its list reaches setValues as null.
			int paymentMethodFileCounts = ParamUtil.getInteger(resourceRequest, "paymentMethodFiles_");
			int taxReportUSAFileCounts = ParamUtil.getInteger(resourceRequest, "taxReportUSAFiles_");
			int taxReportNonUSAFileCounts = ParamUtil.getInteger(resourceRequest, "taxReportNonUSAFiles_");
			
			// When the foreign tax report box is unchecked, TIN and tax country are passed as null
			// instead of the posted values.
			if(foreignTaxReport) dto.setValues(foreignTaxReport, tin, taxCountry);
			else dto.setValues(foreignTaxReport, null, null);
			
			
			List<TopupFileDto> paymentMethodFiles = null;
			
			// Payment method files are read only for the TOPUP_PAY_OPT_1 option; any other method,
			// or a count of zero, leaves this list null.
			if(dto.getPaymentMethod().equals("TOPUP_PAY_OPT_1") && paymentMethodFileCounts > 0) {
				paymentMethodFiles = this.getFileParameters(resourceRequest, dto.getTopupId(), dto.getPaymentMethodFiles(), paymentMethodFileCounts, "pmf");
			}
			  
			List<TopupFileDto> taxReportUSAFiles = null;
			List<TopupFileDto> taxReportNonUSAFiles = null;
			
			// The USA list is read when the tax country is the USA key and USA rows were posted;
			// in every other case, including a USA country with no USA rows, the non-USA list is
			// read if non-USA rows were posted. File ownership is checked against the session
			// DTO's top-up id, not the posted pk.
			if(dto.getForeignTaxReport()) {
				if(dto.getTaxCountry().equals(TaxCountriesEnum.USA.getKey()) && taxReportUSAFileCounts > 0) {
					taxReportUSAFiles = this.getFileParameters(resourceRequest, dto.getTopupId(), dto.getTaxReportUSAFiles(), taxReportUSAFileCounts, "truf");
				}
				else if(taxReportNonUSAFileCounts > 0){
					taxReportNonUSAFiles = this.getFileParameters(resourceRequest, dto.getTopupId(), dto.getTaxReportNonUSAFiles(), taxReportNonUSAFileCounts, "trnuf");
				}
			}
			
			// Sets all three lists at once, so a group that was not read above is passed as null
			// here.
			dto.setValues(paymentMethodFiles, taxReportUSAFiles, taxReportNonUSAFiles);
			
			// -- get otp work type
			ParameterMaintenance p = TopupUtil.getParamWorkType(POSTransactionEnum.TOPUP.getWorkType());
			// Falls back to the raw work-type code when no parameter-maintenance record exists for
			// it.
			String otpWorkType = (p != null) ? p.getDescription() : POSTransactionEnum.TOPUP.getWorkType();
			dto.setOtpWorkType(otpWorkType);
			
			// Stored before file validation and the agreement and captcha checks, so the session
			// keeps the merged input even when one of those checks then fails.
			psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
			
			// -- validate uploaded file
			TopupFormUtil.validateFile(dto.getPaymentMethodFiles(), themeDisplay);
			TopupFormUtil.validateFile(dto.getTaxReportUSAFiles(), themeDisplay);
			TopupFormUtil.validateFile(dto.getTaxReportNonUSAFiles(), themeDisplay);
			
			// Draft-and-cancel is the only case that skips the agreement and captcha checks and
			// that drops the session form after saving.
			boolean isDraftWithCancel = isDraft && isCancel;
			
			boolean isCaptchaValid = true;
			
			// -- check checkbox agreement and captcha (skip if draft with cancel)
			if(!isDraftWithCancel) {
				
				// The checkbox reads as false when it is not posted, so a missing parameter fails
				// here.
				if(!agreeTermAndCondition) {
					throw new CommonException("error-check-agreement");
				}
				
				/* CHECK CAPTCHA */
				try {
					// A failed check becomes a CommonException, which the catch block localizes
					// and returns as the error message.
					CaptchaUtil.check(resourceRequest);
				} catch (CaptchaException e) {
					log.info("Error captcha not valid.");
					isCaptchaValid = false;
					throw new CommonException("captcha-verification-failed");
				}
			}
			
			
			if(isCaptchaValid) {
			
				// -- save draft page-2
				TopupLumpsum topup = TopupFormUtil.saveDraft(resourceRequest, dto, topupId);
				// Page 1 data is saved first when the stored draft has not yet reached that page,
				// so page 2 is always written onto a draft that has page 1.
				if(topup.getDraftPage() < TopupLumpsumConstant.PAGE_1) {
					topup = TopupFormUtil.saveDraft1(resourceRequest, dto, topup);
				}
				topup = TopupFormUtil.saveDraft2(resourceRequest, dto, topup);
				String auditAction = (topupId > 0) ? "UPDATE" : "CREATE";
				
				// -- save audit trail
				AuditTrailLocalServiceUtil.saveAuditTrail(
						resourceRequest, 
						TopupLumpsum.class.getSimpleName(), 
						String.valueOf(topup.getTopupId()), 
						topup, 
						auditAction);
				
				TopupFormUtil.doAfterSaveDraft(resourceRequest, psession, topup, dto, TopupLumpsumConstant.PAGE_2);
				
				
				// Hides the portal's default success message for this portlet id; the client
				// learns of success from the JSON status alone.
				SessionMessages.add(resourceRequest, PortalUtil.getPortletId(resourceRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);
			}
			
			// Runs after the draft save above, so a cancelled draft is still stored before the
			// session form is removed.
			if(isDraftWithCancel) {
				// remove session form
				psession.removeAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
				
				// clear update draft status
				TopupFormUtil.clearDraftedPage(psession, dto.getPolicyNo());
			}
			
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			// Success is signalled only by this status; no other data is returned.
			jsonResponse.put("status", 200);
			
			pw.println(jsonResponse.toString());
			
		}
		catch(Exception e) {
			
			log.error("Error while submit topup lumpsum data: " + e.getMessage(), e);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			
			// Security and top-up failures both report SC_SESSION_LOST as the code; only the
			// top-up case localizes the message and also records it in the session through
			// sendErrorToSession.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", TopupLumpsumConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			}
			else if(e instanceof TopupException) {
				jsonResponse.put("code", TopupLumpsumConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", TopupUtil.getMessage(e.getMessage(), null, locale));
				
				if(Validator.isNotNull(e.getMessage())) {
					TopupUtil.sendErrorToSession(resourceRequest, e.getMessage());
				}
			}
			else if(e instanceof CommonException || e instanceof FileSizeException) {
				// Validation and upload-size failures carry their message through
				// TopupUtil.getMessage for the user's locale, and the result is also stored in
				// SessionErrors under the CommonException class key.
				String errorMessage = TopupUtil.getMessage(e.getMessage(), null, locale);
				
				jsonResponse.put("errorMessage", errorMessage);
				
				SessionErrors.add(resourceRequest, CommonException.class, errorMessage);
			}
			else {
				// Any other exception is shown to the user only as the generic failed-submit-topup
				// message.
				String errorMessage = TopupUtil.getMessage("failed-submit-topup", null, locale);
				jsonResponse.put("errorMessage", errorMessage);
				
				SessionErrors.add(resourceRequest, "failed-submit-topup");
			}
			
			pw.println(jsonResponse.toString());
			
			return true;
		}
		finally {
			// Runs after the catch block's return as well, so the writer is flushed and closed on
			// both the success and the error path.
			pw.flush();
			pw.close();
		}
		
		// Reached only after a successful run; the error path returns true instead.
		return false;
	}
	
	
	// Rebuilds one file group from indexed request parameters: row i is read from the prefix, a
	// field name and i, and its upload from the multipart part named by the prefix and i, so for
	// prefix "pmf" and i = 0 the id comes from "pmfTopupFileId0" and the file from "pmf0". Rows
	// come back in index order; a count of zero or less yields an empty list.
	private List<TopupFileDto> getFileParameters(PortletRequest request, long topupId, List<TopupFileDto> oldFiles, int fileCounts, String prefixParam) throws Exception{
		// The upload parts are taken from this multipart wrapper, while the plain fields are read
		// from the request itself.
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(request);
		List<TopupFileDto> files = new ArrayList<>();
		
		// -- get files from interface
		if(fileCounts > 0) {
			String paramName = null;
			long id,fileEntryId,paramId;
			String fileName;
			File file;
			for (int i=0; i<fileCounts; i++) {
				
				id = ParamUtil.getLong(request, prefixParam + "TopupFileId"	+ i);
				fileEntryId = ParamUtil.getLong(request, prefixParam + "FileEntryId" + i);
				paramId = ParamUtil.getLong(request, prefixParam + "ParamId" + i);
				String code = ParamUtil.getString(request, prefixParam + "Code" + i);
				paramName = ParamUtil.getString(request, prefixParam + "ParamName" + i);
				fileName = ParamUtil.getString(request, prefixParam + "FileName" + i);
				file = uploadRequest.getFile(prefixParam + i);
				
				List<TopupFileDto> matchFiles = new ArrayList<>();
				
				// A row whose code matches an entry of the earlier session list reuses the first
				// matching DTO object and keeps its stored ids, with only the file fields below
				// changing; an unmatched row gets a new DTO from the posted values.
				if (ListUtil.isNotEmpty(oldFiles)) {
					matchFiles = oldFiles.stream()
							.filter(x -> x.getCode().equals(code))
							.collect(Collectors.toList());
				}

				TopupFileDto tf = null;

				if (!matchFiles.isEmpty()) {
					tf = matchFiles.get(0);
				} else {
					tf = new TopupFileDto(
							id,
							fileEntryId, 
							paramId, 
							code, 
							paramName, 
							file, 
							fileName
					);
				}
				
				// A row pointing to a stored file (id above zero) without a readable new upload
				// keeps the stored file, which must belong to this top-up or
				// error-topup-file-not-exist is thrown.
				if (id > 0 && (file == null || !FileUtil.exists(file))) {
					TopupFile topupFile = TopupFileLocalServiceUtil.getTopupFile(id);
					if (topupFile.getTopupId() != topupId) {
						throw new CommonException("error-topup-file-not-exist");
					}
					
					// The stored name, extension and base64 content replace the DTO's file data
					// when it holds no file or carries the same file name; a DTO still holding a
					// different file keeps it, and only the URL below is refreshed.
					if (tf.getFile() == null || (tf.getFileName().equals(topupFile.getFileName()))) {
						tf.setFile(null);
						tf.setFileName(topupFile.getFileName());
						tf.setExtension(FileUtil.getExtension(topupFile.getFileName()));
						String base64 = DocumentMediaUtil.getBase64ByFileEntryId(topupFile.getFileEntryId());
						tf.setBase64(base64);
					}
					
					// The URL is set from the stored entry whether or not the content was replaced
					// above.
					String url = DocumentMediaUtil.generateURL(topupFile.getFileEntryId(), false);
					tf.setUrl(url);
				}
				else if (file != null && FileUtil.exists(file)) {
					tf.setFile(file);
					tf.setFileName(fileName);
					tf.setExtension(FileUtil.getExtension(fileName));
					tf.setSize(file.length());
					
					String base64 = DocumentMediaUtil.convertToBase64(file);
					tf.setBase64(base64);
				}
				
				// A row with no stored id and no readable upload is still added, holding only what
				// was posted or reused.
				files.add(tf);
			}
		}

		return files;
	}
	
}
