/*
 * Handles the "/submit_policy" action of the top-up lump sum portlet by building the TopupDto form
 * that later steps read from the application-scoped portlet session under "topupLumpsumForm".
 * After a security check, it reuses the session form only for the same policy and rejects the
 * request when another policy already has a draft. It then overlays any draft, fills customer data
 * from the loyalty account and confirms the policy belongs to that user. Next it reads plan,
 * currency and app ID from the policy details API, picks the pocket type, and loads current and
 * selectable funds from the fund detail API before redirecting to step 1. On failure it drops the
 * session form and redirects to "redirectUrl" with a message, except on security check failures.
 */
package web.amfscp.pos.topuplumpsum.action;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.EIPImplApiUtil;
import api.impl.amfscp.util.PolicyFilter;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.model.TopupFund;
import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.enums.CurrencyEnum;
import web.amfscp.pos.topuplumpsum.enums.PocketTypeEnum;
import web.amfscp.pos.topuplumpsum.exception.TopupException;
import web.amfscp.pos.topuplumpsum.util.TopupFormUtil;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

@Component(
    immediate = true,
    property = {
        "mvc.command.name=/submit_policy",
        "javax.portlet.name=amfscp_topuplumpsum_web_portlet"
    },
    service = MVCActionCommand.class
)
public class TopupLumpsumWebAction extends BaseMVCActionCommand {
    
    // One static logger shared by every request this component handles.
    private static Log log = LogFactoryUtil.getLog(TopupLumpsumWebAction.class);

    /*
    1.mendapatkan email, phone_number,whatsapp_number, address
    
    2.mendapatkan appID
    
    3.mendapatkan Current Premium Amount, Current Balance Unit Amount, Fund yang terpilih dan persentase alokasi
    */

    @Override
    protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
        
        // The locale is taken before the try block because the catch block also needs it to look
        // up error messages.
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        Locale locale = themeDisplay.getLocale();

        // The session is fetched outside the try so the catch block can still remove the form from
        // it.
        PortletSession psession = actionRequest.getPortletSession();        
        try {

            // Runs before any data is read; a SecurityCheckException thrown here reaches the catch
            // block, which then neither clears the form nor redirects.
            SecurityHandlerUtil.check(actionRequest, actionResponse, true);

            User user = themeDisplay.getUser();
            String policyNo = ParamUtil.getString(actionRequest, "policyNo");
            // APPLICATION_SCOPE makes the form visible to every portlet of the application in this
            // session, not only to this one.
            Object sessionVal = psession.getAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
            log.info("sessionVal " + sessionVal);
            TopupDto dto = null;
            if(sessionVal != null){
                try{
                    // If the stored value is not a TopupDto, the cast throws, the exception is
                    // ignored and dto stays null, so a fresh form is created below.
                    dto = (TopupDto)sessionVal;
                }catch(Exception e){}                
            }

            if(dto == null) dto = new TopupDto();
            // Must run before the next line replaces dto, because it inspects the policy number of
            // the previous form. Example: the session holds policy A, the request asks for B, and
            // the user has a draft for A, so a CommonException about A is thrown.
            checkCurrentSessionForm(themeDisplay, dto, policyNo);
            // A form saved for a different policy is discarded, so values from policy A never
            // reach policy B.
            if(!policyNo.equals(dto.getPolicyNo())) dto = new TopupDto(); //the form of another policy is not reused

            //check active topup exist
            TopupLumpsum topup = null;
            try{
                // Any lookup failure is ignored and treated the same as having no draft.
                topup = TopupLumpsumLocalServiceUtil.findBy(themeDisplay.getUserId(), policyNo, WorkflowConstants.STATUS_DRAFT);
            }catch(Exception e){}

            //reset draft page session
            TopupFormUtil.clearDraftedPage(psession, policyNo);
            if(topup != null){
                // Draft values are loaded over the form, and the draft page is recorded under the
                // form's policy number.
                dto = TopupFormUtil.loadSessionFromDraft(topup, dto, psession);
                TopupFormUtil.saveDraftedPage(psession, dto.getPolicyNo(), topup.getDraftPage());
            }
            
            //validate policy no into loyalty
            LoyaltyAccountDto la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(user.getScreenName());   

            //mengambilkan data user
            JSONObject policyResponse = null;
            if(la != null) {
                // Defaults used when the policy details call gives no usable body: empty app ID
                // and plan code, and IDR as the currency.
                String appId = "";
                String planCd = "";
                String currency = CurrencyEnum.IDR.getKey();
                
                //mengambilkan fullName
                String firstName = la.getFirstName();  
                String middleName = la.getMiddleName();
                String lastName = la.getLastName();
                // The full name starts with the first name, then adds the middle and last names
                // with a space, skipping any that are null, "null" or "-". Example: "A", "-", "C"
                // gives "A C".
                StringBuilder fullName = new StringBuilder(firstName);
                if(Validator.isNotNull(middleName) && !middleName.equals("null") && !middleName.equals("-")) {
                    fullName.append(" " + middleName);
                }
                if(Validator.isNotNull(lastName) && !lastName.equals("null") && !lastName.equals("-")) {
                    fullName.append(" " + lastName);
                }
                dto.setCustomerName(fullName.toString());

                //mengambilkan fullAddress
                String alamat = la.getAddress();  
                String province = la.getProvince();
                String city = la.getCity();
                String subdistrict = la.getSubdistrict();
                String village = la.getVillage();
                String postalcode = la.getPostalcode();
                // The address joins street, village, subdistrict, city and province with ", ",
                // then adds the postal code after " - ", using the same skip rules. Example: "S",
                // "-", "-", "C", "P", "9" gives "S, C, P - 9".
                StringBuilder fullAddress = new StringBuilder();
                if(Validator.isNotNull(alamat) && !alamat.equals("null") && !alamat.equals("-")) {
                    fullAddress.append(alamat);
                }
                if(Validator.isNotNull(village) && !village.equals("null") && !village.equals("-")) {
                    fullAddress.append(", " + village);
                }
                if(Validator.isNotNull(subdistrict) && !subdistrict.equals("null") && !subdistrict.equals("-")) {
                    fullAddress.append(", " + subdistrict);
                }
                if(Validator.isNotNull(city) && !city.equals("null") && !city.equals("-")) {
                    fullAddress.append(", " + city);
                }
                if(Validator.isNotNull(province) && !province.equals("null") && !province.equals("-")) {
                    fullAddress.append(", "  + province);
                }
                if(Validator.isNotNull(postalcode) && !postalcode.equals("null") && !postalcode.equals("-")) {
                    fullAddress.append(" - " + postalcode);
                }
                // Fills the form with the screen name, policy number, trimmed email, phone and
                // WhatsApp numbers, and the joined address.
                dto.setValues(user.getScreenName(), policyNo, la.getEmail().trim(), la.getPhoneNumber().trim(), la.getWhatsappNumber().trim(), fullAddress.toString());
                
                //validate policy number into Loyalty
                List<PolicyDto> list = LoyaltyLocalServiceUtil.getPolicyByUserId(la.getUserId());
                // A policy not linked to the loyalty user raises a plain Exception, which the
                // catch block reports with the default "failed-submit-topup" message.
                if(!PolicyFilter.containsPolicy(list, policyNo)) {
                    throw new Exception("Policy " + policyNo + " is not registered for user " + user.getScreenName());
                }
                log.info("Calling API getPolicyDetails........");
                // The response is used only when it has a Body whose "status" is "1".
                policyResponse = EIPImplApiUtil.getPolicyDetails(policyNo);
                log.info("End Call API getPolicyDetails.......");

                if(Validator.isNotNull(policyResponse)){

                    JSONObject body = policyResponse.getJSONObject("Body");
                    if(Validator.isNotNull(body) && body.getString("status").equals("1")) {    

                        // Only the first policy account and its first linked insurance product are
                        // read. Plan code and currency come from them, and the app ID comes from
                        // Body.
                        JSONObject policy = policyResponse.getJSONObject("Body").getJSONObject("IcAx_AXAAsiaCustomer_Type");
                        JSONArray listPolicy = policy.getJSONArray("hasPolicyAccount");
                        JSONArray listPolicyProduct = listPolicy.getJSONObject(0).getJSONArray("isAssociatedWithLifeInsuranceProduct");
                        JSONObject insuranceProduct = listPolicyProduct.getJSONObject(0);
                        planCd = insuranceProduct.getString("planCd").trim();
                        currency = listPolicy.getJSONObject(0).getString("currencyCD").trim();
                        appId = body.getString("appID");
                        
                    }
                }

                // Falls back to a separate app ID lookup when the policy details gave none, for
                // example when the status was not "1".
                if(Validator.isNull(appId)){
                    appId = EIPImplApiUtil.getAppId(policyNo);
                }

                // The pocket type comes from the plan code, so with no usable policy details it is
                // decided from the empty default.
                String pocket = getPocketType(planCd); 
                dto.setPolicyValues(appId, currency, planCd, pocket, "TOPUP_PAY_OPT_1");
            }     

            //for retrieve data into form
            loadFundData(actionRequest, dto, locale);

            // The form is stored only after every lookup has succeeded. Any exception before this
            // point goes to the catch block, which removes the form instead.
            psession.setAttribute("topupLumpsumForm", dto, PortletSession.APPLICATION_SCOPE);

            //hide default success message
            SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_SUCCESS_MESSAGE);

            //return response
            String nextURL = TopupUtil.getStep1Url(actionRequest);            

            // A successful submit always continues to the step 1 page.
            sendRedirect(actionRequest, actionResponse, nextURL);

        }catch(Exception e){
            // Every failure is logged, including security check failures, which skip everything
            // that follows.
            log.error("Error while submit topup lumpsum data: "+e.getMessage(), e);
            if(e instanceof SecurityCheckException){
                //security check failures are not redirected
            }else{
                // Any error other than a security check clears the form, so the next submit starts
                // from a new one.
                psession.removeAttribute("topupLumpsumForm", PortletSession.APPLICATION_SCOPE);
                if(e instanceof TopupException){
                    // Top-up errors use their own redirect with the exception message.
                    TopupUtil.redirectErrorToDefault(actionRequest, actionResponse, e.getMessage());
                }else if(e instanceof CommonException){
                    //redirect failed message
                    String errorMessage = TopupUtil.getMessage(e.getMessage(), null, locale);
                    SessionErrors.add(actionRequest, CommonException.class, errorMessage);
                }else{
                    //redirect failed message default
                    CommonUtil.errorMessage(actionRequest, new String[]{"failed-submit-topup"});
                }
            
                //hide default error message
                SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_ERROR_MESSAGE);

                //return response
                String redirectUrl = ParamUtil.getString(actionRequest, "redirectUrl");
                // Failures return to the URL passed in the request's "redirectUrl" parameter.
                sendRedirect(actionRequest, actionResponse, redirectUrl);
            }            
        }        
    }

    
    // Returns DUAL when any parameter in the "DOUBLE_POCKET" group has a code equal to the plan
    // code, and SINGLE otherwise, including on an empty list or a lookup exception. Example: codes
    // X and Y with plan code Y give a count of 1, so DUAL.
    private String getPocketType(String planCd){
        try{
            List<ParameterMaintenance> list = TopupUtil.getListParameter("DOUBLE_POCKET");
            if(ListUtil.isNotEmpty(list)){
                long matchCounts = list.stream().filter(x -> x.getParamCode().equals(planCd)).count();
                if(matchCounts > 0){
                    return PocketTypeEnum.DUAL.getKey();
                }                
            }
        }catch(Exception e){}
        
        return PocketTypeEnum.SINGLE.getKey();
    }

    //load funds
    private void loadFundData(PortletRequest request, TopupDto dto, Locale locale) throws Exception{
    
        // Order matters: current funds come first, checkDev may then fill them, the empty check
        // follows, and product funds must be set before checkSessionFundData walks them.
        setCurrentFundData(dto);
        checkDev(request, dto, locale);

        //validate current funds
        if(ListUtil.isEmpty(dto.getCurrentFunds())){
            // Thrown as a CommonException so the catch block in doProcessAction shows the
            // localised "error-no-funds" message.
            throw new CommonException("error-no-funds");
        }

        //set product & parameter funds
        TopupFormUtil.setProductFundData(dto);

        //checkSessionHandling
        checkSessionFundData(dto, locale);
    }

    // Rebuilds the current fund list from the fund detail API on every call. It reads the first
    // investment fund entry of each account detail and totals the balance and units.
    private void setCurrentFundData(TopupDto dto) throws Exception{
        //get current fund
        log.info("Calling API getFundDetail........");
        JSONObject fundResponse = EIPImplApiUtil.getFundDetail(dto.getPolicyNo());
        log.info("End Call API getFundDetail.......");

        Double lastBalVal = 0D;
        Double totalUnitVal = 0D;
        List<FundDto> currentFunds = new ArrayList<>();
        if(Validator.isNotNull(fundResponse) 
            && fundResponse.has("Body") 
            && fundResponse.getJSONObject("Body").getString("status").equals("1")) {

            JSONObject fund = fundResponse.getJSONObject("Body").getJSONObject("AgSa_InsurancePolicy_Type");
            if(fund.getJSONArray("hasAccountDetailsIn") != null) {
                JSONArray listFund = fund.getJSONArray("hasAccountDetailsIn");
                // Each account detail must contain at least one "hasInvestmentFundDetailsIn"
                // entry, because only index 0 is read.
                if(listFund.length() > 0) {
                    for (int i = 0; i < listFund.length(); i++) {
                        JSONArray listFundDet = listFund.getJSONObject(i).getJSONArray("hasInvestmentFundDetailsIn");
                        String fundCode = listFundDet.getJSONObject(0).getString("investmentFundCd").trim();
                        Double fundPrice = listFundDet.getJSONObject(0).getDouble("unitPrice");
                        Double fundAlloc = listFundDet.getJSONObject(0).getDouble("fundAllocation");
                        Double totUnit = listFundDet.getJSONObject(0).getDouble("totalUnits"); 
                        String navDate = listFundDet.getJSONObject(0).getString("navDt").trim(); 
                        Date navDt = ! navDate.equals("") ? TopupUtil.parseOldFormatDate(navDate) : null;                    

                        // A fund is kept when its allocation or its unit count is non-zero.
                        // Example: allocation 0 with 0 units is dropped, while allocation 0 with 5
                        // units is kept.
                        if(!fundAlloc.equals(0D) || !totUnit.equals(0D)) {
                            
                            // Balance is unit price times units. Example: 1500 × 200 = 300000,
                            // which is formatted in the policy currency and added to the running
                            // totals.
                            double totalFund =  fundPrice * totUnit;
                            String fundAmountStr = TopupUtil.toKursString(dto.getCurrency(), totalFund, false, null);
                            String totalUnitStr = TopupUtil.toKursIndoString(totUnit, false, null);
                            String paramName = TopupUtil.getParamName("FUND_CODE", fundCode, null);
                            // Current funds are built with ID 0, the same allocation in both
                            // allocation slots, not additional, and selected.
                            FundDto curr = new FundDto(0, fundCode, paramName, fundAlloc, fundAlloc, totalFund, fundAmountStr, totalUnitStr, false, true); 

                            currentFunds.add(curr);  

                            lastBalVal += totalFund;  
                            totalUnitVal += totUnit;

                        }
                    }
                }                
            }                
        }

        // Totals start at 0, so a response with no usable funds stores zero balance and zero units
        // along with an empty list.
        String lastBal = TopupUtil.formatDouble(lastBalVal);
        String totalUnit = TopupUtil.formatDouble(totalUnitVal);
        dto.setFundValues(lastBal, totalUnit);
        dto.setCurrentFunds(currentFunds);
    }


    // Acts only when the session form already belongs to a different policy than the one
    // requested. A draft on that earlier policy blocks the request, so one draft stays active
    // across policies.
    private void checkCurrentSessionForm(ThemeDisplay themeDisplay, TopupDto dto, String policyNo) throws Exception{
        //check wether current user already hav active form topup
        if(Validator.isNotNull(dto.getPolicyNo()) && !dto.getPolicyNo().equals(policyNo)){
            TopupLumpsum topup = null;
            try{
                topup = TopupLumpsumLocalServiceUtil.findBy(themeDisplay.getUserId(), dto.getPolicyNo(), WorkflowConstants.STATUS_DRAFT);
            }catch(Exception e){}

            if(topup != null){
                String errorMessage = TopupUtil.getMessage("error-exist-active-topup", new String[]{dto.getPolicyNo()}, themeDisplay.getLocale());
                throw new CommonException(errorMessage);
            }
        }
    }

    /**
     * Description : 
     * 1. Untuk single & dual pocket
     */
    private void checkSessionFundData(TopupDto dto, Locale locale) throws Exception{
        // Builds the selectable fund list only when the form has none yet. An existing list is
        // kept, and fundSelectAll then ends up false.
        boolean fundSelectAll = false;
        if(ListUtil.isEmpty(dto.getFunds())){

            List<FundDto> funds = new ArrayList<>();

            if(!dto.isDualPocket()){ //here "SINGLE"
                // Single pocket with draft funds: each product fund is marked selected only if a
                // draft fund has the same code, and draft values replace the defaults when one
                // exists.
                if(ListUtil.isNotEmpty(dto.getDraftFunds()) && ListUtil.isNotEmpty(dto.getProductFunds())) { // dalam session pernah di pilih

                    for (ParameterMaintenance pr : dto.getProductFunds()) {
                        List<TopupFund> matchFunds = dto.getDraftFunds().stream().filter(x -> x.getFundCode().equals(pr.getParamCode())).collect(Collectors.toList());
                        TopupFund draftFund = (ListUtil.isNotEmpty(matchFunds)) ? matchFunds.get(0) : null;
                        boolean isSelected = (draftFund != null);
                        Double origAllocation = TopupFormUtil.getOrigAllocation(dto.getCurrentFunds(), pr.getParamCode());
                        // Only current funds with allocation above 0 count as held. A product fund
                        // without one is marked additional.
                        List<FundDto> matchCurrFunds = dto.getCurrentFunds().stream().filter( x -> x.getFundCode().equals(pr.getParamCode()) && x.getAllocation().doubleValue() > 0).collect(Collectors.toList());
                        boolean isAdditional = (ListUtil.isEmpty(matchCurrFunds));
                        // Whether a product fund appears at all is decided by TopupUtil.isFundShow
                        // from the matching held funds and the parameter description.
                        boolean isFundShow = TopupUtil.isFundShow(matchCurrFunds, pr.getDescription());

                        if(isFundShow){
                            FundDto f = new FundDto(0, pr.getParamCode(), pr.getParamName(), 0D, origAllocation, 0D, null, null, isAdditional, isSelected); 
                            if(draftFund != null){
                                f = new FundDto(draftFund.getTopupFundId(), draftFund.getFundCode(), pr.getParamName(), draftFund.getAllocation(), origAllocation, 0D, draftFund.getFundAmount(), draftFund.getTotalUnit(), draftFund.getIsAdditional(), isSelected); 
                            }
                            funds.add(f);
                        }
                        
                    }

                    // With drafts, select-all is derived from the built list rather than forced to
                    // true.
                    fundSelectAll = TopupFormUtil.isSelectExistingFunds(funds);

                }else { // product funds

                    // Single pocket without drafts: held funds are copied with their current
                    // allocation and balance and marked selected. Other shown product funds get
                    // zero values, are marked additional and are not selected.
                    for (ParameterMaintenance pr : dto.getProductFunds()) {
                        List<FundDto> matchCurrFunds = dto.getCurrentFunds().stream().filter( x -> x.getFundCode().equals(pr.getParamCode()) && x.getAllocation().doubleValue() > 0).collect(Collectors.toList());
                        boolean isAdditional = (ListUtil.isEmpty(matchCurrFunds));  
                        boolean isFundShow = TopupUtil.isFundShow(matchCurrFunds, pr.getDescription());

                        if(isFundShow){                            
                            FundDto curFund = (ListUtil.isNotEmpty(matchCurrFunds)) ? matchCurrFunds.get(0) : null;
                            boolean isSelected = (curFund != null);
                            FundDto f = null;

                            if(curFund != null){ 
                                f = new FundDto(curFund.getTopupFundId(), curFund.getFundCode(), pr.getParamName(), curFund.getAllocation(), curFund.getAllocation(), curFund.getBalance(), curFund.getFundAmount(), curFund.getTotalUnit(), curFund.getIsAdditional(), isSelected);
                            }else {
                                f = new FundDto(0, pr.getParamCode(), pr.getParamName(), 0D, 0D, 0D, null, null, true, isSelected); 
                            }

                            funds.add(f);
                        }                        
                    }
                    fundSelectAll = true;
                }
            }else { //here "DUAL"
                // Dual pocket with drafts: only drafts with allocation above 0 whose code is still
                // a product fund are kept, and all of them are marked selected.
                if(ListUtil.isNotEmpty(dto.getDraftFunds())){
                    for (TopupFund draftFund : dto.getDraftFunds()) {
                        List<ParameterMaintenance> matchFunds = dto.getProductFunds().stream().filter(x -> x.getParamCode().equals(draftFund.getFundCode()) && draftFund.getAllocation() > 0).collect(Collectors.toList());                        
                        ParameterMaintenance pr = (ListUtil.isNotEmpty(matchFunds)) ? matchFunds.get(0) : null;
                        if(pr == null) continue; // no allocation, or no longer a product fund
                        Double origAllocation = TopupFormUtil.getOrigAllocation(dto.getCurrentFunds(), draftFund.getFundCode());
                        FundDto f = new FundDto(draftFund.getTopupFundId(), draftFund.getFundCode(), pr.getParamName(), draftFund.getAllocation(), origAllocation, 0D, draftFund.getFundAmount(), draftFund.getTotalUnit(), draftFund.getIsAdditional(), true);                        
                        funds.add(f);
                    }
                    fundSelectAll = TopupFormUtil.isSelectExistingFunds(funds);
                }else { 
                    fundSelectAll = true;
                    if(ListUtil.isNotEmpty(dto.getCurrentFunds())){
                        // Dual pocket without drafts: the list holds the same current fund objects
                        // whose allocation is above 0. Example: allocations 80, 20 and 0 keep the
                        // first two.
                        List<FundDto> currList = dto.getCurrentFunds().stream().filter(x -> x.getAllocation() > 0).collect(Collectors.toList());
                        funds = currList;
                    }

                }
            }

            dto.setFunds(funds);
            
        }  
        
        // Set on every call, even when the fund list above was left unchanged.
        dto.setFundSelectAll(fundSelectAll);

    }

    // Runs only when TopupUtil.isDev reports true for the request, and overwrites customer,
    // contact, plan, currency and pocket values with fixed ones. Any exception is ignored, so it
    // never stops the submit.
    private void checkDev(PortletRequest request, TopupDto dto, Locale locale){
        try{
            if(TopupUtil.isDev(request)){
                //testing values
                dto.setTicketNo("xxx-xxx-xxx");
                dto.setSubmitedDate(new Date());
                dto.setPlanCd("HONA");
                dto.setCustomerName("Test By Test");
                dto.setPolicyOwner("Test By Test");
                dto.setValues("test", dto.getPolicyNo(), "test@no-reply.com", "08123456789", "08123456789", "Test Street No. 1");
                dto.setCurrency(CurrencyEnum.IDR.getKey());
                dto.setFundSelectAll(true);
                dto.setPocket(PocketTypeEnum.SINGLE.getKey());
                // Fixed funds are added only when the API gave none: allocations 80 and 20 sum to
                // 100, and balances 123000 and 456000 sum to the lump sum of 579000 set below.
                if(ListUtil.isEmpty(dto.getCurrentFunds())){
                    String paramName = TopupUtil.getParamName("FUND_CODE", "ACRP", null);
                    String fundAmount1 = TopupUtil.toKursString(dto.getCurrency(), 123000D, false, null);
                    FundDto f1 = new FundDto(0, "ACRP", paramName, 80D, 80D, 123000D, fundAmount1, "1.000", false, true); 
                    dto.getCurrentFunds().add(f1);
                    paramName = TopupUtil.getParamName("FUND_CODE", "ATRP", null);
                    String fundAmount2 = TopupUtil.toKursString(dto.getCurrency(), 456000D, false, null);
                    FundDto f2 = new FundDto(0, "ATRP", paramName, 20D, 20D, 456000D, fundAmount2, "200", false, true); 
                    dto.getCurrentFunds().add(f2);
                }
                dto.setLumpsum("579000");
                dto.setUnitValue("2000");
            }
        }catch(Exception e){}
    }

}
