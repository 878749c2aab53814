/*
 * Backs a multi-page lump sum top-up form in a Liferay portlet, keeping the form's TopupDto in the
 * application-scoped session under topupLumpsumForm. A draft is created or touched by saveDraft,
 * then filled by saveDraft1 with details and funds and by saveDraft2 with tax data and files,
 * after which doAfterSaveDraft advances the saved page and reloads the session from the stored
 * records. Documents go to Documents and Media under Topup Lumpsum/<policyNo>_<topupId>. OTP
 * request, OTP check and submit call external APIs, while dev mode skips the call and marks the
 * DTO as succeeded. deleteDraft removes a draft with its rows, documents and folder.
 */
package web.amfscp.pos.topuplumpsum.util;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.util.DocumentMediaUtil;
import api.impl.amfscp.POSOTPApiUtil;
import api.impl.amfscp.POSTopupApiUtil;
import api.impl.amfscp.dto.pos.POSFileDto;
import api.impl.amfscp.enums.POSDocumentTypeEnum;
import api.impl.amfscp.enums.POSTransactionEnum;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.exception.FileSizeException;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.audittrail.dto.AuditTrailDto;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.model.TopupFile;
import svc.amfscp.pos.topuplumpsum.model.TopupFund;
import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupFileLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.service.TopupFundLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.dto.TopupFileDto;
import web.amfscp.pos.topuplumpsum.enums.PaymentMethodEnum;
import web.amfscp.pos.topuplumpsum.enums.TaxCountriesEnum;
import web.amfscp.pos.topuplumpsum.exception.TopupException;

/**
 * Holds only static helpers and no state of its own; all shared state lives in the session and the
 * database, so callers must pass the same PortletSession on each step for the session keys to line
 * up.
 */
public class TopupFormUtil {
	private static Log log = LogFactoryUtil.getLog(TopupFormUtil.class);
	
	/**
	 * Fallback messages for when an API gives no response, or fails without a message of its own;
	 * they are thrown as plain Exception, whereas a message supplied by the API is thrown as
	 * CommonException.
	 */
	private static final String DEFAULT_API_ERROR_OTP = "No response or error retrieved from API request OTP";
	private static final String DEFAULT_API_ERROR_VERIFY_OTP = "No response or error retrieved from API verify OTP";
	private static final String DEFAULT_API_ERROR_SUBMIT_TOPUP = "No response or error retrieved from API submit Top Up";
	
	
	/**
	 * Returns the form DTO held in the application-scoped session under topupLumpsumForm. A
	 * missing attribute ends in TopupException with the key no-active-topup, which makes this the
	 * guard for every step after the form was started.
	 */
	public static TopupDto checkSession(PortletSession psession) throws Exception {
		Object sessionVal = psession.getAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
		log.info("sessionVal " + sessionVal);
		TopupDto dto = null;
		if (sessionVal != null) {
			try {
				dto = (TopupDto)sessionVal;
			} catch (Exception e) {
				// value of another type is treated as no active topup
			}
		}
		if (dto == null) {
			throw new TopupException("no-active-topup");
		}
		return dto;
	}

	/**
	 * Checks each file's name length against MAX_FILENAME_LENGTH and its size against the
	 * FILE_SIZE_LIMIT POS setting, stopping at the first file that fails. A null or empty list
	 * passes without reading the setting. Both tests are strictly greater-than, so with a limit of
	 * 5000 a size of 5000 passes and 5001 fails.
	 */
	public static void validateFile(List<TopupFileDto> files, ThemeDisplay themeDisplay) throws Exception {
		if (ListUtil.isNotEmpty(files)) {
			long fileSizeLimit = TopupUtil.getPosSettingsParamLongValue("FILE_SIZE_LIMIT");
			for (TopupFileDto tf: files) {
				// A long name fails with CommonException whose message carries the limit, while an
				// oversized file fails with FileSizeException naming the file's param name, so the
				// two cases reach the caller as different exception types.
				if (tf.getFileName().length() > TopupLumpsumConstant.MAX_FILENAME_LENGTH) {
					String errMsg = TopupUtil.getMessage("error-filename-length", new String[] {String.valueOf(TopupLumpsumConstant.MAX_FILENAME_LENGTH)}, themeDisplay.getLocale());
					throw new CommonException(errMsg);
				}
				if (tf.getSize() > fileSizeLimit) {
					throw new FileSizeException(TopupUtil.getMessage("error-file-size", new String[] {tf.getParamName()}, themeDisplay.getLocale()));
				}
			}
		}
	}
	
	/**
	 * Creates or loads the draft header record and persists it, setting only ownership and audit
	 * fields; form values are written later by saveDraft1 and saveDraft2. A topupId of zero or
	 * less makes a new record with a counter-issued id, the current user as creator and owner, and
	 * draft workflow status. A positive id must already exist, since getTopupLumpsum loads it and
	 * fails otherwise.
	 */
	public static TopupLumpsum saveDraft(PortletRequest request, TopupDto dto, long topupId) throws Exception {
		TopupLumpsum topup = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		if (topupId <= 0) {
			long id = CounterLocalServiceUtil.increment(TopupLumpsum.class.getName());
			topup = TopupLumpsumLocalServiceUtil.createTopupLumpsum(id);
			topup.setGroupId(themeDisplay.getScopeGroupId());
			topup.setCompanyId(themeDisplay.getCompanyId());
			topup.setCreatedBy(themeDisplay.getUserId());
			topup.setCreateDate(new Date());
			topup.setUserId(themeDisplay.getUserId());
			topup.setStatus(WorkflowConstants.STATUS_DRAFT);
		} else {
			topup = TopupLumpsumLocalServiceUtil.getTopupLumpsum(topupId);
			topup.setModifiedBy(themeDisplay.getUserId());
			topup.setModifiedDate(new Date());
		}
		// The returned instance is the persisted one, so callers continue with it rather than with
		// the object built above.
		topup = TopupLumpsumLocalServiceUtil.updateTopupLumpsum(topup);
		return topup;
	}
	
	/**
	 * Writes page one of the form: copies customer, policy, payment and amount fields from the DTO
	 * onto the draft, saves it, then syncs the fund rows. The draft must already be persisted by
	 * saveDraft, because new fund rows are linked through its topupId.
	 */
	public static TopupLumpsum saveDraft1(PortletRequest request, TopupDto dto, TopupLumpsum topup) throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		topup.setUserName(dto.getLoginId());
		topup.setPolicyNo(dto.getPolicyNo());
		topup.setCustomerName(dto.getCustomerName());
		topup.setLumpsum(dto.getLumpsum());
		topup.setUnitValue(dto.getUnitValue());
		topup.setEmail(dto.getEmail());
		topup.setMobilePhoneNo(dto.getMobilePhoneNo());
		topup.setWhatsappPhoneNo(dto.getWhatsappPhoneNo());
		topup.setAddress(dto.getAddress());
		topup.setAppId(dto.getAppId());
		topup.setCurrency(dto.getCurrency());
		topup.setPlanCd(dto.getPlanCd());
		topup.setPocket(dto.getPocket());
		topup.setNominal(dto.getNominal());
		topup.setIncomeSource(dto.getIncomeSource());
		topup.setIncomeNote(dto.getIncomeNote());
		topup.setJob(dto.getJob());
		topup.setReason(dto.getReason());
		topup.setReasonNote(dto.getReasonNote());
		topup.setSallary(dto.getSallary());
		topup.setPaymentMethod(dto.getPaymentMethod());
		topup.setOverbookingDate(dto.getOverbookingDate());
		topup.setModifiedBy(themeDisplay.getUserId());
		topup.setModifiedDate(new Date());
		// draftPage only moves forward, so re-saving page one after page two keeps the draft at
		// page two.
		if (topup.getDraftPage() < TopupLumpsumConstant.PAGE_1) {
			topup.setDraftPage(TopupLumpsumConstant.PAGE_1);
		}
		topup = TopupLumpsumLocalServiceUtil.updateTopupLumpsum(topup);
		
		// save funds
		List<FundDto> selectedFunds = dto.getSelectedFunds();
		// With no selected funds the stored fund rows are left as they are; only a non-empty
		// selection triggers the prune and upsert below.
		if (ListUtil.isNotEmpty(selectedFunds)) {
			List<TopupFund> currents = TopupFundLocalServiceUtil.findByTopupId(topup.getTopupId());
			if (ListUtil.isNotEmpty(currents)) {
				// Collects for deletion each stored fund whose id matches no selected fund. For
				// example, stored ids 11, 12 and 13 with selected ids 12 and 0 deletes 11 and 13
				// and keeps 12, while the id-0 entry becomes a new row below.
				List<TopupFund> filtered = currents.stream()
										.filter(cur -> selectedFunds.stream()
												.noneMatch(selectedFund -> cur.getTopupFundId() > 0 && cur.getTopupFundId() == selectedFund.getTopupFundId()))
										.collect(Collectors.toList());
				if (ListUtil.isNotEmpty(filtered)) {
					for (TopupFund x: filtered) {
						TopupFundLocalServiceUtil.deleteTopupFund(x.getTopupFundId());
					}
				}
			}
			// A selected fund with a positive id updates that existing row, which must still
			// exist; one with id zero or less gets a new counter id and is linked to this draft.
			// Code, allocation, amount, units and the additional flag are overwritten in both
			// cases.
			for (FundDto x: selectedFunds) {
				TopupFund fund = null;
				if (x.getTopupFundId() > 0) {
					fund = TopupFundLocalServiceUtil.getTopupFund(x.getTopupFundId());
					fund.setModifiedBy(themeDisplay.getUserId());
					fund.setModifiedDate(new Date());
				} else {
					long topupFundId = CounterLocalServiceUtil.increment(TopupFund.class.getName());
					fund = TopupFundLocalServiceUtil.createTopupFund(topupFundId);
					fund.setTopupId(topup.getTopupId());
					fund.setGroupId(themeDisplay.getScopeGroupId());
					fund.setCompanyId(themeDisplay.getCompanyId());
					fund.setCreatedBy(themeDisplay.getUserId());
					fund.setCreateDate(new Date());
				}
				fund.setFundCode(x.getFundCode());
				fund.setAllocation(x.getAllocation());
				fund.setFundAmount(x.getFundAmount());
				fund.setTotalUnit(x.getTotalUnit());
				fund.setIsAdditional(x.getIsAdditional());
				fund = TopupFundLocalServiceUtil.updateTopupFund(fund);
			}
		}
		return topup;
	}
	
	/**
	 * Writes page two: tax reporting data, the agreement flag and the uploaded documents. The
	 * change check must run before the setters, because it compares the stored foreign-tax flag
	 * and country with the incoming ones; a null country on either side counts as empty.
	 * dto.getForeignTaxReport() is unboxed, so it must not be null.
	 */
	public static TopupLumpsum saveDraft2(PortletRequest request, TopupDto dto, TopupLumpsum topup) throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		String oldTaxCountry = (Validator.isNotNull(topup.getTaxCountry())) ? topup.getTaxCountry() : "";
		String newTaxCountry = (Validator.isNotNull(dto.getTaxCountry())) ? dto.getTaxCountry() : "";		
		boolean isChanged = topup.getForeignTaxReport() != dto.getForeignTaxReport().booleanValue() || !oldTaxCountry.equals(newTaxCountry);
		
		log.info("old tax: " + topup.getForeignTaxReport() + ", country: " + oldTaxCountry);
		log.info("new tax: " + dto.getForeignTaxReport() + ", country: " + newTaxCountry);
		
		topup.setForeignTaxReport(dto.getForeignTaxReport());
		topup.setTin(dto.getTin());
		topup.setTaxCountry(dto.getTaxCountry());
		// The agree flag is set true on every save of this page, whatever the DTO holds.
		topup.setAgree(true);
		topup.setModifiedBy(themeDisplay.getUserId());
		topup.setModifiedDate(new Date());
		if (topup.getDraftPage() < TopupLumpsumConstant.PAGE_2) {
			topup.setDraftPage(TopupLumpsumConstant.PAGE_2);
		}
		topup = TopupLumpsumLocalServiceUtil.updateTopupLumpsum(topup);

		// The folder name has the form policyNo_topupId, for example ABC123_42 for policy ABC123
		// and draft 42; generateAndSaveDipcad and deleteDraft build the same name, and deleteDraft
		// finds the folder by it.
		String folderName = topup.getPolicyNo().concat("_").concat(String.valueOf(topup.getTopupId()));
		//save payment method files
		saveTopupFiles(request, topup, dto.getPaymentMethodFiles(), topup.getPaymentMethod(), folderName);
		//save tax report USA files
		saveTopupFiles(request, topup, dto.getTaxReportUSAFiles(), "TAX_REPORT_USA", folderName);
		//save tax report non USA files
		saveTopupFiles(request, topup, dto.getTaxReportNonUSAFiles(), "TAX_REPORT_NON_USA", folderName);
		// Files for all three groups are saved first, and the group that the new tax choice does
		// not keep is then removed as a whole, including any files uploaded into it in this same
		// request.
		if (isChanged) {
			// Foreign tax with USA keeps the USA files and drops the non-USA ones, foreign tax
			// with another country does the reverse, and no foreign tax drops both groups. The tax
			// country must be non-null when the flag is set, since equals is called on it.
			if (dto.getForeignTaxReport()) {
				if (dto.getTaxCountry().equals(TaxCountriesEnum.USA.getKey())) {
					log.info("delete all file non usa");
					deleteTopupFiles(topup, "TAX_REPORT_NON_USA");
				} else {
					log.info("delete all file usa");
					deleteTopupFiles(topup, "TAX_REPORT_USA");
				}
			} else {
				log.info("delete all file both");
				deleteTopupFiles(topup, "TAX_REPORT_USA");
				deleteTopupFiles(topup, "TAX_REPORT_NON_USA");
			}
		}
		return topup;
	}
	
	/**
	 * Marks a submitted draft: copies the ticket number and submit date from the DTO, sets status
	 * to 1 and updates the modifier fields. A topupId of zero or less does nothing and returns
	 * null, so callers must handle a null result.
	 */
	public static TopupLumpsum updateDraftStatus(PortletRequest request, TopupDto dto, long topupId) throws Exception {
		TopupLumpsum topup = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		if (topupId > 0) {
			topup = TopupLumpsumLocalServiceUtil.getTopupLumpsum(topupId);
			topup.setTicketNo(dto.getTicketNo());
			topup.setSubmitedDate(dto.getSubmitedDate());
			topup.setStatus(1);
			topup.setModifiedBy(themeDisplay.getUserId());
			topup.setModifiedDate(new Date());
			topup = TopupLumpsumLocalServiceUtil.updateTopupLumpsum(topup);
		}
		return topup;
	}

	/**
	 * Upserts one TopupFile row per DTO entry in the given group, found by topup id, group and
	 * code, so resending an entry with the same code updates that row instead of adding one. group
	 * is the payment method code for payment files or a tax report group name. Any failure is
	 * logged and rethrown, stopping the loop, while rows already saved in it stay saved.
	 */
	public static void saveTopupFiles(PortletRequest request, TopupLumpsum topup, List<TopupFileDto> list, String group, String folderName) throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		if (ListUtil.isNotEmpty(list)) {
			for (TopupFileDto x: list) {
				TopupFile tf = null;
				try {
					tf = TopupFileLocalServiceUtil.findByTopupId_Group_Code(topup.getTopupId(), group, x.getCode());
					if (tf == null) {
						long topupFileId = CounterLocalServiceUtil.increment(TopupFile.class.getName());
						tf = TopupFileLocalServiceUtil.createTopupFile(topupFileId);
						tf.setGroupId(topup.getGroupId());
						tf.setCompanyId(topup.getCompanyId());
						tf.setCreatedBy(themeDisplay.getUserId());
						tf.setCreateDate(new Date());
						tf.setTopupId(topup.getTopupId());
					} 
					tf.setGroup(group);
					tf.setParamId(x.getParamId());
					tf.setCode(x.getCode());
					
					// The old document is removed only when a replacement file comes with this
					// entry and is stored. An entry with no file keeps its stored document and name,
					// and is only marked available.
					if (x.getFile() != null) {
						// save file
						String fileName = TopupUtil.getTimemilisFileName(x.getFileName());
						long fileEntryId = TopupFormUtil.saveFile(request, x.getFile(), fileName, folderName, themeDisplay.getScopeGroupId(), themeDisplay.getUserId());
						// saveFile returns 0 instead of throwing, so a zero id is turned into an
						// exception here, before the old document is deleted; a failed upload
						// therefore leaves the previous document in place.
						if (fileEntryId == 0) {
							throw new Exception("file " + fileName + " not stored");
						}
						// The old document id is taken from the DTO, not from the stored row, so
						// it must carry the id loaded with the form for the previous document to
						// be removed.
						if (x.getFileEntryId() > 0) {
							DocumentMediaUtil.deleteFiles(x.getFileEntryId());
						}
						tf.setFileEntryId(fileEntryId);
						tf.setFileName(fileName);
					}
					
					tf.setAvailable(true);
					tf.setModifiedBy(themeDisplay.getUserId());
					tf.setModifiedDate(new Date());
					tf = TopupFileLocalServiceUtil.updateTopupFile(tf);
				} catch (Exception e) {
					log.error("Error while saving topup file: " + e.getMessage());
					throw e;
				}
			}
		} 
	}
	
	/**
	 * Deletes every file row in the group for this draft together with its stored document. Errors
	 * are logged and swallowed, so a failure partway leaves earlier entries deleted and later ones
	 * in place, and the caller is not told.
	 */
	public static void deleteTopupFiles(TopupLumpsum topup, String group) {
		try {
			List<TopupFile> topupFiles = TopupFileLocalServiceUtil.findByTopupId_Group(topup.getTopupId(), group);
			log.info("delete all file group " + group + ", size " + ((topupFiles != null) ? String.valueOf(topupFiles.size()) : "0"));
			if (Validator.isNotNull(topupFiles)) {
				for (TopupFile x: topupFiles) {
					DocumentMediaUtil.deleteFiles(x.getFileEntryId());
					TopupFileLocalServiceUtil.deleteTopupFile(x);
				}
			}
		} catch (Exception e) {
			log.error("Error while delete topup file: " + e.getMessage());
		}
	}
	
	/**
	 * Stores a file in Documents and Media under the top folder Topup Lumpsum and a subfolder
	 * named folderName, both resolved through DocumentMediaUtil.checkFolder, and returns the new
	 * file entry id. A null file or name, or any error, yields 0 with the error only logged, so
	 * callers must test for 0.
	 */
	public static long saveFile(PortletRequest request, File file, String fileName, String folderName, long groupId, long userId) {
		long fileEntryId = 0;
		if (Validator.isNotNull(file) && Validator.isNotNull(fileName)) {
			try {
				// The service context is built from the request, so this method needs a live
				// portlet request; deleteDraft builds its context by hand because it can run
				// without one.
				ServiceContext serviceContext = ServiceContextFactory.getInstance(DLFolder.class.getName(), request);
				Folder topupFolder = DocumentMediaUtil.checkFolder(0L, "Topup Lumpsum", groupId, userId, serviceContext);
				Folder userFolder = DocumentMediaUtil.checkFolder(topupFolder.getFolderId(), folderName, groupId, userId, serviceContext);
				FileEntry fileEntry = DocumentMediaUtil.addFileToNewFolder(file, fileName, userFolder, false, serviceContext);
				fileEntryId = (fileEntry != null) ? fileEntry.getFileEntryId() : 0;
			} catch (Exception e) {
				log.error("Error while saving file: " + e.getMessage());
			}
		}
		return fileEntryId;
	}
	
	/**
	 * Refreshes the DTO from the stored draft and, when a session is given, stores it back under
	 * topupLumpsumForm. loadDataFromDraft catches its own errors, so the session may receive a
	 * partly filled DTO.
	 */
	public static TopupDto loadSessionFromDraft(TopupLumpsum topup, TopupDto dto, PortletSession psession) {
		try {
			dto = loadDataFromDraft(topup, dto);
			if (psession != null) {
				psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
			}
		} catch (Exception e) {
			log.error("Error loadSessionFromDraft: " + e.getMessage(), e);
		}
		return dto;
	}
	
	/**
	 * Copies the draft record, its funds and its three file groups onto the given DTO, mutating
	 * and returning that same instance. Plan code and currency are set before setProductFundData,
	 * which reads them. Any exception is logged and the DTO comes back with whatever was filled
	 * before it.
	 */
	public static TopupDto loadDataFromDraft(TopupLumpsum topup, TopupDto dto) {
		try {
			dto.setTopupId(topup.getTopupId());
			dto.setCustomerName(topup.getCustomerName());
			dto.setValues(topup.getUserName(), topup.getPolicyNo(), topup.getEmail(), 
					topup.getMobilePhoneNo(), topup.getWhatsappPhoneNo(), topup.getAddress());
			dto.setPolicyValues(topup.getAppId(), topup.getCurrency(), topup.getPlanCd(), topup.getPocket(), topup.getPaymentMethod());
			dto.setFundValues(topup.getLumpsum(), topup.getUnitValue());
			// The overbooking date is kept both as a date and as text formatted by
			// TopupUtil.formatDob.
			String overbookingDateTxt = TopupUtil.formatDob(topup.getOverbookingDate());
			dto.setValues(topup.getNominal(), topup.getIncomeSource(), topup.getIncomeNote(), 
					topup.getJob(), topup.getReason(), topup.getReasonNote(), 
					topup.getSallary(), topup.getPaymentMethod(), topup.getOverbookingDate(), overbookingDateTxt);
			
			List<TopupFund> curFundList  = TopupFundLocalServiceUtil.findByTopupId(topup.getTopupId());
			dto.setDraftFunds(curFundList);
			if (ListUtil.isNotEmpty(dto.getFunds())) {
				// Each fund offered in the DTO gets the id of the first stored fund with the same
				// code, or 0 when none matches, so saveDraft1 later updates that row or creates a
				// new one. For example, offered codes A and B with one stored row for B gives A id
				// 0 and B that row's id. Fund codes must be non-null for equals.
				for (int i=0; i<dto.getFunds().size(); i++) {
					FundDto fund = dto.getFunds().get(i);
					List<TopupFund> matchDrafts = dto.getDraftFunds().stream().filter(cur -> fund.getFundCode().equals(cur.getFundCode())).collect(Collectors.toList());
					if (ListUtil.isNotEmpty(matchDrafts)) {
						dto.getFunds().get(i).setTopupFundId(matchDrafts.get(0).getTopupFundId());
					} else {
						dto.getFunds().get(i).setTopupFundId(0);
					}
				}
			}
			setProductFundData(dto);
			
			dto.setValues(topup.getForeignTaxReport(), topup.getTin(), topup.getTaxCountry());
			
			// Payment files are loaded using the draft's current payment method as the group, the
			// same key saveDraft2 stores them under, so files kept under an earlier method's group
			// are not loaded.
			List<TopupFileDto> paymentMethodFiles = loadTopupFiles(topup.getTopupId(), topup.getPaymentMethod());
			dto.setPaymentMethodFiles(paymentMethodFiles);
			
			List<TopupFileDto> taxReportUSAFiles = loadTopupFiles(topup.getTopupId(), "TAX_REPORT_USA");
			dto.setTaxReportUSAFiles(taxReportUSAFiles);
			
			List<TopupFileDto> taxReportNonUSAFiles = loadTopupFiles(topup.getTopupId(), "TAX_REPORT_NON_USA");
			dto.setTaxReportNonUSAFiles(taxReportNonUSAFiles);
		} catch (Exception e) {
			log.error("Error loadDataFromDraft: " + e.getMessage(), e);
		}
		return dto;
	}
	
	/**
	 * Derives the funds the product offers for the chosen plan and currency; nothing is set when
	 * either is empty. A fund's prefix is the first character of its param code, so every param
	 * code must be at least one character long.
	 */
	public static void setProductFundData(TopupDto dto) throws Exception {
		if (Validator.isNotNull(dto.getPlanCd()) && Validator.isNotNull(dto.getCurrency())) {
			List<ParameterMaintenance> fundList = TopupUtil.getFunds(dto.getPlanCd(), dto.getCurrency());
			List<ParameterMaintenance> matchProductFunds = null;
			// With current funds, TopupUtil.getNewCodeFund picks a prefix and only funds with that
			// prefix are kept; when it returns null, or when there are no current funds, funds
			// whose prefix is in NEW_CODE_FUND_LIST are dropped instead.
			if (ListUtil.isNotEmpty(dto.getCurrentFunds())) {
				String newCodeFund = TopupUtil.getNewCodeFund(dto.getCurrentFunds());	
				if (newCodeFund == null) {
					matchProductFunds = fundList.stream()
							.filter(x -> {
								String prefixCodeFund = x.getParamCode().substring(0, 1);
								return !Arrays.stream(TopupLumpsumConstant.NEW_CODE_FUND_LIST).anyMatch(prefixCodeFund::equals);
					}).collect(Collectors.toList());
				} else {
					matchProductFunds = fundList.stream()
							.filter(x -> x.getParamCode().substring(0, 1).equals(newCodeFund))
							.collect(Collectors.toList());
				}
			} else {
				matchProductFunds = fundList.stream()
						.filter(x -> {
							String prefixCodeFund = x.getParamCode().substring(0, 1);
							return !Arrays.stream(TopupLumpsumConstant.NEW_CODE_FUND_LIST).anyMatch(prefixCodeFund::equals);
				}).collect(Collectors.toList());
			}
			
			// The list is then narrowed by TopupUtil.isFundShow, given the current funds of the
			// same code that have a positive allocation and the fund's description.
			matchProductFunds = matchProductFunds.stream().filter(pr -> {
				List<FundDto> matchCurrFunds = dto.getCurrentFunds().stream().filter(x -> x.getFundCode().equals(pr.getParamCode()) && x.getAllocation() > 0).collect(Collectors.toList());
				return TopupUtil.isFundShow(matchCurrFunds, pr.getDescription());
			}).collect(Collectors.toList());
			dto.setProductFunds(matchProductFunds);
		}
	}
	
	/**
	 * Returns the original allocation of the first fund in the list with the given code, or 0 when
	 * the list is null or empty or no fund has that code.
	 */
	public static Double getOrigAllocation(List<FundDto> list, String paramCode) {
		Double origAllocation = 0d;
		if (ListUtil.isNotEmpty(list)) {
			List<FundDto> curFunds = list.stream().filter(x -> x.getFundCode().equals(paramCode)).collect(Collectors.toList());
			origAllocation = (ListUtil.isNotEmpty(curFunds)) ? curFunds.get(0).getOrigAllocation() : 0d;
		}
		return origAllocation;
	}
	
	/**
	 * True only when at least one existing, non-additional fund is present and every existing fund
	 * has a positive allocation equal to its original one; additional funds are ignored. For
	 * example, existing funds at allocation 60 with original 60 and 40 with original 40 give true,
	 * 60 with original 50 gives false, and a list of only additional funds gives false. The list
	 * must not be null.
	 */
	public static boolean isSelectExistingFunds(List<FundDto> list) {
		long existingCount = list.stream().filter(x -> !x.getIsAdditional()).count();
		long matchCount = list.stream().filter(x -> !x.getIsAdditional()
				&& x.getAllocation() > 0 
				&& x.getAllocation().compareTo(x.getOrigAllocation()) == 0).count();
		return matchCount > 0 && existingCount == matchCount;
	}
	
	/**
	 * Builds file DTOs for one group of a draft, each carrying the ids, the stored name, the
	 * document's content as base64 and a URL from DocumentMediaUtil. Returns null when the lookup
	 * yields null or throws; an error inside the loop is logged and returns the entries read up to
	 * that point.
	 */
	public static List<TopupFileDto> loadTopupFiles(long topupId, String group) {
		List<TopupFileDto> list = null;
		try {
			List<TopupFile> topupFiles = TopupFileLocalServiceUtil.findByTopupId_Group(topupId, group);
			if (Validator.isNotNull(topupFiles)) {
				list = new ArrayList<TopupFileDto>();
				for (TopupFile x: topupFiles) {
					TopupFileDto dto = new TopupFileDto(x.getTopupFileId(), x.getFileEntryId(), x.getParamId(), 
							x.getCode(), null, null, x.getFileName());
					String base64 = DocumentMediaUtil.getBase64ByFileEntryId(x.getFileEntryId());
					dto.setBase64(base64);
					String url = DocumentMediaUtil.generateURL(x.getFileEntryId(), false);
					dto.setUrl(url);
					list.add(dto);
				}
			}
		} catch (Exception e) {
			log.error("Error while load topup file: " + e.getMessage());
		}
		return list;
	}
	
	/**
	 * Reads the furthest saved page for a policy from the session key topupSavedDraft_<policyNo>,
	 * for example topupSavedDraft_ABC123. The value is parsed from its string form, so an Integer
	 * or a numeric String both work, and a missing or non-numeric value gives 0.
	 */
	public static int loadDraftedPage(PortletSession psession, String policyNo) {
		Integer savedDraft = 0;
		try {
			String sessionVar = "topupSavedDraft".concat("_").concat(policyNo);
			Object draftVal = psession.getAttribute(sessionVar, PortletSession.APPLICATION_SCOPE);
			log.info("draftVal: " + draftVal);
			
			if (draftVal != null) {
				savedDraft = Integer.valueOf(draftVal.toString());
			}
		} catch (Exception e) {
			log.error("Error while load page from session: " + e.getMessage());
		}
		return savedDraft;
	}
	
	/**
	 * Stores the page only when it moves forward, or when it is 0, which resets the record. For
	 * example, with 2 stored, page 1 keeps 2, page 3 stores 3 and page 0 stores 0.
	 */
	public static void saveDraftedPage(PortletSession psession, String policyNo, int page) {
		try {
			Integer savedDraft = loadDraftedPage(psession, policyNo);
			if (page == 0 || page > savedDraft) {
				String sessionVar = "topupSavedDraft".concat("_").concat(policyNo);
				psession.setAttribute(sessionVar, page, PortletSession.APPLICATION_SCOPE);
			}
		} catch (Exception e) {
			log.error("Error while save page to session: " + e.getMessage());
		}
	}
	
	/**
	 * Removes the saved-page entry for the policy; any error is only logged.
	 */
	public static void clearDraftedPage(PortletSession psession, String policyNo) {
		try {
			String sessionVar = "topupSavedDraft".concat("_").concat(policyNo);
			psession.removeAttribute(sessionVar, PortletSession.APPLICATION_SCOPE);
		} catch (Exception e) {
			log.error("Error while delete page to session: " + e.getMessage());
		}
	}
	
	/**
	 * Runs after a draft page is stored: queues the success message with the policy number and the
	 * POS-DRAFT-EXPIRY-DAY setting joined by a comma as its arguments, advances the saved page,
	 * then reloads the session DTO from the stored record so it holds what was persisted,
	 * including new fund and file ids.
	 */
	public static void doAfterSaveDraft(PortletRequest request, PortletSession psession, TopupLumpsum topup, TopupDto dto, int page) throws Exception {
		String draftExpiryDay = TopupUtil.getPosSettingsParamValue("POS-DRAFT-EXPIRY-DAY");
		String successArgs = dto.getPolicyNo().concat(",").concat(draftExpiryDay);
		SessionMessages.add(request, "success-save-draft", successArgs);
		saveDraftedPage(psession, dto.getPolicyNo(), page);
		loadSessionFromDraft(topup, dto, psession);
	}
	
	/**
	 * Generates the DIPCAD PDF through TopupDipcadUtil, stores it in the draft's folder, and
	 * records its entry id, the file and a POSFileDto on the DTO before putting the DTO back in
	 * the session. saveDipcadFile then runs whenever the topup id is positive, even when no file
	 * was generated, in which case the dipcad id already held by the DTO is written. All errors
	 * are logged and swallowed.
	 */
	public static void generateAndSaveDipcad(PortletRequest request, PortletSession psession, TopupDto dto) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
			log.info("create dipcad file start");
			File file = TopupDipcadUtil.generateDipcadFile(request, dto);
			log.info("create dipcad file end");
			
			if (file != null) {
				String folderName = dto.getPolicyNo().concat("_").concat(String.valueOf(dto.getTopupId()));
				String reportDateTime = TopupUtil.toReportFormatDate(null);
				// The name has the form DIPCAD_<policyNo>_<report date-time>.pdf; a 0 returned by
				// saveFile is stored as the dipcad id as is.
				String fileName = "DIPCAD_".concat(dto.getPolicyNo()).concat("_").concat(reportDateTime).concat(".").concat("pdf");
				long fileEntryId = saveFile(request, file, fileName, folderName, themeDisplay.getScopeGroupId(), themeDisplay.getUserId());
				dto.setDipcadFileId(fileEntryId);
				dto.setDipcadFile(file);
				
				POSFileDto posFile = TopupUtil.createPOSFileDto(POSDocumentTypeEnum.INVESTMENT_FUNDS_CHANGE.getDocumentCode(), fileName, "pdf", file);
				dto.setDipcadFileDto(posFile);
				
				if (psession != null) {
					psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
				}
			} 
			if (dto.getTopupId() > 0) {
				saveDipcadFile(request, dto);
			}
		} catch (Exception e) {
			log.error("generateAndSaveDipcad error: " + e.getMessage());
		}
	}
	
	/**
	 * Writes the DTO's dipcad entry id onto the stored draft and records an UPDATE audit entry
	 * with the updated record; any error, including a missing draft, is only logged.
	 */
	public static void saveDipcadFile(PortletRequest request, TopupDto dto) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
			TopupLumpsum topup = TopupLumpsumLocalServiceUtil.getTopupLumpsum(dto.getTopupId()); 
			topup.setModifiedBy(themeDisplay.getUserId());
			topup.setModifiedDate(new Date());
			topup.setDipcadFileId(dto.getDipcadFileId());
			topup = TopupLumpsumLocalServiceUtil.updateTopupLumpsum(topup);
			
			AuditTrailLocalServiceUtil.saveAuditTrail(request, TopupLumpsum.class.getSimpleName(), String.valueOf(topup.getTopupId()), 
					topup, "UPDATE");
		} catch (Exception e) {
			log.error("saveDipcadFile error: " + e.getMessage());
		}
	}

	/**
	 * Requests an OTP, but refuses with an exception while the previous OTP's expiry is still in
	 * the future. On a 200 response, or in dev mode, the expiry is set to now plus expiredTimeout
	 * minutes and the DTO is stored in the session, so a timeout of 5 blocks another request for
	 * five minutes. A non-200 response throws CommonException with the API message, or the default
	 * error when there is none.
	 */
	public static void generateOtp(PortletRequest request, PortletSession psession, TopupDto dto, int expiredTimeout, Locale locale) throws Exception {
		if (dto.getApiOtpExpiredDate() != null && dto.getApiOtpExpiredDate().compareTo(new Date()) > 0) {
			throw new Exception("Too much request otp at the given time");
		} 
		
		log.info("Calling API requestOtp........");
		JSONObject jsonResponse = null;
		// In dev mode jsonResponse stays null and the null branch below runs the test path;
		// outside dev mode a null response is an error.
		if (!TopupUtil.isDev(request)) {
			jsonResponse = POSOTPApiUtil.requestOTP(dto.getChannel(), dto.getLoginId(), dto.getOtpWorkType(), dto.getPolicyNo());
		}
		log.info("End Call API requestOtp.......");
		
		if (Validator.isNotNull(jsonResponse)) {
			String message = jsonResponse.has("messages") ? jsonResponse.getString("messages").trim() : null;
			if (!jsonResponse.getString("code").trim().equals("200")) {
				if (Validator.isNotNull(message)) {
					throw new CommonException(message);
				} else {
					throw new Exception(DEFAULT_API_ERROR_OTP);
				}
			}
			Calendar cal = CalendarFactoryUtil.getCalendar();
			cal.add(Calendar.MINUTE, expiredTimeout);
			log.info("otp exp: " + cal.getTime());
			dto.setApiOtpExpiredDate(cal.getTime());
			psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
		} else {
			if (!TopupUtil.isDev(request)) {
				throw new Exception(DEFAULT_API_ERROR_OTP);
			} else {
				testGenerateOtp(psession, dto, expiredTimeout);
			}
		}	
	}
	
	/**
	 * Applies the same expiry and session update as a successful OTP request without calling the
	 * API; verifyOtp's counterpart path reaches it in dev mode through generateOtp.
	 */
	public static void testGenerateOtp(PortletSession psession, TopupDto dto, int expiredTimeout) throws Exception {
		Calendar cal = CalendarFactoryUtil.getCalendar();
		cal.add(Calendar.MINUTE, expiredTimeout);
		log.info("otp exp: " + cal.getTime());
		dto.setApiOtpExpiredDate(cal.getTime());
		psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Verifies the DTO's OTP code through the API. Success needs both code 200 and data.isValid
	 * equal to true; the DTO is then marked verified and stored in the session. A response without
	 * data fails at once, and any other failure throws data.messages as CommonException, or the
	 * default error when that is empty.
	 */
	public static void verifyOtp(PortletRequest request, PortletSession psession, TopupDto dto, Locale locale) throws Exception {
		log.info("Calling API verifyOtp........");
		JSONObject jsonResponse = null;
		if (!TopupUtil.isDev(request)) {
			jsonResponse  = POSOTPApiUtil.verifyOTP(dto.getLoginId(), dto.getOtpWorkType(), dto.getPolicyNo(), dto.getOtpCode());
		}
		log.info("End Call API verifyOtp.......");

		if (Validator.isNotNull(jsonResponse)) {
			if (!jsonResponse.has("data")) {
				throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
			}
			JSONObject data = jsonResponse.getJSONObject("data");
			// isValid is trimmed and lowercased before Boolean.valueOf, which yields true only for
			// the text true, so values such as yes or 1 count as invalid.
			boolean isValid = Boolean.valueOf(data.getString("isValid").toLowerCase().trim());
			String messages = data.has("messages") ? data.getString("messages").trim() : null;			
			if (!jsonResponse.getString("code").trim().equals("200") || !isValid) {
				if (Validator.isNotNull(messages)) {
					throw new CommonException(messages);
				} else {
					throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
				}
			}
			dto.setVerified(true);
			psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
		} else {
			if (!TopupUtil.isDev(request)) {
				throw new Exception(DEFAULT_API_ERROR_VERIFY_OTP);
			} else {
				testVerifyOtp(psession, dto);
			}
		}
	}
	
	/**
	 * Marks the DTO verified and stores it in the session without calling the API; verifyOtp uses
	 * it in dev mode.
	 */
	public static void testVerifyOtp(PortletSession psession, TopupDto dto) throws Exception {
		dto.setVerified(true);
		psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
	}
	
	/**
	 * Sends the final top-up to the POS API. Display texts are resolved first: the payment method
	 * through its message key, income source and reason from parameter names unless the code is
	 * OTHERS, when the user's free-text note is sent, and the tax country from TAX_COUNTRY when
	 * foreign tax reporting is set, otherwise the fixed text Indonesia. Success requires code 200
	 * and data equal to success, after which the DTO is marked successful and saved in the
	 * session.
	 */
	public static void submitTopup(PortletRequest request, PortletSession psession, TopupDto dto, boolean reupload, Locale locale) throws Exception {
		String paymentMsgKey = PaymentMethodEnum.getMsgKey(dto.getPaymentMethod()); 
		String paymentMethod = TopupUtil.getMessage(paymentMsgKey, null, locale);
		String incomeSource = "";
		String taxCountry = "";
		String reason = "";
		// equals is called directly on the income source and the reason codes, so both must be
		// non-null before submit.
		if (!dto.getIncomeSource().equals("OTHERS")) {
			incomeSource = TopupUtil.getParamName("TOPUP_INCOME_SOURCE", dto.getIncomeSource(), locale);
		} else {
			incomeSource = dto.getIncomeNote();
		}
		
		if (dto.getForeignTaxReport()) {
			taxCountry = TopupUtil.getParamName("TAX_COUNTRY", dto.getTaxCountry(), locale);
		} else {
			taxCountry = "Indonesia";
		}
		
		if (!dto.getReason().equals("OTHERS")) {
			reason = TopupUtil.getParamName("TOPUP_REASON", dto.getReason(), locale);
		} else {
			reason = dto.getReasonNote();
		}
		
		ParameterMaintenance p = TopupUtil.getParamWorkType(POSTransactionEnum.TOPUP.getWorkType());
		// The work type comes from a parameter entry when one is found, otherwise from the enum's
		// own work type.
		String workType = (p != null) ? p.getParamValue() : POSTransactionEnum.TOPUP.getWorkType();
		
		log.info("Calling API submitTopup........");
		JSONObject jsonResponse = null;
		if (!TopupUtil.isDev(request)) {
			jsonResponse = POSTopupApiUtil.submitTopup(dto.getAppId(), 
					dto.getCurrency(), dto.getLumpsum(), dto.getPOSFunds(), dto.getJob(), reupload, dto.getLoginId(), dto.getSallaryTxt(),
					dto.getOverbookingDate(), paymentMethod, dto.getPolicyNo(), 
					dto.getPlanCd(), incomeSource, taxCountry, reason, 
					dto.getNominalTxt(), dto.getUnitValue(), workType, POSTransactionEnum.TOPUP.getTransactionCode(), dto.getPOSFiles());
		}
		log.info("End Call API submitTopup.......");
		
		if (Validator.isNotNull(jsonResponse)) {
			if (!jsonResponse.has("data")) {
				throw new Exception(DEFAULT_API_ERROR_SUBMIT_TOPUP);
			}
			String data = jsonResponse.getString("data").trim();
			// A failing response with non-empty data surfaces that text as CommonException; with
			// empty data, code 503 or 400 gives the localized failed-process-dipcad message, and
			// any other code gives the default error.
			if (!jsonResponse.getString("code").trim().equals("200") || !data.equals("success")) {
				if (Validator.isNotNull(data)) {
					throw new CommonException(data);
				} else {
					String code = jsonResponse.getString("code");
					if (Validator.isNotNull(code) && (code.trim().equals("503") || code.trim().equals("400"))) {
						String errorMessage = TopupUtil.getMessage("failed-process-dipcad", null, locale);
						throw new CommonException(errorMessage);
					} else {
						throw new Exception(DEFAULT_API_ERROR_SUBMIT_TOPUP);
					}
				}
			} 
			dto.setIsSuccess(true);
			if (psession != null) {
				psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
			}
		} else {
			if (!TopupUtil.isDev(request)) {
				throw new Exception(DEFAULT_API_ERROR_SUBMIT_TOPUP);
			} else {
				testSubmitTopup(psession, dto);
			}
		}
	}
	
	/**
	 * Marks the DTO successful and, when a session is given, stores it there without calling the
	 * API; submitTopup uses it in dev mode.
	 */
	public static void testSubmitTopup(PortletSession psession, TopupDto dto) throws Exception {
		dto.setIsSuccess(true);
		if (psession != null) {
			psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
		}
	}
	
	/**
	 * Deletes a draft and everything attached to it: each file's document and row, each fund row,
	 * the draft folder, then the draft record, writing an audit entry for each deleted item. A
	 * null request means a background run, so the event type becomes DELETE EXPIRED TOPUP DRAFT
	 * and audit entries go through a DTO with company and group 0 and portlet id listener. A
	 * topupId of zero or less only logs, and all errors are logged and swallowed.
	 */
	public static void deleteDraft(PortletRequest request, long topupId) {
		try {
			if (topupId > 0) {
				TopupLumpsum topup = TopupLumpsumLocalServiceUtil.getTopupLumpsum(topupId);
				log.info("delete draft policyNo: " + topup.getPolicyNo() + " modifiedDate " + topup.getModifiedDate());
				String eventType = "DELETE";
				if (request == null) {
					eventType = "DELETE EXPIRED TOPUP DRAFT"; 
				}
	
				AuditTrailDto dto = null;
				if (request == null) {
					dto = new AuditTrailDto();
					dto.setCompanyId(0);
					dto.setGroupId(0);
					dto.setPortletId("listener");
				}
				
				// Each file's audit entry is written before its row is deleted, and a failed row
				// delete is logged without stopping the loop, so one bad row does not block the
				// rest.
				List<TopupFile> files = TopupFileLocalServiceUtil.findByTopupId(topup.getTopupId());
				if (ListUtil.isNotEmpty(files)) {
					log.info("files size: " + files.size());
					for (TopupFile file: files) {
						FileEntry fe = DocumentMediaUtil.getFileById(file.getFileEntryId());
						if (fe != null) {
							log.info("delete fileentry id: " + fe.getFileEntryId() + ", name: " + fe.getFileName());
							DocumentMediaUtil.deleteFiles(file.getFileEntryId());
						}
						
						log.info("delete topupfile id: " + file.getTopupFileId());
						if (request != null) {
							AuditTrailLocalServiceUtil.saveAuditTrail(request, TopupFile.class.getSimpleName(), String.valueOf(file.getPrimaryKey()), file, eventType);
						} else {
							AuditTrailLocalServiceUtil.saveAuditTrail(dto, TopupFile.class.getSimpleName(), String.valueOf(file.getPrimaryKey()), file, eventType);
						}
						
						try {
							TopupFileLocalServiceUtil.deleteTopupFile(file);
						} catch (Exception e) {
							log.error(e.getMessage());
						}
					}
				}
				
				List<TopupFund> fundList = TopupFundLocalServiceUtil.findByTopupId(topup.getTopupId());
				if (ListUtil.isNotEmpty(fundList)) {
					log.info("fundList size: " + fundList.size());
					for (TopupFund fund: fundList) {
						log.info("delete topupfund id: " + fund.getTopupFundId());
						if (request != null) {
							AuditTrailLocalServiceUtil.saveAuditTrail(request, TopupFund.class.getSimpleName(), String.valueOf(fund.getPrimaryKey()), fund, eventType);
						} else {
							AuditTrailLocalServiceUtil.saveAuditTrail(dto, TopupFund.class.getSimpleName(), String.valueOf(fund.getPrimaryKey()), fund, eventType);
						}
						
						try {
							TopupFundLocalServiceUtil.deleteTopupFund(fund);
						} catch (Exception e) {							
							log.error(e.getMessage());
						}
					}
				}		
				// The service context is built by hand from the draft's own group, company and
				// creator, so the folder calls also work when there is no request.
				long groupId = topup.getGroupId();
				long userId = topup.getCreatedBy();
				ServiceContext serviceContext = new ServiceContext();
				serviceContext.setScopeGroupId(groupId);
				serviceContext.setCompanyId(topup.getCompanyId());
				serviceContext.setUserId(userId);
				String folderName = topup.getPolicyNo().concat("_").concat(String.valueOf(topup.getTopupId()));
				
				// The folders are resolved with the same names saveFile uses, but deletion goes by
				// the path Topup Lumpsum/<folderName> rather than by the folder object.
				Folder topupFolder = DocumentMediaUtil.checkFolder(0L, "Topup Lumpsum", groupId, userId, serviceContext);
				Folder userFolder = DocumentMediaUtil.checkFolder(topupFolder.getFolderId(), folderName, groupId, userId, serviceContext);

				if (Validator.isNotNull(userFolder)) {
					log.info("delete folder id: " + userFolder.getFolderId() + ", name: " + userFolder.getName());
					try {
						String topupFolderPath = "Topup Lumpsum".concat("/").concat(folderName);
						DocumentMediaUtil.deleteFolder(topupFolderPath, "", groupId, userId, serviceContext);
					} catch (Exception e) {
						log.error(e.getMessage());
					}
				}
				
				// The draft record is deleted only after its files, funds and folder; a failed
				// delete is logged and the audit entry below is still written.
				try {
					TopupLumpsumLocalServiceUtil.deleteTopupLumpsum(topup);
				} catch (Exception e) {
					log.error(e.getMessage());
				}
				
				if (request != null) {
					AuditTrailLocalServiceUtil.saveAuditTrail(request, TopupLumpsum.class.getSimpleName(), String.valueOf(topup.getTopupId()), topup, eventType);
				} else {
					AuditTrailLocalServiceUtil.saveAuditTrail(dto, TopupLumpsum.class.getSimpleName(), String.valueOf(topup.getPrimaryKey()), topup, eventType);
				}
			} else {
				log.info("topupId null, user not yet save form");
			}
		} catch (Exception e) {
			log.error("deleteDraft error: " + e.getMessage());
		}
	}
	
}
