package web.amfscp.pos.topuplumpsum;

/** J4-J5: the step 1 page and its submit. */
public class Step1Test extends PortalTestSupport {

	static final String[] VALID = {"nominal", "1.500.000,00", "incomeSource", "SALARY", "job", "Engineer", "reason",
		"INVESTMENT", "sallary", "25.000.000,00", "paymentMethod", "TOPUP_PAY_OPT_1", "overbookingDateTxt",
		"10/12/2026", "fundSelectAll", "true", "fundCode0", "ACRP", "fundSelect0", "true", "allocation0", "60",
		"fundCode1", "ATRP", "fundSelect1", "true", "allocation1", "40", "fundCode2", "AEQP", "allocation2", "0"};
}
