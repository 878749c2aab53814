package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StubData;

/**
 * In-process replacement for the maker's OTP API: a random 6-digit code per (login, work type,
 * policy), valid for OTP_VALID_MINUTES, written to an outbox (outbox(), and the file otp-outbox.txt
 * in the folder of the system property stubs.out when it is set) and checked by verifyOTP.
 */
public class POSOTPApiUtil {

	static final int OTP_VALID_MINUTES = 5;
	private static final SecureRandom random = new SecureRandom();

	public static synchronized JSONObject requestOTP(String channel, String loginId, String workType, String policyNo)
			throws Exception {
		if (!"SMS".equals(channel) && !"EMAIL".equals(channel)) {
			return answer("400", "Unknown OTP channel " + channel);
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes().put(loginId + "|" + workType + "|" + policyNo,
				new Object[] {code, new Date(System.currentTimeMillis() + OTP_VALID_MINUTES * 60000L)});
		String line = channel + " to " + loginId + " for policy " + policyNo + ": your OTP is " + code;
		outbox().add(line);
		String out = System.getProperty("stubs.out");
		if (out != null) {
			Files.write(new File(out, "otp-outbox.txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return answer("200", "OTP sent");
	}

	public static synchronized JSONObject verifyOTP(String loginId, String workType, String policyNo, String otpCode)
			throws Exception {
		Object[] sent = codes().get(loginId + "|" + workType + "|" + policyNo);
		boolean valid = sent != null && sent[0].equals(otpCode) && ((Date) sent[1]).after(new Date());
		if (valid) {
			codes().remove(loginId + "|" + workType + "|" + policyNo);
		}
		JSONObject data = JSONFactoryUtil.createJSONObject().put("isValid", String.valueOf(valid))
				.put("messages", valid ? "" : "The OTP code is wrong or has expired");
		return JSONFactoryUtil.createJSONObject().put("code", "200").put("data", data);
	}

	/** Every message sent so far, oldest first. */
	public static List<String> outbox() {
		return StubData.list("otp-outbox");
	}

	/** The codes sent and not yet used: (code, expiry) by "login|work type|policy". */
	private static Map<String, Object[]> codes() {
		List<Map<String, Object[]>> holder = StubData.list("otp-codes");
		if (holder.isEmpty()) {
			holder.add(new HashMap<>());
		}
		return holder.get(0);
	}

	private static JSONObject answer(String code, String messages) {
		return JSONFactoryUtil.createJSONObject().put("code", code).put("messages", messages);
	}
}
