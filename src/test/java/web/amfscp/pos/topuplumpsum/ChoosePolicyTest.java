/*
 * Tests the first step of the top-up portlet. It checks which policies the default view lists, and
 * the policy check that guards against running two forms at once. It also checks how submitting a
 * policy fills the session form, resumes a saved draft, or refuses. Each test starts from the
 * default user booted by PortalTestSupport, and state carries from one request to the next within
 * a test through the portal session. A final pure test pins the fund visibility and new-code rules
 * of TopupUtil.
 */
package web.amfscp.pos.topuplumpsum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

import svc.amfscp.loyalty.dto.PolicyDto;
import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;
import web.amfscp.pos.topuplumpsum.util.TopupUtil;

/** The policy list, the policy check, starting or resuming a top-up. */
public class ChoosePolicyTest extends PortalTestSupport {

	@SuppressWarnings("unchecked")
	private List<String> policies(Page page) {
		// The view's listPolicy attribute holds PolicyDto objects; only their numbers are
		// compared, in list order.
		return ((List<PolicyDto>) page.get("listPolicy")).stream().map(PolicyDto::getPolicyNumber)
				.collect(Collectors.toList());
	}

	private static List<String> codes(List<FundDto> funds) {
		return funds.stream().map(FundDto::getFundCode).collect(Collectors.toList());
	}

	@Test
	public void defaultViewListsOnlyEligiblePolicies() throws Exception {
		// A null command renders the default view.
		Page page = render(null);

		assertEquals("/view.jsp", page.view);
		assertNotNull(page.get("authToken"));
		// lapsed (102), unmapped plan (104), status without brackets (105) and unknown details are left out
		assertEquals(java.util.Arrays.asList("510-000000101", "300-000000103"), policies(page));
	}

	@Test
	public void devModePutsFixedPoliciesFirstAndNeedsNoFormMapping() throws Exception {
		// Booting on the dev URL switches the portlet to dev mode, in which two fixed policies
		// come first. Policy 104 is then listed as well, even though the default view leaves it
		// out.
		boot("budi", DEV_URL);

		assertEquals(java.util.Arrays.asList("510-123456789", "300-123456789", "510-000000101", "300-000000103",
				"510-000000104"), policies(render(null)));
	}

	@Test
	public void errorKeptForTheDefaultViewShowsOnce() throws Exception {
		// Rendering step 1 without a form in the session redirects and stores the no-active-topup
		// error.
		assertEquals("/redirect.jsp", render("/step1").view);

		// The first default render shows the stored error. PortalTestSupport.render clears session
		// errors, so the second render shows none.
		assertEquals(java.util.Arrays.asList("no-active-topup"), render(null).errors);
		assertTrue(render(null).errors.isEmpty());
	}

	@Test
	public void policyCheckPassesWithoutOrForTheSameFormAndRefusesAnother() throws Exception {
		// With no form in the session, any eligible policy passes the check.
		assertEquals(200, resource("/policyChecking", "policyNo", "300-000000103").getInt("status"));
		// Submitting a policy puts a form for it into the session.
		action("/submit_policy", "policyNo", "510-000000101");
		assertEquals(200, resource("/policyChecking", "policyNo", "510-000000101").getInt("status"));

		// A different policy is now refused. The JSON carries status 500 with code 400 and a
		// message naming the active policy.
		JSONObject refused = resource("/policyChecking", "policyNo", "300-000000103");

		assertEquals(500, refused.getInt("status"));
		assertEquals(400, refused.getInt("code"));
		assertEquals("You have an active top-up for policy 510-000000101. Leave it and start another one?",
				refused.getString("errorMessage"));
	}

	@Test
	public void submitPolicyFillsTheFormOfASinglePocketPolicy() throws Exception {
		String redirect = action("/submit_policy", "policyNo", "510-000000101");

		// The redirect goes back to the portlet page with the step 1 render command.
		assertTrue(redirect, redirect.startsWith("/group/customer/topup-lumpsum?")
				&& redirect.contains("mvcRenderCommandName=/step1"));
		TopupDto dto = (TopupDto) render("/step1").get("dto");
		assertEquals("Budi Santoso", dto.getCustomerName());
		assertEquals("Jl. Sudirman No. 1, Karet, Setiabudi, Jakarta Selatan, DKI Jakarta - 12920", dto.getAddress());
		assertEquals("budi@example.com", dto.getEmail());
		assertEquals("081234567891", dto.getWhatsappPhoneNo());
		assertEquals("APP0000101", dto.getAppId());
		assertEquals("RP", dto.getCurrency());
		assertEquals("SINGLE", dto.getPocket());
		// AEQP has neither allocation nor units, so it is no current fund
		assertEquals(java.util.Arrays.asList("ACRP", "ATRP"), codes(dto.getCurrentFunds()));
		// The expected balance is written as a product, which is 1,500,250.
		assertEquals(1500.25 * 1000, dto.getCurrentFunds().get(0).getBalance(), 0.001);
		assertEquals("2550500.0000", dto.getLumpsum());
		assertEquals("1500.0000", dto.getUnitValue());
		// the disabled AOLD and the new-code XEQP are not offered
		assertEquals(java.util.Arrays.asList("ACRP", "ATRP", "AEQP", "AMMF"),
				dto.getProductFunds().stream().map(p -> p.getParamCode()).collect(Collectors.toList()));
		// The selectable funds match the offered product funds, in the same order.
		assertEquals(java.util.Arrays.asList("ACRP", "ATRP", "AEQP", "AMMF"), codes(dto.getFunds()));
	}

	@Test
	public void submitPolicyFillsTheFormOfADualPocketPolicy() throws Exception {
		action("/submit_policy", "policyNo", "300-000000103");

		TopupDto dto = form();
		assertEquals("USD", dto.getCurrency());
		assertEquals("DUAL", dto.getPocket());
		assertEquals("APP0000103", dto.getAppId());
		assertEquals("DUSD", dto.getPlanCd());
		assertEquals(java.util.Arrays.asList("UDEQ", "UDBF"), codes(dto.getFunds()));
	}

	@Test
	public void submitPolicyRefusals() throws Exception {
		// This policy is refused with the failed-submit-topup key, and no form is left in the
		// session.
		assertEquals(REDIRECT, action("/submit_policy", "policyNo", "510-000000201"));
		assertEquals(java.util.Arrays.asList("failed-submit-topup"), sessionErrors());
		assertNull(form());

		// A second user is booted because the policy without fundable funds belongs to that user.
		boot("sari", PORTAL_URL);
		action("/submit_policy", "policyNo", "510-000000202");
		assertEquals(java.util.Arrays.asList("This policy has no funds that can be topped up."), sessionErrors());

		boot("budi", PORTAL_URL);
		action("/submit_policy", "policyNo", "510-000000101");
		// Saving step 1 stores a draft for the first policy, so starting another policy is then
		// refused.
		action("/submit_step1", Step1Test.VALID);
		action("/submit_policy", "policyNo", "300-000000103");
		assertEquals(java.util.Arrays.asList(
				"You still have a saved top-up draft for policy 510-000000101. Finish or cancel it first."),
				sessionErrors());
	}

	@Test
	public void submitPolicyResumesTheDraftOfThatPolicy() throws Exception {
		action("/submit_policy", "policyNo", "510-000000101");
		// isDraft together with isCancel stores the draft and drops the form, as the null check
		// below confirms.
		action("/submit_step1", with(Step1Test.VALID, "isDraft", "true", "isCancel", "true"));
		assertNull(form());

		action("/submit_policy", "policyNo", "510-000000101");

		Page page = render("/step1");
		TopupDto dto = (TopupDto) page.get("dto");
		assertTrue(dto.getTopupId() > 0);
		assertEquals(1500000, dto.getNominal(), 0);
		assertEquals("Engineer", dto.getJob());
		// Every selected fund of the resumed form carries the id of its stored TopupFund row.
		assertTrue(dto.getFunds().stream().allMatch(f -> !f.getIsSelected() || f.getTopupFundId() > 0));
		assertEquals(java.util.Arrays.asList("ACRP", "ATRP"), codes(dto.getSelectedFunds()));
		assertEquals(Boolean.TRUE, page.get("drafted"));
	}

	@Test
	public void submitPolicyResumesADualPocketDraftWithoutItsZeroAllocationFund() throws Exception {
		action("/submit_policy", "policyNo", "300-000000103");
		action("/submit_step1", with(Step1Test.VALID, "nominal", "250,00", "isDraft", "true", "isCancel", "true",
				"fundCode0", "UDEQ", "allocation0", "70", "fundCode1", "UDBF", "allocation1", "30"));
		// Status 2 is the draft status that the expiry listener also targets.
		long topupId = svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil.findBy(30101, "300-000000103", 2)
				.getTopupId();
		// The second stored fund is set to a zero allocation, so resuming should leave it out.
		svc.amfscp.pos.topuplumpsum.service.TopupFundLocalServiceUtil.findByTopupId(topupId).get(1).setAllocation(0D);

		action("/submit_policy", "policyNo", "300-000000103");

		assertEquals(java.util.Arrays.asList("UDEQ"), codes(form().getFunds()));
	}

	@Test
	public void submitPolicyOfAnotherPolicyStartsAFreshForm() throws Exception {
		action("/submit_policy", "policyNo", "510-000000101");

		// Without a draft, submitting another policy replaces the form with a fresh one for the
		// new policy.
		action("/submit_policy", "policyNo", "300-000000103");

		assertEquals(java.util.Arrays.asList("UDEQ", "UDBF"), codes(form().getFunds()));
	}

	@Test
	public void fundShowAndNewCodeRules() {
		FundDto held = new FundDto(0, "AOLD", null, 50D, 50D, 100D, null, null, false, true);
		FundDto empty = new FundDto(0, "AOLD", null, 50D, 50D, 0D, null, null, false, true);

		// With no funds held, "RP" is shown and a status carrying "[disabled]" is hidden. A held
		// fund with a non-zero sixth argument keeps a disabled status shown, even in upper case.
		// The same fund with 0 does not.
		assertTrue(TopupUtil.isFundShow(null, "RP"));
		assertTrue(!TopupUtil.isFundShow(null, "RP [disabled]"));
		assertTrue(TopupUtil.isFundShow(java.util.Collections.singletonList(held), "RP [DISABLED]"));
		assertTrue(!TopupUtil.isFundShow(java.util.Collections.singletonList(empty), "RP [DISABLED]"));
		// For a list holding XEQP the rule answers "X". For a list holding only AOLD it answers
		// null.
		assertEquals("X", TopupUtil.getNewCodeFund(java.util.Collections.singletonList(
				new FundDto(0, "XEQP", null, 100D, 100D, 1D, null, null, false, true))));
		assertNull(TopupUtil.getNewCodeFund(java.util.Collections.singletonList(held)));
	}
}
