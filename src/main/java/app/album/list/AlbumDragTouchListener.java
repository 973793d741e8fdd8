/*
 * Starts an ItemTouchHelper drag of the row as soon as a finger goes down on the card, but only
 * while the adapter is in dragging mode. It returns false so the card's click and long-click
 * handling still get the event.
 */
package app.album.list;

import android.view.MotionEvent;
import android.view.View;

public class AlbumDragTouchListener implements View.OnTouchListener {
    public final AlbumAdapter adapter;
    public final AlbumAdapter.AlbumViewHolder holder;

    public AlbumDragTouchListener(AlbumAdapter adapter, AlbumAdapter.AlbumViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (adapter.dragging) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (adapter.touchHelper != null) {
                        adapter.touchHelper.startDrag(holder);
                    }
                    break;
            }
        }
        return false;
    }
}
