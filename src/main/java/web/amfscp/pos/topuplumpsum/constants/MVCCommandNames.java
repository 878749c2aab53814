/*
 * String keys for the portlet's MVC routing: action and render command names, resource command
 * names and JSP paths. Each value starts with a slash so it can be matched or appended as a path.
 */
package web.amfscp.pos.topuplumpsum.constants;

public class MVCCommandNames {

	/**
	 * Submit names for the policy and step-1 forms; step-2 submission is listed with the resource
	 * names further down instead.
	 */
	public static final String SUBMIT_POLICY = "/submit_policy";
	public static final String SUBMIT_STEP1 = "/submit_step1";

	// command names
	public static final String CANCEL = "/cancel";
	public static final String STEP1 = "/step1";
	public static final String STEP2 = "/step2";
	public static final String STEP_SUCCESS = "/success";
	public static final String CAPTCHA = "/captcha";

	// resource names
	public static final String SUBMIT_STEP2_RESOURCE = "/submit_step2";
	public static final String OTP_CHANNEL_RESOURCE = "/otpChannel";
	public static final String RESEND_OTP_RESOURCE = "/resendOtp";
	public static final String VERIFY_OTP_RESOURCE = "/verifyOtp";
	public static final String DRAFT_RESOURCE = "/draft";
	public static final String POLICY_CHECKING_RESOURCE = "/policyChecking";

	// jsp pages names
	public static final String JSP_VIEW = "/view.jsp";
	public static final String JSP_STEP1 = "/step1.jsp";
	public static final String JSP_STEP2 = "/step2.jsp";
	public static final String JSP_OTP = "/otp.jsp";
	public static final String JSP_SUCCESS = "/success.jsp";
	public static final String JSP_REDIRECT = "/redirect.jsp";
}
