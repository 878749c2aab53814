/*
 * Drives the first step of the top-up portlet through PortalTestSupport's action and render calls.
 * Each test first submits a policy number, without which the step 1 page redirects. It then
 * submits the fund form and checks the stored draft, its fund rows, the audit trail entries and
 * the session errors. VALID is a flat list of parameter names and values that passes every step 1
 * check. Tests vary it by overriding single names, then read the result back through the service
 * utilities.
 */
package web.amfscp.pos.topuplumpsum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import svc.amfscp.audittrail.dto.AuditTrailDto;
import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.model.TopupFund;
import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;
import svc.amfscp.pos.topuplumpsum.service.TopupFundLocalServiceUtil;
import svc.amfscp.pos.topuplumpsum.service.TopupLumpsumLocalServiceUtil;
import web.amfscp.pos.topuplumpsum.dto.FundDto;
import web.amfscp.pos.topuplumpsum.dto.TopupDto;

/** The step 1 page and its submit. */
public class Step1Test extends PortalTestSupport {

	/**
	 * Names and values alternate. Amounts use dots for thousands and a comma for decimals, so
	 * "1.500.000,00" is stored as 1500000. Rows are numbered fundCode0, fundCode1 and so on. Row 2
	 * has no fundSelect entry and sits at 0, so only the first two rows, at 60 + 40 = 100, are
	 * chosen.
	 */
	static final String[] VALID = {"nominal", "1.500.000,00", "incomeSource", "SALARY", "job", "Engineer", "reason",
		"INVESTMENT", "sallary", "25.000.000,00", "paymentMethod", "TOPUP_PAY_OPT_1", "overbookingDateTxt",
		"10/12/2026", "fundSelectAll", "true", "fundCode0", "ACRP", "fundSelect0", "true", "allocation0", "60",
		"fundCode1", "ATRP", "fundSelect1", "true", "allocation1", "40", "fundCode2", "AEQP", "allocation2", "0"};

	/**
	 * The first 14 entries are the seven non-fund fields, nominal through overbookingDateTxt.
	 * Callers append fund rows of their own without VALID's rows.
	 */
	private static final String[] STEP1 = Arrays.copyOf(VALID, 14);

	/**
	 * Gives null when no draft was saved, which the refusal test relies on.
	 */
	private TopupLumpsum draft() {
		return TopupLumpsumLocalServiceUtil.findBy(30101, "510-000000101", 2);
	}

	/**
	 * Keyed by fund code. Collectors.toMap throws IllegalStateException on a repeated key, so two
	 * stored rows for one fund fail the test here.
	 */
	private static Map<String, Double> allocations(List<TopupFund> funds) {
		return funds.stream().collect(Collectors.toMap(TopupFund::getFundCode, TopupFund::getAllocation));
	}

	@Test
	public void step1PageSetsItsAttributes() throws Exception {
		// The policy must be chosen first; without it step 1 redirects, as the next test shows.
		action("/submit_policy", "policyNo", "510-000000101");

		Page page = render("/step1");

		assertEquals("/step1.jsp", page.view);
		List<Double> allocations = ((TopupDto) page.get("dto")).getFunds().stream().map(FundDto::getAllocation)
				.collect(Collectors.toList());
		// Before any step 1 submit, four rows are offered: 60 and 40 for the first two and 0 for
		// the other two.
		assertEquals(Arrays.asList(60D, 40D, 0D, 0D), allocations);
		assertEquals(2, ((List<?>) page.get("currentFunds")).size());
		assertEquals(Collections.singletonMap("note_topup_pay_opt_1",
				"<p>Transfer to the account shown on your policy statement and upload the proof.</p>"),
				page.get("paymentNotes"));
		// The limit of 3 is what the four-fund case in submitStep1Refusals exceeds, and 100 is the
		// total the allocations must reach.
		assertEquals(3, page.get("maxFunds"));
		assertEquals(100, page.get("totalAlloc"));
		// The page fills the placeholders, while the session errors in submitStep1Refusals are
		// compared with {0} and {1} still in place.
		assertEquals("The top-up is below the minimum of 1.000.000 (IDR) or 100 (USD).", page.get("errTrxMin"));
		assertEquals(Boolean.FALSE, page.get("drafted"));
		assertNull(page.get("successArgs"));

		// A draft save with the full form flips drafted to true and fills successArgs, which was
		// null before.
		action("/submit_step1", with(VALID, "isDraft", "true"));
		page = render("/step1");
		assertEquals(Boolean.TRUE, page.get("drafted"));
		assertEquals("510-000000101,7", page.get("successArgs"));
	}

	@Test
	public void step1WithoutFormRedirectsToTheDefaultPage() throws Exception {
		Page page = render("/step1");

		assertEquals("/redirect.jsp", page.view);
		// Without a policy submit there is no form, so the page is a redirect to the portlet's
		// default view.
		assertTrue(((String) page.get("redirectUrl")).startsWith("/group/customer/topup-lumpsum?p_p_id="));
		// The no-active-topup error is what the following render reports.
		assertEquals(Arrays.asList("no-active-topup"), render(null).errors);
	}

	@Test
	public void submitStep1SavesTheDraftThenUpdatesIt() throws Exception {
		action("/submit_policy", "policyNo", "510-000000101");

		// A submit without isDraft saves and moves on to step 2.
		String redirect = action("/submit_step1", VALID);

		assertTrue(redirect, redirect.contains("mvcRenderCommandName=/step2"));
		TopupLumpsum draft = draft();
		// The new draft is at status 2 and draft page 1. The amounts are parsed from the dotted
		// form: "1.500.000,00" becomes 1500000 and "25.000.000,00" becomes 25000000.
		assertEquals(2, draft.getStatus());
		assertEquals(1, draft.getDraftPage());
		assertEquals(1500000, draft.getNominal(), 0);
		assertEquals(25000000, draft.getSallary(), 0);
		assertEquals("SALARY", draft.getIncomeSource());
		// VALID carries no customer name, so this value comes from the chosen policy.
		assertEquals("Budi Santoso", draft.getCustomerName());
		assertEquals("10/12/2026", new java.text.SimpleDateFormat("dd/MM/yyyy").format(draft.getOverbookingDate()));
		List<TopupFund> funds = TopupFundLocalServiceUtil.findByTopupId(draft.getTopupId());
		Map<String, Double> expected = new java.util.HashMap<>();
		expected.put("ACRP", 60D);
		expected.put("ATRP", 40D);
		// Only chosen funds get a row: AEQP, at 0 and without fundSelect2, is not stored.
		assertEquals(expected, allocations(funds));
		// The first audit entry is the CREATE keyed by the new draft's id, and the update below
		// adds an UPDATE as the second entry.
		AuditTrailDto audit = AuditTrailLocalServiceUtil.entries().get(0);
		assertEquals("CREATE", audit.getAction());
		assertEquals(String.valueOf(draft.getTopupId()), audit.getPrimaryKey());
		assertTrue(sessionErrors().isEmpty());

		// Keeping ACRP's row id lets the update be checked to change that row in place.
		long acrp = funds.stream().filter(f -> f.getFundCode().equals("ACRP")).findFirst().get().getTopupFundId();
		// Sending pk targets the existing draft, and topupFundId0 ties row 0 to the stored ACRP
		// row. The new split of 50 + 30 + 20 still adds up to 100, and three funds stays within
		// the limit of 3.
		action("/submit_step1", with(STEP1, "pk", String.valueOf(draft.getTopupId()), "topupFundId0",
				String.valueOf(acrp), "fundCode0", "ACRP", "allocation0", "50", "fundCode1", "ATRP", "allocation1",
				"30", "fundCode2", "AEQP", "fundSelect2", "true", "allocation2", "20"));

		// Still a single draft, so sending pk updated it instead of adding a second one.
		assertEquals(1, TopupLumpsumLocalServiceUtil.findBy(30101, null, null, null, -1, -1, -1, null).size());
		funds = TopupFundLocalServiceUtil.findByTopupId(draft.getTopupId());
		// One row per chosen fund, with ACRP's original row now at 50.
		assertEquals(3, funds.size());
		assertTrue(funds.stream().anyMatch(f -> f.getTopupFundId() == acrp && f.getAllocation() == 50));
		assertEquals("UPDATE", AuditTrailLocalServiceUtil.entries().get(1).getAction());
	}

	@Test
	public void submitStep1Refusals() throws Exception {
		action("/submit_policy", "policyNo", "510-000000101");
		// Each case overrides VALID with one bad input and pairs by index with a message. Case 0
		// puts the nominal just under 1.000.000. Case 1 sets both funds to 0, which counts as no
		// fund chosen. Case 2 chooses four funds, one over the limit. Case 3 repeats ACRP in rows
		// 0 and 1. Case 4 gives 160 and -60, which sum to 100 but exceed the upper bound. Case 5
		// gives 50 + 40 = 90.
		String[][] cases = {
			{"nominal", "999.999,99"},
			{"fundCode0", "ACRP", "allocation0", "0", "fundCode1", "ATRP", "allocation1", "0"},
			{"fundCode0", "ACRP", "allocation0", "40", "fundCode1", "ATRP", "allocation1", "20", "fundCode2", "AEQP",
				"fundSelect2", "true", "allocation2", "20", "fundCode3", "AMMF", "fundSelect3", "true", "allocation3", "20"},
			{"fundCode1", "ACRP", "allocation1", "40"},
			{"allocation0", "160", "allocation1", "-60"},
			{"allocation0", "50"}};
		// The messages are compared with placeholders such as {0} left unfilled.
		String[] messages = {"The top-up is below the minimum of {0} (IDR) or {1} (USD).",
			"Please choose at least one fund.", "You can choose at most {0} funds.",
			"Each fund can be chosen only once.", "Please enter a value less than or equal to 100.0.",
			"The allocations must add up to {0}%."};
		for (int i = 0; i < cases.length; i++) {
			String[] params = with(VALID, cases[i]);
			// Only case 0 keeps the low nominal, so each case breaks exactly one rule.
			params = with(params, "nominal", i == 0 ? "999.999,99" : "1.500.000,00");

			// A refused submit returns REDIRECT and queues exactly one message.
			assertEquals(REDIRECT, action("/submit_step1", params));
			assertEquals(Arrays.asList(messages[i]), sessionErrors());
			render("/step1");
		}
		// None of the refusals saved a draft.
		assertNull(draft());
		// the values entered stay in the form
		assertEquals(1500000, form().getNominal(), 0);
		// Row 0 holds the last case's 50, not VALID's 60.
		assertEquals(50D, form().getFunds().get(0).getAllocation(), 0);
	}

	@Test
	public void fundRowRules() throws Exception {
		action("/submit_policy", "policyNo", "510-000000101");

		// ATRP is held by the policy: it stays selected though not ticked; AEQP ticked at 0 % is unselected
		action("/submit_step1", with(VALID, "fundSelect1", "false", "fundSelect2", "true"));
		// Row 1 is ATRP and row 2 is AEQP, in VALID's order.
		List<FundDto> funds = form().getFunds();
		assertTrue(funds.get(1).getIsSelected());
		assertTrue(!funds.get(2).getIsSelected());

		boot("budi", PORTAL_URL);
		action("/submit_policy", "policyNo", "300-000000103");
		// No fundSelect is sent for either row.
		String[] dualRows = {"fundCode0", "UDEQ", "allocation0", "50", "fundCode1", "UDBF", "allocation1", "50"};
		// For this policy, 99,99 is refused and 150,00 is accepted, which fits the 100 (USD)
		// minimum rather than the IDR one.
		action("/submit_step1", with(with(STEP1, "nominal", "99,99"), dualRows));
		assertEquals(Arrays.asList("The top-up is below the minimum of {0} (IDR) or {1} (USD)."), sessionErrors());
		render("/step1");
		action("/submit_step1", with(STEP1, "nominal", "150,00", "fundCode0", "UDEQ", "allocation0", "50",
				"fundCode1", "UDBF", "allocation1", "50"));
		TopupDto dual = form();
		// Both rows come back selected though neither was ticked, and they keep the order in which
		// they were entered.
		assertEquals(Arrays.asList(true, true), dual.getFunds().stream().map(FundDto::getIsSelected)
				.collect(Collectors.toList()));
		assertEquals(Arrays.asList("UDEQ", "UDBF"), dual.getFunds().stream().map(FundDto::getFundCode)
				.collect(Collectors.toList()));
		// Both funds are stored for the new draft.
		assertEquals(2, TopupFundLocalServiceUtil.findByTopupId(dual.getTopupId()).size());
	}

	@Test
	public void draftRedirects() throws Exception {
		action("/submit_policy", "policyNo", "510-000000101");

		// A draft save without cancel stays on step 1.
		assertTrue(action("/submit_step1", with(VALID, "isDraft", "true")).contains("mvcRenderCommandName=/step1"));
		// Draft plus cancel, with pk naming the saved draft, leaves for the portlet's default
		// view.
		String leave = action("/submit_step1", with(VALID, "isDraft", "true", "isCancel", "true", "pk",
				String.valueOf(draft().getTopupId())));

		assertEquals("/group/customer/topup-lumpsum?p_p_id=amfscp_topuplumpsum_web_portlet&p_p_lifecycle=0"
				+ "&p_p_mode=view", leave);
		// Leaving empties the form but keeps the stored draft.
		assertNull(form());
		assertTrue(draft() != null);
	}
}
