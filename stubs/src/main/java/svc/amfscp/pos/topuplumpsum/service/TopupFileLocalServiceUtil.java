package svc.amfscp.pos.topuplumpsum.service;

import com.liferay.portal.kernel.exception.PortalException;

import java.util.List;

import stubs.StubData;

import svc.amfscp.pos.topuplumpsum.model.TopupFile;

/** Stand-in for the maker's store of a draft's document rows: rows kept in memory for the run. */
public class TopupFileLocalServiceUtil {

	public static TopupFile createTopupFile(long topupFileId) {
		return new TopupFile(topupFileId);
	}

	public static TopupFile getTopupFile(long topupFileId) throws PortalException {
		TopupFile row = StubData.table(TopupFile.class).get(topupFileId);
		if (row == null) {
			throw new PortalException("No TopupFile exists with the primary key " + topupFileId);
		}
		return row;
	}

	public static TopupFile updateTopupFile(TopupFile file) {
		StubData.table(TopupFile.class).put(file.getTopupFileId(), file);
		return file;
	}

	public static TopupFile deleteTopupFile(TopupFile file) {
		return StubData.table(TopupFile.class).remove(file.getTopupFileId());
	}

	public static List<TopupFile> findByTopupId(long topupId) {
		return StubData.where(TopupFile.class, x -> x.getTopupId() == topupId);
	}

	public static List<TopupFile> findByTopupId_Group(long topupId, String group) {
		return StubData.where(TopupFile.class, x -> x.getTopupId() == topupId && group.equals(x.getGroup()));
	}

	/** The one row of that draft, group and code, or null. */
	public static TopupFile findByTopupId_Group_Code(long topupId, String group, String code) {
		List<TopupFile> rows = StubData.where(TopupFile.class,
				x -> x.getTopupId() == topupId && group.equals(x.getGroup()) && code.equals(x.getCode()));
		return rows.isEmpty() ? null : rows.get(0);
	}
}
