/*
 * A long press on a server card starts select mode through the activity, but only while neither
 * reorder nor select mode is active. The press is not reported as consumed.
 */
package app.pacs.query;

import android.view.View;

public class ServerCardLongClickListener implements View.OnLongClickListener {
    public final ServerListAdapter adapter;

    public ServerCardLongClickListener(ServerListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View view) {
        if (!this.adapter.reorderMode && !this.adapter.selectMode) {
            this.adapter.activity.startSelectMode();
        }
        return false;
    }
}
