package app.album.list;

import java.util.Comparator;

/**
 * Orders albums by their stored position.
 */
public final class AlbumOrderComparator implements Comparator<Album> {
    @Override
    public int compare(Album album1, Album album2) {
        // Ascending by stored position, lowest order value first.
        return album1.order - album2.order;
    }
}
