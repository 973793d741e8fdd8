/*
 * Sorts albums by name in String.compareTo order, which is case-sensitive.
 */
package app.album.list;

import java.util.Comparator;

/**
 * Orders albums by name.
 */
public final class AlbumNameComparator implements Comparator<Album> {
    @Override
    public int compare(Album album1, Album album2) {
        return album1.name.compareTo(album2.name);
    }
}
