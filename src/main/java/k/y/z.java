package k.y;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrivan.imaiosdicomviewer.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.album.list.Album;
import app.album.list.AlbumAdapter;
import app.album.list.AlbumDateComparator;
import app.album.list.AlbumNameComparator;
import app.album.list.AlbumOrderComparator;
import app.json.SortOrder;
import app.pacs.query.Server;
import app.pacs.query.ServerListAdapter;
import app.pacs.query.SortOrderComparator;
import app.screen.DateDescendingComparator;
import app.screen.ModalityComparator;
import app.screen.PositionComparator;
import app.screen.ReverseKeyComparator;
import app.screen.StudyAdapter;
import app.screen.StudyItem;
import app.util.AppException;

/**
 * The app's own static helpers, under the name its callers use.
 */
public class z {

    // ---- viewer: DICOM parsing, pixels, series, geometry ----



    // ---- home: database, sorting, files, menus ----

    private static final String STUDY_COLUMNS = "Study.uuid, Study.study_instance_uuid, Study.name, Study.description,"
            + " Study.date, Study.saved_date, Study.modality, Study.zip_files, ";

    /** The saved studies in their stored order, each with its thumbnail. */
    public static List<StudyItem> q0(Context context, SQLiteDatabase database) throws AppException {
        return readStudies(context, database.rawQuery("SELECT " + STUDY_COLUMNS + "Study.position FROM Study ORDER BY Study.position", null));
    }

    /** The albums in their stored order, each with its studies in the album's order. */
    public static List<Album> o0(Context context, SQLiteDatabase database) throws AppException {
        List<Album> albums = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT uuid, name, description, date, position FROM Album ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                List<StudyItem> studies = readStudies(context, database.rawQuery("SELECT " + STUDY_COLUMNS + "AlbumStudy.position"
                        + " FROM AlbumStudy JOIN Study ON Study.uuid = AlbumStudy.study_uuid WHERE AlbumStudy.album_uuid = ?"
                        + " ORDER BY AlbumStudy.position", new String[]{cursor.getString(0)}));
                albums.add(new Album(UUID.fromString(cursor.getString(0)), cursor.getString(1), date(cursor, 3), studies,
                        cursor.getString(2), cursor.getInt(4)));
            }
        }
        return albums;
    }

    private static List<StudyItem> readStudies(Context context, Cursor cursor) throws AppException {
        List<StudyItem> studies = new ArrayList<>();
        try (cursor) {
            while (cursor.moveToNext()) {
                List<String> tags = new ArrayList<>();
                JSONArray files = new JSONArray(cursor.isNull(7) ? "[]" : cursor.getString(7));
                for (int i = 0; i < files.length(); i++) tags.add(files.getString(i));
                String uuid = cursor.getString(0);
                studies.add(new StudyItem(UUID.fromString(uuid), date(cursor, 5), cursor.getString(1), Y(context, uuid),
                        cursor.getString(2), cursor.getString(3), date(cursor, 4), cursor.getString(6), tags, cursor.getInt(8)));
            }
        } catch (JSONException e) {
            throw new AppException(context.getString(R.string.error_basic), AppException.DisplayMode.SHOW_PRODUCTION);
        }
        return studies;
    }

    private static Date date(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
    }

    /** The saved PACS servers in their stored order. */
    public static List<Server> p0(SQLiteDatabase database) {
        List<Server> servers = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT uuid, name, ae_title, host, port, cget, cmove, position FROM Server ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                Server server = new Server(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4),
                        cursor.getInt(5) != 0, cursor.getInt(6) != 0, cursor.getInt(7));
                server.uuid = UUID.fromString(cursor.getString(0));
                servers.add(server);
            }
        }
        return servers;
    }

    /** Sorts the studies the adapter shows; album is the open album, null for the saved studies. */
    public static void y1(Album album, SortOrder order, StudyAdapter adapter) throws AppException {
        Comparator comparator;
        switch (order) {
            case DATE_ADD: comparator = new ReverseKeyComparator(); break;
            case DATE_STUDY: comparator = new DateDescendingComparator(); break;
            case MODALITY: comparator = new ModalityComparator(); break;
            case NAME: comparator = new app.screen.NameComparator(); break;
            case CUSTOM: comparator = new PositionComparator(); break;
            default: throw new AppException("No study order " + order, AppException.DisplayMode.HIDE);
        }
        sort(adapter.studies, adapter.displayed, comparator);
        adapter.notifyDataSetChanged();
    }

    public static void w1(SortOrder order, AlbumAdapter adapter) throws AppException {
        Comparator comparator;
        switch (order) {
            case NAME: comparator = new AlbumNameComparator(); break;
            case CUSTOM: comparator = new AlbumOrderComparator(); break;
            case CREATION: comparator = new AlbumDateComparator(); break;
            default: throw new AppException("No album order " + order, AppException.DisplayMode.HIDE);
        }
        sort(adapter.allAlbums, adapter.visibleAlbums, comparator);
        adapter.notifyDataSetChanged();
    }

    public static void x1(SortOrder order, ServerListAdapter adapter) throws AppException {
        Comparator comparator;
        switch (order) {
            case NAME: comparator = new app.pacs.query.NameComparator(); break;
            case CUSTOM: comparator = new SortOrderComparator(); break;
            default: throw new AppException("No server order " + order, AppException.DisplayMode.HIDE);
        }
        sort(adapter.servers, adapter.filteredServers, comparator);
        adapter.notifyDataSetChanged();
    }

    /** Sorts the full list, and the shown one when a filter made it another list. */
    private static void sort(List all, List shown, Comparator comparator) {
        Collections.sort(all, comparator);
        if (shown != all) Collections.sort(shown, comparator);
    }

    /** Path of a study's preview image. */
    public static String j0(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".png").getPath();
    }

    /** A study's preview image, null when it has none. */
    public static Bitmap Y(Context context, String uuid) {
        return BitmapFactory.decodeFile(j0(context, uuid));
    }

    /** This device's first IPv4 (or else IPv6) address outside loopback, null when it has none. */
    public static String f0(boolean ipv4) {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == ipv4) return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            Log.d("z", "no network interface: " + e);
        }
        return null;
    }

    /** Deletes a file or a directory with all it holds. */
    public static void J(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) J(child);
        file.delete();
    }

    /** Shows the first items and hides the second ones, once the menu exists. */
    public static void R0(Menu menu, MenuItem[] shown, MenuItem[] hidden) {
        if (menu == null) return;
        for (MenuItem item : shown) item.setVisible(true);
        for (MenuItem item : hidden) item.setVisible(false);
    }


}
