/*
 * Decides what a tap on an album card does: nothing while dragging, open the album in reorder
 * mode, toggle the row's checkbox in selection mode, and otherwise show the album's studies.
 */
package app.album.list;

import android.view.View;

public class AlbumClickListener implements View.OnClickListener {
    public final AlbumAdapter adapter;
    public final Album album;
    public final AlbumAdapter.AlbumViewHolder holder;

    public AlbumClickListener(AlbumAdapter adapter, Album album, AlbumAdapter.AlbumViewHolder holder) {
        this.adapter = adapter;
        this.album = album;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (adapter.dragging) return;

        if (adapter.reorderMode) {
            adapter.activity.openAlbum(album);
            return;
        }

        // Toggling the checkbox rather than the list lets AlbumCheckChangeListener update the
        // selection and notify the activity.
        if (adapter.selectionMode) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        } else {
            adapter.activity.showAlbumStudies(album);
        }
    }
}
