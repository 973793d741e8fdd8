/*
 * Keeps the adapter's shared selection in step with a row's checkbox and reports the whole
 * selection to the activity after each change. Changes are ignored while dragging, and the
 * selection list is created on the first change.
 */
package app.album.list;

import android.widget.CompoundButton;

import java.util.ArrayList;

public class AlbumCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final AlbumAdapter adapter;
    public final Album album;

    public AlbumCheckChangeListener(AlbumAdapter adapter, Album album) {
        this.adapter = adapter;
        this.album = album;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (adapter.dragging) return;
        if (adapter.selectedAlbums == null) {
            adapter.selectedAlbums = new ArrayList<>();
        }
        if (isChecked) {
            adapter.selectedAlbums.add(album);
        } else {
            if (adapter.selectedAlbums.contains(album)) {
                adapter.selectedAlbums.remove(album);
            }
        }
        adapter.activity.showSelectedAlbums(adapter.selectedAlbums);
    }
}
