package api.impl.amfscp.dto.pos;

import java.io.Serializable;

/** Stand-in for the maker's fund line sent to the top-up API. */
public class POSFundDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String fundCode, allocation;

	public POSFundDto(String fundCode, String allocation) {
		this.fundCode = fundCode;
		this.allocation = allocation;
	}

	public String getFundCode() { return fundCode; }
	public String getAllocation() { return allocation; }
}
