package api.impl.amfscp;

import api.impl.amfscp.dto.pos.POSFileDto;
import api.impl.amfscp.dto.pos.POSFundDto;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.util.Date;
import java.util.List;

import stubs.StubData;

/**
 * In-process replacement for the maker's top-up API: checks the required inputs and records each
 * accepted submission (submissions()).
 */
public class POSTopupApiUtil {

	public static JSONObject submitTopup(String appId, String currency, String lumpsum, List<POSFundDto> funds,
			String job, boolean reupload, String loginId, String sallary, Date overbookingDate, String paymentMethod,
			String policyNo, String planCd, String incomeSource, String taxCountry, String reason, String nominal,
			String unitValue, String workType, String transactionCode, List<POSFileDto> files) {
		String missing = isBlank(appId) ? "appId" : isBlank(policyNo) ? "policyNo" : isBlank(currency) ? "currency"
				: isBlank(nominal) ? "nominal" : isBlank(workType) ? "workType" : isBlank(transactionCode)
				? "transactionCode" : funds == null || funds.isEmpty() ? "funds" : files == null || files.isEmpty()
				? "files" : null;
		for (int i = 0; missing == null && files != null && i < files.size(); i++) {
			if (isBlank(files.get(i).getBase64()) || isBlank(files.get(i).getExtension())) {
				missing = "content of file " + files.get(i).getCode();
			}
		}
		if (missing != null) {
			return JSONFactoryUtil.createJSONObject().put("code", "400").put("data", missing + " is required");
		}
		JSONObject submission = JSONFactoryUtil.createJSONObject().put("appId", appId).put("policyNo", policyNo)
				.put("planCd", planCd).put("currency", currency).put("lumpsum", lumpsum).put("nominal", nominal)
				.put("unitValue", unitValue).put("job", job).put("salary", sallary).put("loginId", loginId)
				.put("paymentMethod", paymentMethod).put("incomeSource", incomeSource).put("taxCountry", taxCountry)
				.put("reason", reason).put("workType", workType).put("transactionCode", transactionCode)
				.put("reupload", reupload).put("overbookingDate", String.valueOf(overbookingDate));
		StringBuilder fundText = new StringBuilder();
		funds.forEach(f -> fundText.append(f.getFundCode()).append('=').append(f.getAllocation()).append("% "));
		StringBuilder fileText = new StringBuilder();
		files.forEach(f -> fileText.append(f.getCode()).append(':').append(f.getFileName()).append(f.getExtension())
				.append(" (").append(f.getBase64().length()).append(" Base64 chars) "));
		submission.put("funds", fundText.toString().trim()).put("files", fileText.toString().trim());
		submissions().add(submission);
		return JSONFactoryUtil.createJSONObject().put("code", "200").put("data", "success");
	}

	/** Every accepted submission so far, oldest first. */
	public static List<JSONObject> submissions() {
		return StubData.list("topup-submissions");
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
