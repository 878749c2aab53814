package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import org.json.JSONArray;

import stubs.StubData;

/**
 * In-process replacement for the maker's policy API: answers in the JSON shape its callers parse,
 * from the policies and funds of the stub data.
 */
public class EIPImplApiUtil {

	public static JSONObject getPolicyDetails(String policyNo) throws Exception {
		org.json.JSONObject p = StubData.find("policies", "policyNo", policyNo);
		org.json.JSONObject body = new org.json.JSONObject().put("status", p == null ? "0" : p.optString("status", "1"));
		if (p != null) {
			body.put("appID", p.optString("detailsAppId", ""));
			org.json.JSONObject account = new org.json.JSONObject().put("policyStatusCD", p.getString("statusCd"))
					.put("currencyCD", p.getString("currency"))
					.put("isAssociatedWithLifeInsuranceProduct",
							new JSONArray().put(new org.json.JSONObject().put("planCd", p.getString("planCd"))));
			body.put("IcAx_AXAAsiaCustomer_Type",
					new org.json.JSONObject().put("hasPolicyAccount", new JSONArray().put(account)));
		}
		return JSONFactoryUtil.createJSONObject(new org.json.JSONObject().put("Body", body).toString());
	}

	public static JSONObject getFundDetail(String policyNo) throws Exception {
		org.json.JSONObject p = StubData.find("policies", "policyNo", policyNo);
		org.json.JSONObject body = new org.json.JSONObject().put("status", p == null ? "0" : "1");
		if (p != null) {
			JSONArray accounts = new JSONArray();
			for (Object o : p.getJSONArray("funds")) {
				org.json.JSONObject f = (org.json.JSONObject) o;
				accounts.put(new org.json.JSONObject().put("hasInvestmentFundDetailsIn",
						new JSONArray().put(new org.json.JSONObject().put("investmentFundCd", f.getString("code"))
								.put("unitPrice", f.getDouble("unitPrice")).put("fundAllocation", f.getDouble("allocation"))
								.put("totalUnits", f.getDouble("units")).put("navDt", f.optString("navDt", "")))));
			}
			body.put("AgSa_InsurancePolicy_Type", new org.json.JSONObject().put("hasAccountDetailsIn", accounts));
		}
		return JSONFactoryUtil.createJSONObject(new org.json.JSONObject().put("Body", body).toString());
	}

	public static String getAppId(String policyNo) {
		org.json.JSONObject p = StubData.find("policies", "policyNo", policyNo);
		return p == null ? "" : p.optString("appId", "");
	}
}
