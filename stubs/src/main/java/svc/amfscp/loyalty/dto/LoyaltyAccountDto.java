package svc.amfscp.loyalty.dto;

import org.json.JSONObject;

/** Stand-in for the maker's loyalty account DTO (svc.amfscp.loyalty), over an account of the stub data. */
public class LoyaltyAccountDto {
	private final JSONObject row;

	public LoyaltyAccountDto(JSONObject row) { this.row = row; }
	public long getUserId() { return row.getLong("userId"); }
	public String getFirstName() { return row.optString("firstName", null); }
	public String getMiddleName() { return row.optString("middleName", null); }
	public String getLastName() { return row.optString("lastName", null); }
	public String getAddress() { return row.optString("address", null); }
	public String getProvince() { return row.optString("province", null); }
	public String getCity() { return row.optString("city", null); }
	public String getSubdistrict() { return row.optString("subdistrict", null); }
	public String getVillage() { return row.optString("village", null); }
	public String getPostalcode() { return row.optString("postalcode", null); }
	public String getEmail() { return row.optString("email", null); }
	public String getPhoneNumber() { return row.optString("phoneNumber", null); }
	public String getWhatsappNumber() { return row.optString("whatsappNumber", null); }
}
