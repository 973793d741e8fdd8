/*
 * Drag-to-reorder rules for the study list, used with ItemTouchHelper: long-press drag is off, so
 * a drag must be started explicitly through the helper, and swiping does nothing. onMove moves
 * items inside adapter.studies as the drag passes over cards. clearView, run when the drag ends,
 * saves the new order either through the activity's album update or by writing each study's index
 * to the Study table's position column. fromPosition and toPosition carry the last move from
 * onMove to clearView and are reset to -1 afterwards; adapter must be set before any of this acts.
 */
package app.screen;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.util.List;

import androidx.recyclerview.widget.ItemTouchHelper;

public class StudyReorderCallback extends ItemTouchHelper.Callback {

    public final MainActivity activity;
    public int fromPosition = -1;
    public int toPosition = -1;
    public StudyAdapter adapter;
    /**
     * When false, onMove refuses every move and clearView saves nothing.
     */
    public boolean reorderEnabled = true;

    public StudyReorderCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag up, down, left and right; no swipe
        final int dragFlags = 15;
        final int swipeFlags = 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Each call moves the dragged item to the target's place, so a long drag is a series of
        // moves. Both positions are overwritten every time and hold only the latest step.
        if (adapter != null && reorderEnabled) {
            fromPosition = viewHolder.getAdapterPosition();
            toPosition = target.getAdapterPosition();
            // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while a layout update is
            // pending; such a move is refused.
            if (fromPosition != -1 && toPosition != -1) {
                if (adapter.studies.get(fromPosition) != null && adapter.studies.get(toPosition) != null) {
                    // Example: dragging the item at 0 onto the card at 2 removes it and reinserts
                    // it at index 2, so the items that were at 1 and 2 shift to 0 and 1.
                    StudyItem moved = adapter.studies.remove(fromPosition);
                    adapter.studies.add(toPosition, moved);
                    // Points displayed back at studies so the moved order is what the list
                    // shows.
                    adapter.displayed = adapter.studies;
                }
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        }
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (adapter == null || !reorderEnabled) return;
        final List<StudyItem> items = adapter.studies;
        if (items == null) return;
        // A drag that never moved leaves both positions at -1 and writes nothing.
        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
            if (activity.currentAlbum != null) {
                activity.updateStudyAlbumPositions(items);
            } else {
                for (int i = 0; i < items.size(); i++) {
                    StudyItem studyItem = items.get(i);
                    // Each study's sortOrder becomes its list index, 0 for the first, and the same
                    // value is written to its Study row, matched by uuid text.
                    studyItem.sortOrder = i;
                    SQLiteDatabase db = activity.database;

                    ContentValues values = new ContentValues();
                    values.put("position", studyItem.sortOrder);

                    db.update("Study", values, "Study.uuid = ?", new String[]{studyItem.uuid.toString()});
                }
            }
        }
        // Reset so the next drag's clearView cannot reuse this drag's positions.
        fromPosition = -1;
        toPosition = -1;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
