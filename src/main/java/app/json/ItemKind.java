/*
 * Gives each list kind the string resource to show when that list has no items; Tab picks one kind
 * per tab.
 */
package app.json;

import com.ixrivan.imaiosdicomviewer.R;

public enum ItemKind {
    STUDY(R.string.empty_studies),
    FOLDER(R.string.empty_albums),
    SERVER(R.string.empty_servers),
    ;
    /**
     * Set once per constant from the constructor argument, e.g. SERVER holds
     * R.string.empty_servers.
     */
    public int emptyResId;

    ItemKind(int emptyResId) {
        this.emptyResId = emptyResId;
    }
}
