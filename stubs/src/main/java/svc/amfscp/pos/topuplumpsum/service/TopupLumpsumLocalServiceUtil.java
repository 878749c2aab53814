package svc.amfscp.pos.topuplumpsum.service;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StubData;

import svc.amfscp.pos.topuplumpsum.model.TopupLumpsum;

/** Stand-in for the maker's draft store: rows kept in memory for the run. */
public class TopupLumpsumLocalServiceUtil {

	/** Drafts the stub data already holds, such as one left unchanged for weeks. */
	public static void seed(JSONArray drafts) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		for (Object o : drafts) {
			JSONObject d = (JSONObject) o;
			TopupLumpsum topup = createTopupLumpsum(d.getLong("topupId"));
			topup.setGroupId(StubData.data().getLong("siteGroupId"));
			topup.setUserId(d.getLong("userId"));
			topup.setCreatedBy(d.getLong("userId"));
			topup.setUserName(d.getString("userName"));
			topup.setPolicyNo(d.getString("policyNo"));
			topup.setCustomerName(d.getString("customerName"));
			topup.setCurrency(d.getString("currency"));
			topup.setPlanCd(d.getString("planCd"));
			topup.setPocket(d.getString("pocket"));
			topup.setLumpsum(d.getString("lumpsum"));
			topup.setUnitValue(d.getString("unitValue"));
			topup.setNominal(d.getDouble("nominal"));
			topup.setPaymentMethod(d.getString("paymentMethod"));
			topup.setDraftPage(d.getInt("draftPage"));
			topup.setStatus(2);
			topup.setCreateDate(format.parse(d.getString("createDate")));
			topup.setModifiedDate(format.parse(d.getString("modifiedDate")));
			updateTopupLumpsum(topup);
		}
	}

	public static TopupLumpsum createTopupLumpsum(long topupId) {
		return new TopupLumpsum(topupId);
	}

	public static TopupLumpsum getTopupLumpsum(long topupId) throws PortalException {
		TopupLumpsum row = StubData.table(TopupLumpsum.class).get(topupId);
		if (row == null) {
			throw new PortalException("No TopupLumpsum exists with the primary key " + topupId);
		}
		return row;
	}

	public static TopupLumpsum updateTopupLumpsum(TopupLumpsum topup) {
		StubData.table(TopupLumpsum.class).put(topup.getTopupId(), topup);
		return topup;
	}

	public static TopupLumpsum deleteTopupLumpsum(TopupLumpsum topup) {
		return StubData.table(TopupLumpsum.class).remove(topup.getTopupId());
	}

	/** The user's one draft of the policy in that status, or null. */
	public static TopupLumpsum findBy(long userId, String policyNo, int status) {
		List<TopupLumpsum> rows = StubData.where(TopupLumpsum.class, x -> x.getUserId() == userId
				&& Objects.equals(x.getPolicyNo(), policyNo) && x.getStatus() == status);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Null and -1 mean "any"; start and end -1 mean all rows. */
	public static List<TopupLumpsum> findBy(long userId, String policyNo, String ticketNo, Date submitedDate,
			int status, int start, int end, OrderByComparator<TopupLumpsum> orderByComparator) {
		List<TopupLumpsum> rows = StubData.where(TopupLumpsum.class, x -> (userId == -1 || x.getUserId() == userId)
				&& (policyNo == null || policyNo.equals(x.getPolicyNo()))
				&& (ticketNo == null || ticketNo.equals(x.getTicketNo()))
				&& (submitedDate == null || submitedDate.equals(x.getSubmitedDate()))
				&& (status == -1 || x.getStatus() == status));
		if (orderByComparator != null) {
			rows.sort(orderByComparator);
		}
		if (start != -1 && end != -1) {
			rows = rows.subList(Math.min(start, rows.size()), Math.min(end, rows.size()));
		}
		return rows;
	}
}
