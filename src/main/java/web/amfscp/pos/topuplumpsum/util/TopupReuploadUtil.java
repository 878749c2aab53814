/*
 * Processes a re-upload of supporting files for an existing top-up record and then resubmits it.
 * reuploadTopup loads the record from the "pk" parameter and loads its stored files per group. For
 * each applicable group it calls getFileParameters, which reads the numbered form fields and
 * merges each upload into the stored file with the same code. The merged lists are validated and
 * saved into a folder named after the policy and top-up id. A TopupDto is then rebuilt from the
 * stored draft and passed to TopupFormUtil.submitTopup. Failures are signalled with exceptions
 * whose messages are error keys.
 */
package web.amfscp.pos.topuplumpsum.util;

import api.common.amfscp.util.DocumentMediaUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;

import svc.amfscp.pos.topuplumpsum.model.TopupFund;
import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.dto.TopupFileDto;
import web.amfscp.pos.topuplumpsum.enums.TaxCountriesEnum;

public class TopupReuploadUtil {
	
	private static Log log = LogFactoryUtil.getLog(TopupReuploadUtil.class);
	
	public static TopupDto reuploadTopup(PortletRequest request) throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		
		// A missing or non-numeric pk gives 0, which skips the lookup.
		long pk = ParamUtil.getLong(request, "pk");
		TopupLumpsum topup  = null;
		// Lookup errors are swallowed here. A missing pk and a failed lookup both end in the
		// single "error-topup-null" exception below.
		try {
			if (pk > 0) {
				topup  = TopupLumpsumLocalServiceUtil.getTopupLumpsum(pk);
			}
		}
		catch (Exception e) {
		}
		if (topup == null) throw new Exception("error-topup-null"); 
		
		
		// Stored files are loaded for all three groups, whether or not that group is read from
		// this request.
		List<TopupFileDto> oldPaymentMethodFiles = TopupFormUtil.loadTopupFiles(topup.getTopupId(), topup.getPaymentMethod());
		List<TopupFileDto> oldTaxReportUSAFiles = TopupFormUtil.loadTopupFiles(topup.getTopupId(), "TAX_REPORT_USA");
		List<TopupFileDto> oldTaxReportNonUSAFiles = TopupFormUtil.loadTopupFiles(topup.getTopupId(), "TAX_REPORT_NON_USA");

		// These counts give how many numbered rows the form sent for each group. A missing count
		// is 0, and that group is then skipped.
		int paymentMethodFileCounts= ParamUtil.getInteger(request, "paymentMethodFiles_");
		int taxReportUSAFileCounts= ParamUtil.getInteger(request, "taxReportUSAFiles_");
		int taxReportNonUSAFileCounts= ParamUtil.getInteger(request, "taxReportNonUSAFiles_");
		
		List<TopupFileDto> paymentMethodFiles = null;
		// Payment files are read only for the "TOPUP_PAY_OPT_1" method with at least one row.
		// Otherwise the list stays null when it is validated and saved.
		if (topup.getPaymentMethod().equals("TOPUP_PAY_OPT_1") && paymentMethodFileCounts > 0)  {
			paymentMethodFiles = getFileParameters(request, oldPaymentMethodFiles, paymentMethodFileCounts, "pmf");
		}
		
		List<TopupFileDto> taxReportUSAFiles = null, taxReportNonUSAFiles = null;
		if (topup.getForeignTaxReport()) {
			// When the country is USA but no USA rows were sent, control falls to the else-if.
			// Non-USA rows are then read if any were sent.
			if (topup.getTaxCountry().equals(TaxCountriesEnum.USA.getKey()) && taxReportUSAFileCounts > 0) {
				taxReportUSAFiles = getFileParameters(request, oldTaxReportUSAFiles, taxReportUSAFileCounts, "truf");
			}
			else if (taxReportNonUSAFileCounts > 0) {
				taxReportNonUSAFiles = getFileParameters(request, oldTaxReportNonUSAFiles, taxReportNonUSAFileCounts, "trnuf");
			}
		}
		
		TopupFormUtil.validateFile(paymentMethodFiles, themeDisplay);
		TopupFormUtil.validateFile(taxReportUSAFiles, themeDisplay);
		TopupFormUtil.validateFile(taxReportNonUSAFiles, themeDisplay);
		
		// For example, policy "P123" with top-up id 45 gives folder "P123_45".
		String folderName = topup.getPolicyNo().concat("_").concat(String.valueOf(topup.getTopupId()));
		
		// Each save is tagged with its group code, matching the codes used to load the stored
		// files above.
		TopupFormUtil.saveTopupFiles(request, topup, paymentMethodFiles, topup.getPaymentMethod(), folderName);
		TopupFormUtil.saveTopupFiles(request, topup, taxReportUSAFiles, "TAX_REPORT_USA", folderName);
		TopupFormUtil.saveTopupFiles(request, topup, taxReportNonUSAFiles, "TAX_REPORT_NON_USA", folderName);
		
		TopupDto dto = new TopupDto();
		
		dto = TopupFormUtil.loadDataFromDraft(topup, dto);
		
		List<FundDto> funds = new ArrayList<FundDto>();
		for(TopupFund draftFund : dto.getDraftFunds()) {
			// Each stored draft fund is turned into a FundDto from its id, code, allocation,
			// amount, total units and additional flag.
			FundDto f = new FundDto(draftFund.getTopupFundId(),draftFund.getFundCode(),null, draftFund.getAllocation() , null, 0.0, draftFund.getFundAmount(), draftFund.getTotalUnit(), draftFund.getIsAdditional(),true);
			funds.add(f);
		}
		dto.setFunds(funds);
		
		TopupFormUtil.submitTopup(request, null, dto, true, themeDisplay.getLocale());
		
		return dto;
	}
	
	/**
	 * Reads rows 0 to fileCounts-1 from fields named prefix plus field plus index. For example,
	 * with prefix "pmf", row 0 reads "pmfCode0", and the upload field is "pmf0". A row whose code
	 * matches no stored file aborts the whole call with "error-topup-file-not-exist". The result
	 * is empty when fileCounts is not positive.
	 */
	public static List<TopupFileDto> getFileParameters(PortletRequest request, List<TopupFileDto> oldFiles, int fileCounts, String prefixParam) throws Exception {
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(request);
		List<TopupFileDto> files = new ArrayList<TopupFileDto>();
		
		if (fileCounts > 0) {
			for (int i=0; i<fileCounts; i++) {
				long fileId = ParamUtil.getLong(request, prefixParam + "FileId" + i);
				long fileEntryId = ParamUtil.getLong(request, prefixParam + "FileEntryId" + i);
				long paramId = ParamUtil.getLong(request, prefixParam + "ParamId" + i);
				String code = ParamUtil.getString(request, prefixParam + "Code" + i);
				String paramName = ParamUtil.getString(request, prefixParam + "ParamName" + i);
				String fileName = ParamUtil.getString(request, prefixParam + "FileName" + i);
				File file = uploadRequest.getFile(prefixParam + i);
				
				List<TopupFileDto> matchFiles = new ArrayList<TopupFileDto>();
				if (ListUtil.isNotEmpty(oldFiles)) {
					// Matching uses the submitted code against each stored file's code. Only the
					// first match is used below.
					matchFiles = oldFiles.stream().filter(x -> x.getCode().equals(code)).collect(Collectors.toList());
				}
				
				if (ListUtil.isEmpty(matchFiles)) throw new Exception("error-topup-file-not-exist");

				TopupFileDto tf = new TopupFileDto();
				// tf is the stored DTO taken from oldFiles, not a copy, so the changes below also
				// show in the caller's list.
				if (Validator.isNotNull(matchFiles)) {
					tf = matchFiles.get(0);
				}

				// Without an uploaded file, the stored entry is added unchanged, so its existing
				// file entry is kept.
				if (file != null && FileUtil.exists(file)) {
					tf.setFile(file);
					tf.setFileName(fileName);
					// The extension comes from the submitted file name, not from the name of the
					// uploaded File.
					tf.setExtension(FileUtil.getExtension(fileName));
					tf.setSize(file.length());
					String base64 = DocumentMediaUtil.convertToBase64(file);
					tf.setBase64(base64);
				}
				files.add(tf);
			}
		}
		return files;
	}
}
