/*
 * Builds a PDF summary of one top-up request from a TopupDto and returns it as a File.
 * generateDipcadFile sets the shared locale, yes/no labels and row counter, then calls the section
 * builders in a fixed order: holder data, top-up request, fund allocation, tax report, document
 * checklist. Each builder appends numbered PdfContent rows to one list. That list is passed, with
 * a statement block, a title and two subheaders, to ReportPdfUtils.createPdfFile. The helpers read
 * the static fields, so they only give correct output after generateDipcadFile has set them for
 * the current call. Any exception is logged and null is returned.
 */
package web.amfscp.pos.topuplumpsum.util;

import amfscp.report.generator.api.ReportPdfUtils;
import amfscp.report.generator.dto.CustomContent;
import amfscp.report.generator.dto.CustomContentHeader;
import amfscp.report.generator.dto.DocumentContent;
import amfscp.report.generator.dto.PdfContent;

import api.common.amfscp.constants.CommonConstants;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletRequest;

import svc.amfs.product.model.Product;
import svc.amfs.product.service.ProductLocalServiceUtil;

import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.dto.TopupFileDto;
import web.amfscp.pos.topuplumpsum.enums.CurrencyEnum;
import web.amfscp.pos.topuplumpsum.enums.PaymentMethodEnum;
import web.amfscp.pos.topuplumpsum.enums.TaxCountriesEnum;

public class TopupDipcadUtil{
	
	private static Log log = LogFactoryUtil.getLog(TopupDipcadUtil.class);
	/**
	 * Running row number given to each PdfContent. It is reset to 0 for every document and read
	 * and incremented across all section builders.
	 */
	private static int number = 0;
	/**
	 * The yes and no labels are localized again on each call. Both the tax-report answer and the
	 * document checklist use them.
	 */
	private static String ANSWER_YES = "";
	private static String ANSWER_NO = "";
	private static Locale locale = null;
	/**
	 * The {0} placeholder is filled with a plain String.replace, not MessageFormat, so any other
	 * braces in the label are left as they are.
	 */
	private static String STATEMENT_HTML="<p style=\"text-align: center;font-weight: bold;margin-bottom:10px;\">{0}</p>";
	
	// synchronized: the counter, locale and yes/no labels above are shared by every caller
	public static synchronized File generateDipcadFile(PortletRequest request, TopupDto dto) {
		try {
			// If the request has no THEME_DISPLAY attribute, the next line throws. The catch below
			// turns that into a null result.
			ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
			// These statics must be set before any add* helper runs, because every helper reads
			// them instead of taking parameters.
			locale = themeDisplay.getLocale();
			ANSWER_YES = getLabel("pdf-yes", locale);
			ANSWER_NO = getLabel("pdf-no", locale);
			
			List<String> subheaders = new ArrayList<String>();
			String subheader1 = TopupUtil.getMessage("pdf-subheader1", new String[] {dto.getPolicyNo()}, locale);
			subheaders.add(subheader1);
			String subheader2 = TopupUtil.getMessage("pdf-subheader2", new String[] {dto.getTicketNo()}, locale);
			subheaders.add(subheader2);
			
			// The list of extra input streams stays empty, so the PDF is built from the content
			// rows and the statement only.
			List<InputStream> stream = new ArrayList<>();
			List<PdfContent> contents = new ArrayList<PdfContent>();
			// Resetting the counter makes numbering start again at 1 for each document, so numbers
			// left over from an earlier call are not carried over.
			number = 0; 
			// The call order sets both the section order in the PDF and the row numbers.
			// Reordering these calls renumbers every row.
			addCustomerData(dto, contents);
			addTopupData(dto, contents);
			addFundData(dto, contents);
			addTaxReportData(dto, contents);
			addDocuments(dto, contents);
			
			String statementHeader = STATEMENT_HTML.replace("{0}", getLabel("pdf-statement", locale));
			// The statement body comes from web content titled "topup-statement" and is appended
			// after the centered bold heading.
			String termsCondsJa = TopupUtil.getWebContentByTitle("topup-statement", themeDisplay);			
			String statements = statementHeader.concat(termsCondsJa);
			return ReportPdfUtils.createPdfFile(contents, stream, statements, getLabel("pdf-title", locale), subheaders);
		}
		catch (Exception e) {
			// Callers receive null on any failure, including label, product or date lookups, so
			// they must check the result.
			log.error(e);
		}
		return null;
	}
	
	private static void addCustomerData(TopupDto dto, List<PdfContent> contents) throws Exception {
		// After the reset, the rows here are numbered 1 (title) through 5 (email), and the product
		// row becomes 6.
		contents.add(new PdfContent(++number, getLabel("pdf-holder-data", locale), "", PdfContent.TYPE_TITLE));
		contents.add(new PdfContent(++number, getLabel("pdf-holder-name", locale), dto.getCustomerName(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		contents.add(new PdfContent(++number, getLabel("pdf-phone-no", locale), dto.getMobilePhoneNo(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		contents.add(new PdfContent(++number, getLabel("pdf-address", locale), dto.getAddress(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		contents.add(new PdfContent(++number, getLabel("pdf-email", locale), dto.getEmail(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		List<Product> products = ProductLocalServiceUtil.getProductByPlanCode(dto.getPlanCd());
		// Only the first product found for the plan code is used. When none exists, the cell shows
		// "-".
		String productName = ListUtil.isNotEmpty(products) ? products.get(0).getProductName() : "-";
		contents.add(new PdfContent(++number, getLabel("pdf-product-name", locale), productName, PdfContent.TYPE_ALIGN_HORIZONTAL));
	}
	
	private static void addTopupData(TopupDto dto, List<PdfContent> contents) throws Exception {
		// This title takes the current number without incrementing. In the example above it shares
		// number 6 with the product row.
		contents.add(new PdfContent(number, getLabel("pdf-topup-request", locale), "", PdfContent.TYPE_TITLE));
				
		// The pattern is chosen by comparing the locale language with CommonConstants.ID_LOCALE.
		// The quoted words are literal text, so the output looks like "05 Maret 2024, Jam 14:30"
		// in that language.
		String dipcadFmt = locale.getLanguage().equals(CommonConstants.ID_LOCALE.getLanguage()) ? "dd MMMM yyyy, 'Jam' HH:mm" : "dd MMMM yyyy, 'Hours' HH:mm";
		String submitedDate = TopupUtil.formatDate(dto.getSubmitedDate(), dipcadFmt, locale);
		contents.add(new PdfContent(++number, getLabel("pdf-submit-date", locale), submitedDate, PdfContent.TYPE_ALIGN_HORIZONTAL));
		// The nominal is formatted in the request's own currency, while the salary row below is
		// always formatted as IDR.
		contents.add(new PdfContent(++number, getLabel("pdf-nominal", locale), TopupUtil.toSimpleCurrency(dto.getCurrency(), dto.getNominal(),locale), PdfContent.TYPE_ALIGN_HORIZONTAL));
		String reasonStr = TopupUtil.getParamName("TOPUP_REASON", dto.getReason(), locale);
		contents.add(new PdfContent(++number, getLabel("pdf-reason", locale), reasonStr, PdfContent.TYPE_ALIGN_HORIZONTAL));
		// The note row, and its number, appear only when a reason note is present. As a result,
		// the numbers of later rows shift by one when it is present.
		if (Validator.isNotNull(dto.getReasonNote())) {
			contents.add(new PdfContent(++number, getLabel("pdf-reason-note", locale), dto.getReasonNote(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		}
		String incomeStr = TopupUtil.getParamName("TOPUP_INCOME_SOURCE", dto.getIncomeSource(), locale);
		contents.add(new PdfContent(++number, getLabel("pdf-income", locale), incomeStr, PdfContent.TYPE_ALIGN_HORIZONTAL));
		if (Validator.isNotNull(dto.getIncomeNote())) {
			contents.add(new PdfContent(++number, getLabel("pdf-income-note", locale), dto.getIncomeNote(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		}
		contents.add(new PdfContent(++number, getLabel("pdf-sallary", locale), TopupUtil.toSimpleCurrency(CurrencyEnum.IDR.getKey(), dto.getSallary(), locale), PdfContent.TYPE_ALIGN_HORIZONTAL));
		contents.add(new PdfContent(++number, getLabel("pdf-job", locale), dto.getJob(), PdfContent.TYPE_ALIGN_HORIZONTAL));
						
		// The payment method code is first mapped to a message key and then localized, so the row
		// shows text rather than the code.
		String paymentMsgKey = PaymentMethodEnum.getMsgKey(dto.getPaymentMethod());
		String paymentStr = getLabel(paymentMsgKey, locale);
		contents.add(new PdfContent(++number, getLabel("pdf-payment", locale), paymentStr, PdfContent.TYPE_ALIGN_HORIZONTAL));
	}
	
	
	private static void addFundData(TopupDto dto, List<PdfContent> contents) throws Exception {
		List<FundDto> selectedFunds = dto.getSelectedFunds();
		// With no selected funds, no table is added and the counter stays unchanged.
		if (ListUtil.isNotEmpty(selectedFunds)) {
			List<CustomContentHeader> listHdr = new ArrayList<CustomContentHeader>();
			listHdr.add(new CustomContentHeader(1, getLabel("pdf-fund-code", locale), 100, true));
			listHdr.add(new CustomContentHeader(2, getLabel("pdf-fund-name", locale), 400));
			listHdr.add(new CustomContentHeader(3, getLabel("pdf-percentage", locale), 100));
						
			List<List<String>> listData = new ArrayList<List<String>>();
			for(FundDto f : selectedFunds) {
				// The allocation is truncated to an int before "%" is appended, so 33.7 becomes
				// "33%", and a null allocation becomes "0%".
				listData.add(Arrays.asList(f.getFundCode(), f.getFundName(locale), (Validator.isNotNull(f.getAllocation()) ? String.valueOf(f.getAllocation().intValue()).concat("%") : "0%")));
			}
			
			CustomContent custom = new CustomContent(getLabel("pdf-allocation", locale), listHdr, listData);
			// The table row reuses the current number without incrementing it.
			contents.add(new PdfContent(number, custom));
		}
	}
	
	private static void addTaxReportData(TopupDto dto, List<PdfContent> contents) throws Exception {
		contents.add(new PdfContent(++number, getLabel("pdf-tax-report-title", locale), "", PdfContent.TYPE_TITLE));

		String foreignTaxReportStr = dto.getForeignTaxReport() ? ANSWER_YES : ANSWER_NO;
		contents.add(new PdfContent(++number, getLabel("pdf-tax-report", locale), foreignTaxReportStr, PdfContent.TYPE_ALIGN_HORIZONTAL));
		
		// Country and TIN rows appear only when foreign tax reporting was answered yes.
		if (dto.getForeignTaxReport()) {
			String country = TopupUtil.getParamName("TAX_COUNTRY", dto.getTaxCountry(), locale);
			contents.add(new PdfContent(++number, getLabel("pdf-country", locale), country, PdfContent.TYPE_ALIGN_HORIZONTAL));
			contents.add(new PdfContent(++number, getLabel("pdf-tin", locale), dto.getTin(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		}
	}
	
	private static void addDocuments(TopupDto dto, List<PdfContent> contents) throws Exception {
		
		List<DocumentContent> listDoc = new ArrayList<DocumentContent>();
		
		addFiles(dto.getPaymentMethodFiles(), dto.getPaymentMethod(), listDoc);
		
		// Only one tax file group goes into the checklist: USA files when the country key equals
		// the USA key, otherwise non-USA files.
		if (dto.getForeignTaxReport()) {
			if (dto.getTaxCountry().equals(TaxCountriesEnum.USA.getKey())) {
				addFiles(dto.getTaxReportUSAFiles(), "TAX_REPORT_USA", listDoc);
			} 
			else {
				addFiles(dto.getTaxReportNonUSAFiles(), "TAX_REPORT_NON_USA", listDoc);
			}
		}

		// The documents title and checklist are added only when at least one file row was
		// collected from the groups above.
		if (ListUtil.isNotEmpty(listDoc)) {
			contents.add(new PdfContent(++number, getLabel("pdf-document-title", locale), "", PdfContent.TYPE_TITLE));
			contents.add(new PdfContent(++number, listDoc));
		}
	}
		
	/**
	 * Adds one checklist row per file, named by the file's code in the given parameter group. The
	 * answer is yes when a new file is attached or a stored entry id is positive. A failure is
	 * logged with only its message, and rows added before the failure are kept.
	 */
	private static void addFiles(List<TopupFileDto> files, String groupCode, List<DocumentContent> listDoc) {
		try {
			if(ListUtil.isNotEmpty(files)) {
				for (TopupFileDto x : files) {
					String paramName = TopupUtil.getParamName(groupCode, x.getCode(), locale);
					String answer = "";
					if (Validator.isNotNull(x.getFile()) || x.getFileEntryId() > 0)
						answer = ANSWER_YES;
					else
						answer = ANSWER_NO;
					listDoc.add(new DocumentContent(paramName, answer));
				}
			}
		}
		catch(Exception e) {
			log.error("addFilesRow error: " + e.getMessage());
		}
	}
	
	/**
	 * The locale parameter hides the static field of the same name, and every caller passes that
	 * static field.
	 */
	private static String getLabel(String key, Locale locale) {
		return TopupUtil.getMessage(key, null, locale);
	}
	
}
