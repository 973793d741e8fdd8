/*
 * Binds albums to card rows in a RecyclerView and holds the list state that the album listeners
 * share. allAlbums is the full list and visibleAlbums is the part on screen, which AlbumFilter
 * narrows and AlbumDragCallback reorders. selectedAlbums is created on the first checkbox change
 * by AlbumCheckChangeListener. The dragging, selectionMode and reorderMode flags are read by the
 * listeners each bind attaches, and touchHelper must be assigned from outside before any drag can
 * start.
 */
package app.album.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * The full album list. The constructor and setAlbums point visibleAlbums at this same list
     * object, so edits through one show in the other until a filter replaces visibleAlbums.
     */
    public List<Album> allAlbums;
    public List<Album> visibleAlbums;
    /**
     * Stays null until the first checkbox change, so every reader checks for null first.
     */
    public List<Album> selectedAlbums;

    /**
     * Set by the owner; the touch listeners skip startDrag while it is null.
     */
    public ItemTouchHelper touchHelper;
    /**
     * When true, rows show the drag handle, a touch on the card starts a drag, and clicks, long
     * clicks and check changes are ignored.
     */
    public boolean dragging = false;
    public boolean selectionMode = false;
    public boolean reorderMode = false;

    public final MainActivity activity;

    public AlbumAdapter(MainActivity activity, List<Album> albums) {
        this.allAlbums = albums;
        this.visibleAlbums = albums;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return visibleAlbums.size();
    }

    public void clearSelection() {
        if (selectedAlbums == null) return;
        selectedAlbums.clear();
        notifyDataSetChanged();
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean enabled) {
        this.selectionMode = enabled;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_, final int position) {
        // The cast holds because onCreateViewHolder only ever creates AlbumViewHolder.
        final AlbumViewHolder holder = (AlbumViewHolder) holder_;
        final Album album = visibleAlbums.get(position);
        if (album == null) return;
        final int count = album.studies.size();
        // Title shows the name and study count, e.g. "Trip (3)".
        holder.nameView.setText(String.format("%s (%d)", album.name, count));
        holder.descriptionView.setText(album.description);
        if (dragging)
            holder.dragHandle.setVisibility(View.VISIBLE);
        else
            holder.dragHandle.setVisibility(View.GONE);
        if (selectionMode)
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.GONE);
        // The old listener is removed before setChecked. A recycled holder still carries the
        // listener of the album it showed before, which would otherwise add or drop that album
        // from the selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (selectedAlbums != null && selectedAlbums.contains(album)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // New listeners bound to this album and holder replace the ones left from any earlier
        // bind.
        holder.checkBox.setOnCheckedChangeListener(new AlbumCheckChangeListener(this, album));
        holder.cardView.setOnClickListener(new AlbumClickListener(this, album, holder));
        holder.cardView.setOnTouchListener(new AlbumDragTouchListener(this, holder));
        holder.cardView.setOnLongClickListener(new AlbumLongClickListener(this));
        holder.dragHandle.setOnTouchListener(new AlbumHandleTouchListener(this, holder));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.album_element, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public Filter getFilter() {
        return new AlbumFilter(this);
    }

    /**
     * Replaces both lists with the given one, which drops any active filter.
     */
    public void setAlbums(List<Album> albums) {
        this.allAlbums = albums;
        this.visibleAlbums = albums;
        notifyDataSetChanged();
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public final ImageView dragHandle;
        public final TextView nameView;
        public final TextView descriptionView;
        public final CheckBox checkBox;
        public final CardView cardView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            dragHandle = itemView.findViewById(R.id.imageViewDragHandleAlbum);
            nameView = itemView.findViewById(R.id.textViewNameAlbum);
            descriptionView = itemView.findViewById(R.id.textViewDescriptionAlbum);
            checkBox = itemView.findViewById(R.id.checkBoxAlbum);
            cardView = itemView.findViewById(R.id.cardViewElementAlbum);
        }
    }
}
