/*
 * In reorder mode, a finger going down anywhere on a server card starts an ItemTouchHelper drag of
 * that row. It returns false, so the card's click and long-click handling still get the touch, and
 * both do nothing in reorder mode.
 */
package app.pacs.query;

import android.view.MotionEvent;
import android.view.View;

public class ServerCardTouchListener implements View.OnTouchListener {
    public final ServerListAdapter adapter;
    public final ServerListAdapter.ServerViewHolder holder;

    public ServerCardTouchListener(ServerListAdapter adapter, ServerListAdapter.ServerViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.adapter.reorderMode && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (adapter.dragCallback != null) {
                adapter.dragCallback.startDrag(this.holder);
            }
        }
        return false;
    }

}
