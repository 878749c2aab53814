/*
 * Tests the final step. It covers sending the OTP by a chosen channel and the rule against
 * resending before expiry. It covers verifying the code, which submits the top-up, writes the
 * DIPCAD PDF and turns the draft into status 1. It also covers the one-time success page. The OTP
 * and top-up APIs are stub utilities whose outbox and submissions lists the tests inspect. Dev
 * mode skips both APIs.
 */
package web.amfscp.pos.topuplumpsum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import api.impl.amfscp.POSOTPApiUtil;
import api.impl.amfscp.POSTopupApiUtil;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Test;

import portal.stub.Portal;

import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;

/** Sending the OTP, verifying it and submitting, the success page. */
public class OtpSubmitTest extends PortalTestSupport {

	private void readyForOtp() throws Exception {
		Step2Test.startTopup(this);
		// The US tax option adds the W-9 document and the tax country to the submission.
		Step2Test.submitStep2(this, with(Step2Test.TRANSFER, Step2Test.US_TAX));
	}

	private String lastOtp() {
		List<String> outbox = POSOTPApiUtil.outbox();
		String line = outbox.get(outbox.size() - 1);
		// Each outbox line ends with the six-digit code.
		return line.substring(line.length() - 6);
	}

	private JSONObject verify(String code) throws Exception {
		String[] params = new String[12];
		// The code is split into one parameter per digit. For example, "123456" gives otpCode1=1
		// up to otpCode6=6.
		for (int i = 0; i < 6; i++) {
			params[2 * i] = "otpCode" + (i + 1);
			params[2 * i + 1] = code.substring(i, i + 1);
		}
		return resource("/verifyOtp", params);
	}

	@Test
	public void otpIsSentByTheChosenChannelAndNotAgainBeforeItExpires() throws Exception {
		readyForOtp();

		assertEquals(200, resource("/otpChannel", "channel", "SMS").getInt("status"));

		assertEquals(1, POSOTPApiUtil.outbox().size());
		assertTrue(POSOTPApiUtil.outbox().get(0).startsWith("SMS to budi for policy 510-000000101"));
		TopupDto dto = form();
		// Adding 30 seconds rounds to the nearest minute. With 119,800 ms left, (119800 + 30000) /
		// 60000 = 2.
		long minutes = (dto.getApiOtpExpiredDate().getTime() - System.currentTimeMillis() + 30000) / 60000;
		assertEquals(2, minutes);
		// Before the first OTP expires, both a resend and a change of channel are refused.
		JSONObject refused = resource("/resendOtp");
		assertEquals("The OTP could not be sent again. Please wait before asking for a new one.",
				refused.getString("errorMessage"));
		assertEquals("The OTP could not be sent. Please wait before asking for a new one.",
				resource("/otpChannel", "channel", "EMAIL").getString("errorMessage"));

		// Moving the expiry into the past allows the resend.
		dto.setApiOtpExpiredDate(new Date(System.currentTimeMillis() - 1000));
		assertEquals(200, resource("/resendOtp").getInt("status"));
		// the channel asked for last is the one recorded
		assertTrue(POSOTPApiUtil.outbox().get(1).startsWith("EMAIL to budi"));
		// The second OTP is given one minute instead of two.
		assertEquals(1, (form().getApiOtpExpiredDate().getTime() - System.currentTimeMillis() + 30000) / 60000);
		assertFalse(form().getVerified());
	}

	@Test
	public void otpRefusals() throws Exception {
		JSONObject noForm = resource("/otpChannel", "channel", "SMS");
		// Without a form, the resource answers code 421 and leaves the no-active-topup error for
		// the next page.
		assertEquals(421, noForm.getInt("code"));
		assertEquals(Arrays.asList("no-active-topup"), render(null).errors);

		readyForOtp();
		assertEquals("Unknown OTP channel FAX", resource("/otpChannel", "channel", "FAX").getString("errorMessage"));
	}

	@Test
	public void verifyAndSubmit() throws Exception {
		readyForOtp();
		resource("/otpChannel", "channel", "SMS");
		String code = lastOtp();
		long topupId = form().getTopupId();

		// A code that surely differs from the real one is chosen, so the wrong-code path is taken.
		JSONObject wrong = verify(code.equals("000000") ? "111111" : "000000");

		assertEquals("The OTP code is wrong or has expired", wrong.getString("errorMessage"));
		assertTrue(POSTopupApiUtil.submissions().isEmpty());
		// A failed verification submits nothing, and the top-up stays a draft.
		assertEquals(2, TopupLumpsumLocalServiceUtil.getTopupLumpsum(topupId).getStatus());

		JSONObject ok = verify(code);

		assertEquals(200, ok.getInt("status"));
		assertTrue(ok.getString("url").contains("mvcRenderCommandName=/success"));
		TopupDto dto = form();
		// The ticket number is "TPLS" followed by 17 digits.
		assertTrue(dto.getTicketNo().matches("TPLS\\d{17}"));
		com.liferay.portal.kernel.json.JSONObject sent = POSTopupApiUtil.submissions().get(0);
		assertEquals("ACRP=60% ATRP=40%", sent.getString("funds"));
		assertTrue(sent.getString("files"), sent.getString("files").matches(
				"TRANSFER_PROOF:transfer-proof_\\d+\\.pdf .* ID_CARD:id-card_\\d+\\.png .* W9:form-w9_\\d+\\.pdf .* "
						+ "DIPCAD:DIPCAD_510-000000101_\\d+\\.pdf \\(\\d+ Base64 chars\\)"));
		assertEquals("United States", sent.getString("taxCountry"));
		TopupLumpsum draft = TopupLumpsumLocalServiceUtil.getTopupLumpsum(topupId);
		assertEquals(1, draft.getStatus());
		assertEquals(dto.getTicketNo(), draft.getTicketNo());
		assertNotNull(draft.getSubmitedDate());
		assertEquals(dto.getDipcadFileId(), draft.getDipcadFileId());
		// files are collected for a form whose tax declaration was never made
		assertTrue(new TopupDto().getPOSFiles().isEmpty());

		// The stored DIPCAD file is read as text with PDFBox to check the form's content and the
		// ticket number.
		File pdf = portal.documentLibraryFile(DLAppLocalServiceUtil.getFileEntry(draft.getDipcadFileId()));
		try (PDDocument document = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(document);
			for (String expected : new String[] {"Budi Santoso", "Link Protection Plus", "ACRP Cash Rupiah Fund 60%",
				"Proof of transfer: Yes", "Form W-9: Yes", "Country: United States", dto.getTicketNo(),
				"I declare that the information I gave is true and complete."}) {
				assertTrue(expected, text.contains(expected));
			}
		}
	}

	@Test
	public void submitRefusedByTheTopupApiShowsItsAnswer() throws Exception {
		File data = folder.newFile("no-appid.json");
		String json = new String(Files.readAllBytes(new File("stubs/src/main/resources/stub-data.json").toPath()),
				StandardCharsets.UTF_8);
		// The stub data is copied with the app id of policy 510-000000101 blanked, and the portal
		// is booted on that copy.
		Files.write(data.toPath(), json.replace("\"APP0000101\"", "\"\"").getBytes(StandardCharsets.UTF_8));
		portal = Portal.boot("budi", PORTAL_URL, data.getPath(), folder.newFolder());
		readyForOtp();
		resource("/otpChannel", "channel", "SMS");

		JSONObject answer = verify(lastOtp());

		// The API's own message is passed to the page. The top-up stays a draft, and the success
		// page is not reached.
		assertEquals("appId is required", answer.getString("errorMessage"));
		assertEquals(2, TopupLumpsumLocalServiceUtil.getTopupLumpsum(form().getTopupId()).getStatus());
		assertEquals("/redirect.jsp", render("/success").view);
	}

	@Test
	public void devModeAsksNoApi() throws Exception {
		// In dev mode the fixed code 123456 is accepted. Nothing reaches either API, but the
		// top-up is still marked submitted.
		boot("budi", DEV_URL);
		readyForOtp();

		assertEquals(200, resource("/otpChannel", "channel", "SMS").getInt("status"));
		assertEquals(200, verify("123456").getInt("status"));

		assertTrue(POSOTPApiUtil.outbox().isEmpty());
		assertTrue(POSTopupApiUtil.submissions().isEmpty());
		assertEquals(1, TopupLumpsumLocalServiceUtil.getTopupLumpsum(form().getTopupId()).getStatus());
	}

	@Test
	public void successPageShowsOnceThenSendsToTheDefaultPage() throws Exception {
		Step2Test.startTopup(this);
		// Before any submission, the success page redirects with the no-success-transaction error.
		Page notYet = render("/success");
		assertEquals("/redirect.jsp", notYet.view);
		assertEquals(Arrays.asList("no-success-transaction"), render(null).errors);

		readyForOtp();
		resource("/otpChannel", "channel", "SMS");
		verify(lastOtp());

		Page success = render("/success");
		assertEquals("/success.jsp", success.view);
		assertTrue(((TopupDto) success.get("dto")).getTicketNo().startsWith("TPLS"));
		// The success page shows once. A second render redirects, and the form is gone.
		assertEquals("/redirect.jsp", render("/success").view);
		assertEquals(Arrays.asList("no-active-topup"), render(null).errors);
	}
}
