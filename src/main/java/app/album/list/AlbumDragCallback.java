/*
 * Drives drag-to-reorder for the album list through ItemTouchHelper. Drags start only from the
 * touch listeners' startDrag calls, and each onMove step moves one album within allAlbums and
 * notifies the adapter. When the drag ends, clearView hands the reordered list to the activity to
 * store positions. The adapter field must be set before use; while it is null no move is made.
 * Swiping is not enabled.
 */
package app.album.list;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.util.List;

public class AlbumDragCallback extends ItemTouchHelper.Callback {
    public final MainActivity activity;

    public AlbumDragCallback(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Assigned from outside after construction.
     */
    public AlbumAdapter adapter;
    /**
     * Set on each onMove step and reset to NO_POSITION in clearView, so they describe only the
     * last step of the current drag.
     */
    public int fromPosition = RecyclerView.NO_POSITION;
    public int toPosition = RecyclerView.NO_POSITION;

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A second argument of 0 gives no swipe directions, so only dragging is possible.
        int flags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        return flags;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (adapter == null) return;

        List<Album> allAlbums = adapter.allAlbums;
        if (allAlbums == null) return;

        // Positions are stored only if the last step actually moved an album. For example, a step
        // from 2 to 1 triggers updateAlbumPositions, but a drag released without any move does
        // not.
        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION && fromPosition != toPosition) {
            activity.updateAlbumPositions(allAlbums);
        }

        fromPosition = RecyclerView.NO_POSITION;
        toPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (adapter == null) return false;

        fromPosition = source.getAdapterPosition();
        toPosition = target.getAdapterPosition();

        if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) return false;

        if (adapter.allAlbums.get(fromPosition) != null && adapter.allAlbums.get(toPosition) != null) {
            // move the dragged album to the target's place, as notifyItemMoved shows it
            Album moved = adapter.allAlbums.remove(fromPosition);
            adapter.allAlbums.add(toPosition, moved);
            adapter.visibleAlbums = adapter.allAlbums;
        }
        // notify adapter
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {}
}
