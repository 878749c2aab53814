/*
 * Handles step one of the top-up lump-sum form. It reads the posted amount, income, payment and
 * per-fund rows into the TopupDto kept in the portlet session. It validates the minimum amount per
 * currency, the fund count, fund uniqueness and the allocations against limits read from settings
 * parameters. On success it saves the draft in two calls, writes an audit trail entry and
 * redirects according to the isDraft and isCancel flags. Validation failures become localized
 * session errors, followed by a redirect to the escaped redirectUrl.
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
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;

import web.amfscp.pos.topuplumpsum.constants.TopupLumpsumConstant;
import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.enums.CurrencyEnum;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(
	    immediate = true,
	    property = {
	        "mvc.command.name=/submit_step1",
	        "javax.portlet.name=amfscp_topuplumpsum_web_portlet"
	    },
	    service = MVCActionCommand.class
	)
public class Step1Action extends BaseMVCActionCommand {
	private static Log log = LogFactoryUtil.getLog(Step1Action.class);

	@Override
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {

		// Read outside the try block so the locale is still available in the catch block for
		// translating error keys.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();

		try {

			SecurityHandlerUtil.check(actionRequest, actionResponse, true);

			PortletSession psession = actionRequest.getPortletSession();
			// The form state left by earlier requests; this action updates it in place and stores
			// it back.
			TopupDto dto = TopupFormUtil.checkSession(psession);
			
			String nominal = ParamUtil.getString(actionRequest, "nominal");
			String incomeSource = ParamUtil.getString(actionRequest, "incomeSource");
			String incomeNote = ParamUtil.getString(actionRequest, "incomeNote");
			String job = ParamUtil.getString(actionRequest, "job");
			String reason = ParamUtil.getString(actionRequest, "reason");
			String reasonNote = ParamUtil.getString(actionRequest, "reasonNote");
			String sallary = ParamUtil.getString(actionRequest, "sallary");
			String paymentMethod = ParamUtil.getString(actionRequest, "paymentMethod");
			String overbookingDateTxt = ParamUtil.getString(actionRequest, "overbookingDateTxt");
			Double nominalVal = TopupUtil.toDouble(nominal);
			Date overbookingDate = TopupUtil.parseDob(overbookingDateTxt);
			Double sallaryVal = TopupUtil.toDouble(sallary);
			// A pk greater than 0 marks an existing draft. It is passed to saveDraft and decides
			// between CREATE and UPDATE in the audit trail.
			long topupId = ParamUtil.getLong(actionRequest, "pk");
			boolean isDraft = ParamUtil.getBoolean(actionRequest, "isDraft");
			boolean isCancel = ParamUtil.getBoolean(actionRequest, "isCancel");

			dto.setValues(nominalVal, incomeSource, incomeNote, job, reason, reasonNote,
					sallaryVal, paymentMethod, overbookingDate, overbookingDateTxt);

			boolean fundSelectAll = ParamUtil.getBoolean(actionRequest, "fundSelectAll");
			dto.setFundSelectAll(fundSelectAll);

			List<FundDto> funds = new ArrayList<>();
			// Fund rows are posted with an index suffix, e.g. fundCode0 and allocation0.
			// Single-pocket policies index over the product fund list, and dual-pocket policies
			// index over the current funds.
			if(!dto.isDualPocket()) {
				if(ListUtil.isNotEmpty(dto.getProductFunds())) {
					for (int i = 0; i < dto.getProductFunds().size(); i++) {
						long topupFundId = ParamUtil.getLong(actionRequest, "topupFundId"+i);
						String fundCode = ParamUtil.getString(actionRequest, "fundCode"+i);
						boolean fundSelect = ParamUtil.getBoolean(actionRequest, "fundSelect"+i);
						Double allocation = ParamUtil.getDouble(actionRequest, "allocation"+i);

						String paramName = "";
						// The display name comes from the product parameter whose code equals the
						// posted fund code. It stays empty when there is no match.
						List<ParameterMaintenance> params = dto.getProductFunds().stream().filter(x -> x.getParamCode().equals(fundCode)).collect(Collectors.toList());
						if(ListUtil.isNotEmpty(params)) {
							paramName = params.get(0).getParamName();
						}
						// A fund already on the policy carries over its amounts, unit total,
						// original allocation and balance. Any other fund is marked additional.
						List<FundDto> matchFunds = dto.getCurrentFunds().stream().filter(x -> x.getFundCode().equals(fundCode)).collect(Collectors.toList());

						String fundAmount = null;
						String totalUnit = null;
						Double origAllocation = 0D;
						Double balance = 0D;
						boolean isAdditional = true;
						if(ListUtil.isNotEmpty(matchFunds)) {
							fundAmount = matchFunds.get(0).getFundAmount();
							totalUnit = matchFunds.get(0).getTotalUnit();
							origAllocation = matchFunds.get(0).getOrigAllocation();
							balance = matchFunds.get(0).getBalance();
							isAdditional = false;
							fundSelect = true; //selama sudah ada di polis, fund tetap dipilih
						}
						
						// Runs after the policy override, so an existing fund posted with
						// allocation 0 also ends up unselected.
						if(fundSelect && allocation == 0) {
							fundSelect = false;
						}
						
						FundDto fd = new FundDto(topupFundId, fundCode, paramName, allocation, origAllocation, balance, fundAmount, totalUnit, isAdditional, fundSelect);
						funds.add(fd);
					}
				}
			} else {
				if(ListUtil.isNotEmpty(dto.getCurrentFunds())) {
					for (int i = 0; i < dto.getCurrentFunds().size(); i++) {
						long topupFundId = ParamUtil.getLong(actionRequest, "topupFundId"+i);
						String fundCode = ParamUtil.getString(actionRequest, "fundCode"+i);
						boolean fundSelect = ParamUtil.getBoolean(actionRequest, "fundSelect"+i);
						Double allocation = ParamUtil.getDouble(actionRequest, "allocation"+i);

						String paramName = "";
						List<ParameterMaintenance> params = dto.getProductFunds().stream().filter(x -> x.getParamCode().equals(fundCode)).collect(Collectors.toList());
						if(ListUtil.isNotEmpty(params)) {
							paramName = params.get(0).getParamName();
						}
						// Amounts are taken from the current fund at the same index i, while the
						// code and allocation come from the request. The posted row order must
						// therefore match getCurrentFunds. The zero-allocation unselect is not
						// applied here.
						FundDto curFund = dto.getCurrentFunds().get(i);
						String fundAmount = curFund.getFundAmount();
						String totalUnit = curFund.getTotalUnit();
						Double origAllocation = curFund.getOrigAllocation();
						Double balance = curFund.getBalance();
						boolean isAdditional = false;
						fundSelect = true; //untuk dual pocket, pilihan fund tidak dapat diganti oleh user
						FundDto fd = new FundDto(topupFundId, fundCode, paramName, allocation, origAllocation, balance, fundAmount, totalUnit, isAdditional, fundSelect);
						funds.add(fd);
					}
				}
			}
			dto.setFunds(funds);
			
			// Stored before validation, so a validation error still leaves the entered values in
			// the session.
			psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);
			
			int maxFunds = TopupUtil.getSettingsParamIntValue("MAX_ALLOWED_FUNDS");
			double minIdr = TopupUtil.getSettingsParamDoubleValue("MIN_IDR_VALUE");
			double minUsd = TopupUtil.getSettingsParamDoubleValue("MIN_USD_VALUE");
			double totalAlloc = TopupUtil.getSettingsParamDoubleValue("TOTAL_ALLOCATION");
			
			// Only IDR and USD have a minimum. A nominal below MIN_IDR_VALUE for IDR, or below
			// MIN_USD_VALUE for USD, is rejected.
			if((dto.getCurrency().equals(CurrencyEnum.IDR.getKey()) && (dto.getNominal() < minIdr)) || 
					(dto.getCurrency().equals(CurrencyEnum.USD.getKey()) && (dto.getNominal() < minUsd))) {
				throw new CommonException("error-transaction-min");
			}
			
			List<FundDto> selectedFunds = dto.getSelectedFunds();
			if(!ListUtil.isNotEmpty(selectedFunds)) {
				throw new CommonException("error-no-fund");
			} else if(selectedFunds.size() > maxFunds) {
				throw new CommonException("error-max-fund");
			} else {
				for (FundDto f : selectedFunds) {
					// Counts how many selected funds share this code. For example, two rows with
					// code X give 2 and raise error-fund-not-unique.
					long failedCounts = selectedFunds.stream().filter(x -> x.getFundCode().equals(f.getFundCode())).count();
					if(failedCounts > 1) {
						throw new CommonException("error-fund-not-unique");
					}
				}
			}
			
			// intValue truncates. With TOTAL_ALLOCATION 100, an allocation of 100.5 becomes 100
			// and passes this check, but the sum check below still catches it.
			long failedCounts = selectedFunds.stream().filter(x -> (x.getAllocation().intValue() > totalAlloc)).count();
			if(failedCounts > 0) {
				// The message is built already localized with the limit inserted. In the catch
				// block it is passed to getMessage a second time as a key.
				String errorMessage = TopupUtil.getMessage("please-enter-a-value-less-than-or-equal-to-x", new String[] {String.valueOf(totalAlloc)}, locale);
				throw new CommonException(errorMessage);
			}
			double totalAllocation = selectedFunds.stream().mapToDouble(x -> x.getAllocation()).sum();
			// The selected allocations must add up to TOTAL_ALLOCATION, e.g. 60 + 40 = 100; a
			// difference below 0.0001 is the rounding of decimal allocations, not a wrong total.
			if(Math.abs(totalAllocation - totalAlloc) >= 0.0001) {
				throw new CommonException("error-total-allocation-value");
			}
			
			// The first call saves the draft under topupId. The second receives that saved entity,
			// so the two calls must stay in this order.
			TopupLumpsum topup = TopupFormUtil.saveDraft(actionRequest, dto, topupId);
			topup = TopupFormUtil.saveDraft1(actionRequest, dto, topup);
			String auditAction = "CREATE";
			if(topupId > 0) {
				auditAction = "UPDATE";
			}

			AuditTrailLocalServiceUtil.saveAuditTrail(actionRequest, TopupLumpsum.class.getSimpleName(), 
					String.valueOf(topup.getTopupId()), topup, auditAction);
			// Page 1 is passed as the page being saved.
			TopupFormUtil.doAfterSaveDraft(actionRequest, psession, topup, dto, TopupLumpsumConstant.PAGE_1);
			SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + ".hideDefaultSuccessMessage");
			
			String nextURL = null;
			// Draft plus cancel saves, clears the session form and goes to the default URL. Draft
			// alone stays on step 1. Any other case, including cancel without draft, goes to step
			// 2.
			if(isDraft && isCancel) {
				psession.removeAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
				TopupFormUtil.clearDraftedPage(psession, dto.getPolicyNo());
				nextURL = TopupUtil.getDefaultUrl(actionRequest);
			} else if(isDraft && !isCancel) {
				nextURL = TopupUtil.getStep1Url(actionRequest);
			} else {
				nextURL = TopupUtil.getStep2Url(actionRequest);
			}
			sendRedirect(actionRequest, actionResponse, nextURL);
		} catch (Exception e) {
			log.error("Error while submit topup lumpsum data: " + e.getMessage(), e);

			if (e instanceof SecurityCheckException) {

			} else {
				if (e instanceof TopupException) {
					// A TopupException message goes to redirectErrorToDefault.
					TopupUtil.redirectErrorToDefault(actionRequest, actionResponse, e.getMessage());
				} else if (e instanceof CommonException) {
					// CommonException messages are treated as keys and translated for the request
					// locale before being added as a session error.
					String errorMessage = TopupUtil.getMessage(e.getMessage(), null, locale);
					SessionErrors.add(actionRequest, CommonException.class, errorMessage);
				} else {
					CommonUtil.errorMessage(actionRequest, new String[] { "failed-submit-topup" });
				}

				SessionMessages.add(actionRequest,
						PortalUtil.getPortletId(actionRequest) + ".hideDefaultErrorMessage");

				// After an error the user is sent back to the escaped redirectUrl from the
				// request.
				String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));
				sendRedirect(actionRequest, actionResponse, redirectUrl);
			}

		}
	}
}
