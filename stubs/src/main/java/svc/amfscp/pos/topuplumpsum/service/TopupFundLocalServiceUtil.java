package svc.amfscp.pos.topuplumpsum.service;

import com.liferay.portal.kernel.exception.PortalException;

import java.util.List;

import stubs.StubData;

import svc.amfscp.pos.topuplumpsum.model.TopupFund;

/** Stand-in for the maker's store of a draft's fund rows: rows kept in memory for the run. */
public class TopupFundLocalServiceUtil {

	public static TopupFund createTopupFund(long topupFundId) {
		return new TopupFund(topupFundId);
	}

	public static TopupFund getTopupFund(long topupFundId) throws PortalException {
		TopupFund row = StubData.table(TopupFund.class).get(topupFundId);
		if (row == null) {
			throw new PortalException("No TopupFund exists with the primary key " + topupFundId);
		}
		return row;
	}

	public static TopupFund updateTopupFund(TopupFund fund) {
		StubData.table(TopupFund.class).put(fund.getTopupFundId(), fund);
		return fund;
	}

	public static TopupFund deleteTopupFund(long topupFundId) throws PortalException {
		return deleteTopupFund(getTopupFund(topupFundId));
	}

	public static TopupFund deleteTopupFund(TopupFund fund) {
		return StubData.table(TopupFund.class).remove(fund.getTopupFundId());
	}

	public static List<TopupFund> findByTopupId(long topupId) {
		return StubData.where(TopupFund.class, x -> x.getTopupId() == topupId);
	}
}
