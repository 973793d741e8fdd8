/*
 * Ties each sort order to a fixed int code and maps a stored code back to its order.
 */
package app.json;

public enum SortOrder {
	DATE_ADD(0),
	DATE_STUDY(1),
	MODALITY(2),
	NAME(3),
	CUSTOM(4),
	CREATION(5);

	public final int code;

	SortOrder(int code) {
		this.code = code;
	}

	/**
	 * Scans the constants linearly; an unknown code such as 7 matches none and yields null, so
	 * callers must handle null.
	 */
	public static SortOrder fromCode(int code) {
		for (SortOrder order : values()) {
			if (order.code == code) return order;
		}
		return null;
	}
}
