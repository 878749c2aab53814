/*
 * Maps a table column index from 0 to 4 to the field name used for sorting drafts, through a map
 * built once when the class loads.
 */
package web.amfscp.pos.topuplumpsum.enums;

import java.util.HashMap;
import java.util.Map;

public enum DraftColumnEnum {
	COL1(0, "policyNo"), COL2(1, "createDate"), COL3(2, "lumpsum"), COL4(3, "unitValue"), COL5(4, "premi");

	private Integer id;
	private String sortColumn;

	private DraftColumnEnum(Integer id, String sortColumn) {
		this.id = id;
		this.sortColumn = sortColumn;
	}

	public Integer getId() {
		return id;
	}

	public String getSortColumn() {
		return sortColumn;
	}

	private static final Map<Integer, DraftColumnEnum> lookup = new HashMap<Integer, DraftColumnEnum>();
	static {
		for (DraftColumnEnum d : DraftColumnEnum.values()) {
			lookup.put(d.getId(), d);
		}
	}

	/**
	 * E.g. 2 gives "lumpsum"; any id outside 0 to 4, or null, finds no entry and throws
	 * NullPointerException.
	 */
	public static String getSortColumn(Integer id) {
		return lookup.get(id).getSortColumn();
	}

}
