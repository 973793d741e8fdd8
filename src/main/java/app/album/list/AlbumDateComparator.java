package app.album.list;

import java.util.Comparator;

/**
 * Orders albums by creation date, newest first.
 */
public final class AlbumDateComparator implements Comparator<Album> {
    @Override
    public int compare(Album album1, Album album2) {
        // Reversed operands put the most recently created album first.
        return album2.created.compareTo(album1.created);
    }
}
