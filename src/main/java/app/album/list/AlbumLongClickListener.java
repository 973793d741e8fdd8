/*
 * A long press on an album card enters selection mode through the activity, unless a drag,
 * selection or reorder mode is already on. It returns false in every case.
 */
package app.album.list;

import android.view.View;

public class AlbumLongClickListener implements View.OnLongClickListener {
    public final AlbumAdapter adapter;

    public AlbumLongClickListener(AlbumAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View view) {
        if (adapter.dragging || adapter.selectionMode || adapter.reorderMode) return false;
        adapter.activity.startSelectMode();
        return false;
    }
}
