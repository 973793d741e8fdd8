/*
 * Narrows the adapter's visible albums to those whose name or description contains the query,
 * ignoring case, and then tells the activity whether nothing matched. performFiltering runs on the
 * Filter's worker thread, and publishResults on the UI thread, where visibleAlbums is replaced.
 */
package app.album.list;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class AlbumFilter extends Filter {

    public final AlbumAdapter adapter;

    public AlbumFilter(AlbumAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public FilterResults performFiltering(CharSequence charSequence) {
        FilterResults filterResults = new FilterResults();
        List<Album> albumList = adapter.allAlbums;
        List<Album> filteredList;
        // An empty query returns allAlbums itself rather than a new list, so later reorders of
        // allAlbums show directly.
        if (charSequence.length() == 0) {
            filteredList = albumList;
        } else {
            filteredList = new ArrayList<>();
            for(Album album: albumList) {
                if(album.name.toLowerCase().contains(charSequence.toString().toLowerCase())){
                    // An album that matches by name skips the description test, and the contains
                    // checks keep each album once. For example, query "tr" against name "Trip" and
                    // description "travel" adds that album a single time.
                    if (!filteredList.contains(album)) {
                        filteredList.add(album);
                    } else {
                        continue;
                    }
                }
                if(album.description.toLowerCase().contains(charSequence.toString().toLowerCase())){
                    if (!filteredList.contains(album)) {
                        filteredList.add(album);
                    }
                }
            }
        }
        filterResults.values = filteredList;
        filterResults.count = filteredList.size();
        return filterResults;
    }

    @Override
    public void publishResults(CharSequence charSequence, FilterResults filterResults) {
        adapter.visibleAlbums = (List<Album>) filterResults.values;
        adapter.notifyDataSetChanged();
        adapter.activity.showNoResult(adapter.visibleAlbums.isEmpty());
    }
}
