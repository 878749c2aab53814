/*
 * Tests the life of saved drafts. It covers the JSON draft list per user, cancelling a draft
 * completely or switching to another policy while keeping it, and re-uploading a document of a
 * stored draft. It also runs the scheduled removal of expired drafts. Drafts are built through the
 * step helpers of Step2Test. After each operation the tests check the stored TopupLumpsum,
 * TopupFund and TopupFile rows, the document library entries and folders, and the audit trail.
 */
package web.amfscp.pos.topuplumpsum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;

import api.common.amfscp.util.DocumentMediaUtil;
import api.impl.amfscp.POSTopupApiUtil;
import svc.amfscp.audittrail.dto.AuditTrailDto;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.model.TopupFile;
import svc.amfscp.pos.topuplumpsum.service.TopupFileLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.service.TopupFundLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;
import web.amfscp.pos.topuplumpsum.util.TopupReuploadUtil;

/** Listing drafts, cancelling or switching, re-uploading documents, removing expired drafts. */
public class DraftsTest extends PortalTestSupport {

	/**
	 * A transfer submission of step 2 stores two documents, the ID card and the transfer proof,
	 * under a draft of policy 510-000000101.
	 */
	private long draftWithDocuments() throws Exception {
		Step2Test.startTopup(this);
		Step2Test.submitStep2(this, Step2Test.TRANSFER);
		return form().getTopupId();
	}

	private static List<String> policies(JSONArray list) {
		// Each list row is read as a map, and only its policyNo is kept, in list order.
		return list.toList().stream().map(row -> (String) ((java.util.Map<?, ?>) row).get("policyNo"))
				.collect(Collectors.toList());
	}

	@Test
	public void draftsOfTheUserAreListed() throws Exception {
		action("/submit_policy", "policyNo", "300-000000103");
		action("/submit_step1", with(Step1Test.VALID, "nominal", "250,00", "isDraft", "true", "isCancel", "true",
				"fundCode0", "UDEQ", "allocation0", "70", "fundCode1", "UDBF", "allocation1", "30"));
		draftWithDocuments();

		// The /draft resource answers a JSON object whose list holds one row per draft of the
		// signed-in user.
		JSONArray list = resource("/draft").getJSONArray("list");

		assertEquals(Arrays.asList("300-000000103", "510-000000101"), policies(list));
		org.json.JSONObject usd = list.getJSONObject(0);
		// The nominal was entered as "250,00", with a comma for decimals, and is listed as "$
		// 250".
		assertEquals("$ 250", usd.getString("nominal"));
		assertTrue(usd.getString("lumpsum").startsWith("$ "));
		// A rupiah lumpsum of 2550500.0000 is formatted with dots for thousands and a comma before
		// two decimals, giving "IDR 2.550.500,00".
		assertEquals("IDR 2.550.500,00", list.getJSONObject(1).getString("lumpsum"));
		assertTrue(usd.getLong("sortDate") > 0);

		// The second user sees only draft 900 from the stub data. Once that draft is set to status
		// 1 it is no longer a draft, and the list is empty.
		portal.signIn("sari");
		assertEquals(Arrays.asList("510-000000201"), policies(resource("/draft").getJSONArray("list")));
		TopupLumpsumLocalServiceUtil.getTopupLumpsum(900).setStatus(1);
		assertEquals(0, resource("/draft").getJSONArray("list").length());
	}

	@Test
	public void cancelRemovesTheDraftCompletelyAndSwitchKeepsIt() throws Exception {
		long topupId = draftWithDocuments();
		List<TopupFile> files = TopupFileLocalServiceUtil.findByTopupId(topupId);
		assertEquals(2, files.size());

		// Cancelling with newPolicyNo answers an action URL that submits the new policy. It clears
		// the form but keeps the stored draft.
		String switched = action("/cancel", "newPolicyNo", "300-000000103");

		assertTrue(switched, switched.contains("p_p_lifecycle=1") && switched.contains("javax.portlet.action="
				+ "/submit_policy") && switched.contains("policyNo=300-000000103"));
		assertNull(form());
		assertNotNull(TopupLumpsumLocalServiceUtil.getTopupLumpsum(topupId));

		action("/submit_policy", "policyNo", "510-000000101");
		// Without newPolicyNo, cancelling deletes the draft with its funds, files, document
		// entries and folder.
		assertEquals(REDIRECT, action("/cancel"));

		assertNull(form());
		assertTrue(TopupLumpsumLocalServiceUtil.findBy(30101, null, null, null, -1, -1, -1, null).isEmpty());
		assertTrue(TopupFundLocalServiceUtil.findByTopupId(topupId).isEmpty());
		assertTrue(TopupFileLocalServiceUtil.findByTopupId(topupId).isEmpty());
		for (TopupFile file : files) {
			assertNull(DocumentMediaUtil.getFileById(file.getFileEntryId()));
		}
		// A draft's documents sit in a folder named policyNo_topupId under the "Topup Lumpsum"
		// folder. Reaching the catch block proves that folder is gone.
		long topupFolderId = DLAppLocalServiceUtil.getFolder(20121, 0, "Topup Lumpsum").getFolderId();
		try {
			DLAppLocalServiceUtil.getFolder(20121, topupFolderId, "510-000000101_" + topupId);
			fail("the draft's folder is left");
		} catch (com.liferay.document.library.kernel.exception.NoSuchFolderException e) {
			// removed
		}
		List<String> deleted = AuditTrailLocalServiceUtil.entries().stream().filter(e -> e.getAction().equals("DELETE"))
				.map(AuditTrailDto::getClassName).collect(Collectors.toList());
		// The deletes are audited in order: both files first, then both funds, then the top-up
		// itself.
		assertEquals(Arrays.asList("TopupFile", "TopupFile", "TopupFund", "TopupFund", "TopupLumpsum"), deleted);
		assertEquals("/redirect.jsp", render("/step1").view);
	}

	@Test
	public void reuploadReplacesADocumentAndSubmitsAgain() throws Exception {
		long topupId = draftWithDocuments();
		TopupFile card = TopupFileLocalServiceUtil.findByTopupId_Group_Code(topupId, "TOPUP_PAY_OPT_1", "ID_CARD");
		TopupFile proof = TopupFileLocalServiceUtil.findByTopupId_Group_Code(topupId, "TOPUP_PAY_OPT_1",
				"TRANSFER_PROOF");
		long oldProofEntry = proof.getFileEntryId();

		// The re-upload request is built by hand. pk is the draft id, paymentMethodFiles_ is the
		// number of rows, and row 0 gives the document code, file name and upload part pmf0.
		MockActionRequest request = new MockActionRequest();
		java.util.Map<String, String[]> params = new java.util.HashMap<>();
		params.put("pk", new String[] {String.valueOf(topupId)});
		params.put("paymentMethodFiles_", new String[] {"1"});
		params.put("pmfCode0", new String[] {"TRANSFER_PROOF"});
		params.put("pmfFileName0", new String[] {"transfer-proof-2.pdf"});
		java.io.File upload = new java.io.File(folder.newFolder(), "transfer-proof-2.pdf");
		java.nio.file.Files.copy(new java.io.File(Step2Test.FILES + "transfer-proof-2.pdf").toPath(), upload.toPath());
		portal.prepareRequest(request, params, java.util.Collections.singletonMap("pmf0", upload));

		TopupReuploadUtil.reuploadTopup(request);

		// The TopupFile fetched before the re-upload is read again. The test therefore relies on
		// the service handing back the stored instance.
		assertTrue(proof.getFileEntryId() != oldProofEntry);
		// The stored name gains "_" plus digits before its extension.
		assertTrue(proof.getFileName().startsWith("transfer-proof-2_"));
		assertNull(DocumentMediaUtil.getFileById(oldProofEntry));
		assertNotNull(DocumentMediaUtil.getFileById(card.getFileEntryId()));
		// The resubmission carries the reupload flag and lists the new proof before the untouched
		// ID card.
		com.liferay.portal.kernel.json.JSONObject sent = POSTopupApiUtil.submissions().get(0);
		assertTrue(sent.getBoolean("reupload"));
		assertTrue(sent.getString("files"), sent.getString("files").matches(
				"TRANSFER_PROOF:transfer-proof-2_\\d+\\.pdf .* ID_CARD:id-card_\\d+\\.png .*"));

		// W9 is not a document of this draft, so the re-upload is refused before any file is
		// needed.
		params.put("pmfCode0", new String[] {"W9"});
		assertRefused(request, params, "error-topup-file-not-exist");
		// An unknown pk is refused with error-topup-null, even though the W9 code is still set.
		params.put("pk", new String[] {"999999"});
		assertRefused(request, params, "error-topup-null");
	}

	private void assertRefused(MockActionRequest request, java.util.Map<String, String[]> params, String message)
			throws Exception {
		// No files are attached, so each refusal must come from the parameters alone.
		portal.prepareRequest(request, params, java.util.Collections.emptyMap());
		try {
			TopupReuploadUtil.reuploadTopup(request);
			fail("accepted " + params);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void scheduledListenerRemovesExpiredDraftsOnly() throws Exception {
		long fresh = draftWithDocuments();

		// This runs the scheduled listener once. The fresh draft is kept, while the stub's old
		// draft 900 of user 30102 is deleted.
		portal.fireScheduled();

		assertNotNull(TopupLumpsumLocalServiceUtil.getTopupLumpsum(fresh));
		assertTrue(TopupLumpsumLocalServiceUtil.findBy(30102, null, null, null, -1, -1, -1, null).isEmpty());
		AuditTrailDto audit = AuditTrailLocalServiceUtil.entries().get(AuditTrailLocalServiceUtil.entries().size() - 1);
		assertEquals("DELETE EXPIRED TOPUP DRAFT", audit.getAction());
		assertEquals("900", audit.getPrimaryKey());
		assertEquals("listener", audit.getPortletId());
		assertEquals(0, audit.getCompanyId());
	}
}
