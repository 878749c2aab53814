/*
 * Drives step 2 of the top-up after a policy submit and a valid step 1. It renders the documents
 * page, then posts documents, tax answers, agreement and captcha as a resource request. The JSON
 * answer carries a status or an errorMessage. File parameters are numbered rows under a prefix,
 * with the row count under the name that ends in an underscore, and an "@" value points to a file
 * under FILES. Checks cover the stored TopupFile rows and their document library entries,
 * replacing and dropping rows on a later submit, refusals, a draft-and-cancel, and the captcha
 * image.
 */
package web.amfscp.pos.topuplumpsum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import api.common.amfscp.util.DocumentMediaUtil;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.model.TopupFile;
import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupFileLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.dto.TopupFileDto;

/** The step 2 page, its submit with documents and captcha, the captcha image. */
public class Step2Test extends PortalTestSupport {

	static final String FILES = "stubs/examples/files/";

	/**
	 * Two rows, the transfer proof and the identity card. These match the two document rows the
	 * page lists for the payment method chosen in step 1.
	 */
	static final String[] TRANSFER = {"paymentMethodFiles_", "2", "pmfParamId0", "801", "pmfCode0", "TRANSFER_PROOF",
		"pmfParamName0", "Proof of transfer", "pmfFileName0", "transfer-proof.pdf", "pmf0",
		"@" + FILES + "transfer-proof.pdf", "pmfParamId1", "802", "pmfCode1", "ID_CARD", "pmfParamName1",
		"Identity card", "pmfFileName1", "id-card.png", "pmf1", "@" + FILES + "id-card.png"};

	/**
	 * Foreign tax reporting for the US, the page's usaCountry, with a TIN and one Form W-9 row.
	 */
	static final String[] US_TAX = {"foreignTaxReport", "true", "tin", "123-45-6789", "taxCountry", "US",
		"taxReportUSAFiles_", "1", "trufParamId0", "601", "trufCode0", "W9", "trufParamName0", "Form W-9",
		"trufFileName0", "form-w9.pdf", "truf0", "@" + FILES + "form-w9.pdf"};

	/** Starts a top-up and passes step 1. */
	static void startTopup(PortalTestSupport test) throws Exception {
		test.action("/submit_policy", "policyNo", "510-000000101");
		test.action("/submit_step1", Step1Test.VALID);
	}

	/** Submits step 2 with the captcha the page shows and the agreement ticked. */
	static org.json.JSONObject submitStep2(PortalTestSupport test, String... params) throws Exception {
		// Fetching the image first sets the text that lastCaptcha returns, and the submit must
		// echo that text. pk ties the submit to the draft step 1 created.
		test.resourceResponse("/captcha");
		return test.resource("/submit_step2", with(with(params, "pk", String.valueOf(test.form().getTopupId())),
				"agreeTermAndCondition", "true", "captchaText", test.portal.lastCaptcha()));
	}

	private org.json.JSONObject submitStep2(String... params) throws Exception {
		return submitStep2(this, params);
	}

	/**
	 * Sorted, so the checks do not depend on the order in which rows come back.
	 */
	private static List<String> codes(List<TopupFile> files) {
		return files.stream().map(TopupFile::getCode).sorted().collect(Collectors.toList());
	}

	@Test
	public void step2PageSetsItsAttributes() throws Exception {
		// Before step 1 is passed, step 2 redirects.
		assertEquals("/redirect.jsp", render("/step2").view);
		startTopup(this);

		Page page = render("/step2");

		assertEquals("/step2.jsp", page.view);
		assertEquals("/documents/20121/30001/FormW9.pdf?download=true", page.get("w9FormUrl"));
		assertTrue(((String) page.get("taxAgreementFormUrl")).contains("Perorangan.pdf"));
		assertEquals("US", page.get("usaCountry"));
		@SuppressWarnings("unchecked")
		List<TopupFileDto> rows = (List<TopupFileDto>) page.get("paymentMethodFiles");
		assertEquals(Arrays.asList("Proof of transfer", "Identity card"),
				rows.stream().map(TopupFileDto::getParamName).collect(Collectors.toList()));
		assertEquals(3, ((List<?>) page.get("taxCountries")).size());
		assertTrue(((String) page.get("termsCondsJa")).startsWith("<p>I declare"));
		assertEquals(16384L, page.get("fileSizeLimit"));
		assertEquals(2, page.get("fstExpTimeout"));
		assertEquals(1, page.get("expTimeout"));
		assertEquals(Boolean.FALSE, page.get("drafted"));
	}

	@Test
	public void submitStep2StoresTheDocumentsThenReplacesOne() throws Exception {
		startTopup(this);

		// Both lists in one submit give three rows: two payment documents and the W-9.
		assertEquals(200, submitStep2(with(TRANSFER, US_TAX)).getInt("status"));

		TopupDto dto = form();
		TopupLumpsum draft = TopupLumpsumLocalServiceUtil.getTopupLumpsum(dto.getTopupId());
		// The step 2 save moves the draft to page 2 and stores the tax answers and the agreement.
		assertEquals(2, draft.getDraftPage());
		assertTrue(draft.getForeignTaxReport() && draft.getAgree());
		assertEquals("US", draft.getTaxCountry());
		assertEquals("123-45-6789", draft.getTin());
		List<TopupFile> rows = TopupFileLocalServiceUtil.findByTopupId(draft.getTopupId());
		assertEquals(Arrays.asList("ID_CARD", "TRANSFER_PROOF", "W9"), codes(rows));
		// Each row points to a library entry titled with its file name, inside a folder named
		// after the policy number and the draft id.
		for (TopupFile row : rows) {
			FileEntry fe = DocumentMediaUtil.getFileById(row.getFileEntryId());
			assertEquals(row.getFileName(), fe.getTitle());
			assertEquals("Topup Lumpsum/510-000000101_" + draft.getTopupId(), portal.documentLibraryPath(fe));
		}
		// Entry 0 is step 1's CREATE, so the step 2 save shows up as the second entry.
		assertEquals("UPDATE", AuditTrailLocalServiceUtil.entries().get(1).getAction());
		Page page = render("/step2");
		assertEquals(Boolean.TRUE, page.get("drafted"));
		TopupFileDto proof = dto.getPaymentMethodFiles().get(0);
		// The stored proof comes back as a PDF data URI the page can preview.
		assertTrue(proof.getBase64().startsWith("data:application/pdf;base64,"));

		TopupFileDto card = dto.getPaymentMethodFiles().get(1);
		// This submit switches the country to SG. It sends a new file for the proof in its
		// existing row, with its row and entry ids. It keeps the card by sending its row id and
		// name but no file.
		submitStep2("foreignTaxReport", "true", "tin", "S1", "taxCountry", "SG", "paymentMethodFiles_", "2",
				"pmfTopupFileId0", String.valueOf(proof.getTopupFileId()), "pmfFileEntryId0",
				String.valueOf(proof.getFileEntryId()), "pmfCode0", "TRANSFER_PROOF", "pmfFileName0",
				"transfer-proof-2.pdf", "pmf0", "@" + FILES + "transfer-proof-2.pdf", "pmfTopupFileId1",
				String.valueOf(card.getTopupFileId()), "pmfCode1", "ID_CARD", "pmfFileName1", card.getFileName());

		rows = TopupFileLocalServiceUtil.findByTopupId(draft.getTopupId());
		// the US document is dropped with the country; the proof is replaced in its own row
		assertEquals(Arrays.asList("ID_CARD", "TRANSFER_PROOF"), codes(rows));
		TopupFile newProof = TopupFileLocalServiceUtil.getTopupFile(proof.getTopupFileId());
		// The proof row keeps its id but points to a new entry, its stored name extends the
		// uploaded base name after an underscore, and the old entry is gone.
		assertNotEquals(proof.getFileEntryId(), newProof.getFileEntryId());
		assertTrue(newProof.getFileName().startsWith("transfer-proof-2_"));
		assertNull(DocumentMediaUtil.getFileById(proof.getFileEntryId()));
		// Sent without a file, the card keeps its entry.
		assertEquals(card.getFileEntryId(), TopupFileLocalServiceUtil.getTopupFile(card.getTopupFileId())
				.getFileEntryId());

		// a replacement the document library cannot store leaves the stored proof in place
		long stored = newProof.getFileEntryId();
		// Renaming the folder that holds the stored file on disk makes the next store fail. It is
		// renamed back before the assertions so that later checks still find it.
		java.io.File library = portal.documentLibraryFile(DocumentMediaUtil.getFileById(stored)).getParentFile();
		java.io.File away = new java.io.File(library.getPath() + ".off");
		assertTrue(library.renameTo(away));
		org.json.JSONObject failed = submitStep2("paymentMethodFiles_", "1", "pmfCode0", "TRANSFER_PROOF",
				"pmfFileName0", "transfer-proof.pdf", "pmf0", "@" + FILES + "transfer-proof.pdf");
		assertTrue(away.renameTo(library));
		// The failed store answers with a general message, while the proof row and its file stay
		// as they were.
		assertEquals("Your top-up could not be processed. Please try again.", failed.getString("errorMessage"));
		assertEquals(stored, TopupFileLocalServiceUtil.getTopupFile(proof.getTopupFileId()).getFileEntryId());
		assertNotNull(DocumentMediaUtil.getFileById(stored));
	}

	@Test
	public void submitStep2Refusals() throws Exception {
		startTopup(this);
		// 197 letters plus ".pdf" make 201 characters, one over the limit of 200.
		char[] longName = new char[197];
		Arrays.fill(longName, 'a');
		// In case 1, large-scan.png is uploaded as the identity card, so the message names that
		// row.
		String[][] cases = {
			with(TRANSFER, "pmfFileName0", new String(longName) + ".pdf"),
			with(TRANSFER, "pmf1", "@" + FILES + "large-scan.png"),
		};
		assertEquals("The file name may be at most 200 characters long.",
				submitStep2(cases[0]).getString("errorMessage"));
		assertEquals("The file for Identity card is larger than allowed.",
				submitStep2(cases[1]).getString("errorMessage"));
		// With a valid captcha, only the unticked agreement fails. The next call ticks it but
		// sends a wrong captcha.
		resourceResponse("/captcha");
		assertEquals("Please agree to the terms and conditions.", resource("/submit_step2", with(TRANSFER,
				"captchaText", portal.lastCaptcha())).getString("errorMessage"));
		assertEquals("The captcha text is wrong. Please try again.", resource("/submit_step2", with(TRANSFER,
				"agreeTermAndCondition", "true", "captchaText", "WRONG")).getString("errorMessage"));
		// None of the refused submits stored a document.
		assertTrue(TopupFileLocalServiceUtil.findByTopupId(form().getTopupId()).isEmpty());

		// a document row of sari's draft 900 is not loaded into this form
		TopupFile others = TopupFileLocalServiceUtil.createTopupFile(990);
		// A row of draft 900 that points at the existing W-9 template file. Sending its id 990 in
		// this form is refused.
		others.setTopupId(900);
		others.setFileName("FormW9.pdf");
		others.setFileEntryId(DLAppLocalServiceUtil.getFileEntry(20121, DLAppLocalServiceUtil.getFolder(20121, 0,
				"Tax Report Template").getFolderId(), "FormW9.pdf").getFileEntryId());
		TopupFileLocalServiceUtil.updateTopupFile(others);
		assertEquals("The document does not belong to this top-up.", submitStep2("paymentMethodFiles_", "1",
				"pmfTopupFileId0", "990", "pmfCode0", "W9", "pmfFileName0", "FormW9.pdf").getString("errorMessage"));
	}

	@Test
	public void draftWithCancelSkipsAgreementAndCaptchaAndClearsTheForm() throws Exception {
		startTopup(this);
		long topupId = form().getTopupId();

		// Draft plus cancel succeeds without agreement or captcha, stores both payment documents
		// and empties the form.
		assertEquals(200, resource("/submit_step2", with(TRANSFER, "pk", String.valueOf(topupId), "isDraft", "true",
				"isCancel", "true")).getInt("status"));

		assertNull(form());
		assertEquals(2, TopupFileLocalServiceUtil.findByTopupId(topupId).size());
	}

	@Test
	public void captchaImageShowsTheTextThatIsChecked() throws Exception {
		startTopup(this);

		// Fetching the image sets a new captcha text.
		byte[] png = resourceResponse("/captcha").getContentAsByteArray();

		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
		// The text is five characters long, and echoing it lets the submit pass.
		assertEquals(5, portal.lastCaptcha().length());
		assertEquals(200, resource("/submit_step2", with(TRANSFER, "agreeTermAndCondition", "true", "captchaText",
				portal.lastCaptcha())).getInt("status"));
	}
}
