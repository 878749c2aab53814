package svc.amfscp.loyalty.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import stubs.StubData;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;

/** Stand-in for the maker's loyalty service, over the accounts of the stub data. */
public class LoyaltyLocalServiceUtil {

	public static LoyaltyAccountDto getLoyaltyAccountByUsername(String screenName) {
		JSONObject row = StubData.find("accounts", "screenName", screenName);
		return row == null ? null : new LoyaltyAccountDto(row);
	}

	public static List<PolicyDto> getPolicyByUsername(String screenName) {
		return policies(StubData.find("accounts", "screenName", screenName));
	}

	public static List<PolicyDto> getPolicyByUserId(long userId) {
		return policies(StubData.find("accounts", "userId", userId));
	}

	private static List<PolicyDto> policies(JSONObject account) {
		List<PolicyDto> list = new ArrayList<>();
		if (account != null) {
			for (Object policyNo : account.getJSONArray("policies")) {
				PolicyDto dto = new PolicyDto();
				dto.setPolicyNumber(policyNo.toString());
				list.add(dto);
			}
		}
		return list;
	}
}
