/*
 * Three tabs, each carrying a numeric id, a title string resource and the ItemKind of the items it
 * lists.
 */
package app.json;

import com.ixrivan.imaiosdicomviewer.R;

public enum Tab {
	STUDIES(0, R.string.studies, R.string.my_studies, ItemKind.STUDY),
	ALBUMS(1, R.string.albums, R.string.my_albums, ItemKind.FOLDER),
	SERVERS(2, R.string.servers, R.string.my_servers, ItemKind.SERVER);

	public final int id;
	public final int titleResId;
	public final ItemKind kind;
	/**
	 * Linear search on id: 0, 1 and 2 give STUDIES, ALBUMS and SERVERS; any other id returns null.
	 */
	public static Tab fromId(int id) {
		for (Tab tab : values()) {
			if (tab.id == id) return tab;
		}
		return null;
	}
	/**
	 * The first string argument becomes titleResId.
	 */
	Tab(int id, int mainTitleResId, int subtitleResId, ItemKind kind) {
		this.id = id;
		this.titleResId = mainTitleResId;
		this.kind = kind;
	}
}
