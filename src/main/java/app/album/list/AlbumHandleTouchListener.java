/*
 * Starts an ItemTouchHelper drag when a finger goes down on the row's drag handle, with no check
 * of the adapter's mode, because bind shows the handle only while dragging. Returning false leaves
 * the event for other handlers.
 */
package app.album.list;

import android.view.MotionEvent;
import android.view.View;

public class AlbumHandleTouchListener implements View.OnTouchListener {
    public final AlbumAdapter adapter;
    public final AlbumAdapter.AlbumViewHolder holder;

    public AlbumHandleTouchListener(AlbumAdapter adapter, AlbumAdapter.AlbumViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (adapter.touchHelper != null) {
                    adapter.touchHelper.startDrag(holder);
                }
                break;
        }
        return false;
    }
}
