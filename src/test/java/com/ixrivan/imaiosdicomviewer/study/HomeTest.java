/*
 * Starts MainActivity on rows put straight into its SQLite tables and checks what each tab then
 * shows: tabs, study rows with thumbnails, album counts and server settings. It also checks the
 * intent that opens the viewer, how a viewer result is saved, and how errors reach
 * ErrorDialogFragment. Helpers write the rows with explicit positions, and study can also write a
 * PNG where Utils.previewPath points. start writes a preference before setup and drains the main
 * looper; rows then forces a layout so the RecyclerView's children exist.
 */
package com.ixrivan.imaiosdicomviewer.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.ApplicationInstance;
import com.ixrivan.imaiosdicomviewer.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import app.dialog.ErrorDialogFragment;
import app.pacs.query.ServerListAdapter;
import app.screen.ScreenSlideFragment;
import app.util.AppException;
import app.viewer.SeriesInfo;
import app.util.Utils;

/**
 * The home screen's jobs, through MainActivity, on studies, albums and servers put in its database.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private SQLiteDatabase db() {
        return ApplicationInstance.setupHelper.database;
    }

    /** The database file outlives a test (its directory is kept in a static), so each starts empty. */
    @Before
    public void emptyDatabase() {
        // AlbumStudy is emptied too, so no link can point at a study or album left over from an
        // earlier test.
        for (String table : new String[]{"Study", "Album", "AlbumStudy", "Server"}) db().delete(table, null, null);
    }

    /** A saved study with one archive and, when size > 0, a square thumbnail of that size. */
    private String study(String name, int position, int size) throws Exception {
        String uuid = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("name", name);
        values.put("description", name + " description");
        values.put("modality", "CT");
        // zip_files holds JSON array text with one archive path, which the viewer intent later
        // carries as the entry's seriesPath.
        values.put("zip_files", new JSONArray(Arrays.asList("/studies/" + name + ".zip")).toString());
        values.put("position", position);
        db().insert("Study", null, values);
        // When size is above 0, a black size by size RGB image is written as PNG at the study's
        // preview path; with size 0, no preview file is written.
        if (size > 0) {
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", new File(Utils.previewPath(ApplicationInstance.instance, uuid)));
        }
        return uuid;
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // The preference is committed before setup, so the activity's creation already sees it.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(activity.getString(R.string.asked_demo), true).commit();
        controller.setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void select(MainActivity activity, int tab) {
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(tab));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows that the tab's list shows, laid out. */
    private List<View> rows(ScreenSlideFragment tab) {
        RecyclerView list = tab.recyclerView;
        // Without a layout pass the list has no children; the exact 1000 by 2000 pixel size fits
        // all rows these tests seed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** On a screen narrower than a 300dp column, as in split-screen, the lists keep one column. */
    @Test
    @Config(qualifiers = "w240dp")
    public void startShowsTheTabs() {
        MainActivity activity = start();
        // At 240dp, the studies grid has a single column.
        assertEquals(1, activity.studiesTab.layoutManager.getSpanCount());
        assertEquals(3, activity.tabLayout.getTabCount());
        assertEquals("Studies", activity.tabLayout.getTabAt(0).getText());
        assertEquals("Albums", activity.tabLayout.getTabAt(1).getText());
        assertEquals("Servers", activity.tabLayout.getTabAt(2).getText());
        // isShown needs every ancestor to be visible, so this proves the studies tab is the one
        // displayed at start.
        assertTrue(activity.studiesTab.getView().isShown());
    }

    @Test
    public void studiesShowInStoredOrderWithThumbnails() throws Exception {
        // Rows are inserted out of position order, so a correct list proves it follows position
        // and not insertion order. The thumbnail widths 2 and 3 tell the previews apart.
        study("Second", 1, 2);
        study("First", 0, 3);
        List<View> rows = rows(start().studiesTab);
        assertEquals(2, rows.size());
        assertEquals("First", text(rows.get(0), R.id.textViewNameStudy));
        assertEquals("Second", text(rows.get(1), R.id.textViewNameStudy));
        ImageView preview = rows.get(0).findViewById(R.id.imageViewPreviewStudy);
        // Width 3 means the first row shows First's own thumbnail.
        assertEquals(3, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void noStudyShowsTheEmptyState() {
        ScreenSlideFragment tab = start().studiesTab;
        assertEquals(View.VISIBLE, tab.emptyView.getVisibility());
        assertEquals("No study yet", tab.emptyView.getText().toString());
    }

    @Test
    public void albumsShowTheirStudyCounts() throws Exception {
        String album = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("uuid", album);
        values.put("name", "Knees");
        values.put("description", "Both knees");
        values.put("position", 0);
        db().insert("Album", null, values);
        // Both studies are saved without thumbnails, and the links carry no position.
        for (String study : new String[]{study("Left", 0, 0), study("Right", 1, 0)}) {
            values = new ContentValues();
            values.put("album_uuid", album);
            values.put("study_uuid", study);
            db().insert("AlbumStudy", null, values);
        }
        MainActivity activity = start();
        select(activity, 1);
        List<View> rows = rows(activity.albumsTab);
        assertEquals(1, rows.size());
        // The album row shows its name with the number of linked studies in parentheses.
        assertEquals("Knees (2)", text(rows.get(0), R.id.textViewNameAlbum));
        assertEquals("Both knees", text(rows.get(0), R.id.textViewDescriptionAlbum));
    }

    private void server(String name, int position) {
        ContentValues values = new ContentValues();
        values.put("uuid", UUID.randomUUID().toString());
        values.put("name", name);
        values.put("ae_title", "ORTHANC");
        values.put("host", "127.0.0.1");
        values.put("port", 4242);
        // With both cget and cmove set to 1, the row reads "CGET/CMOVE".
        values.put("cget", 1);
        values.put("cmove", 1);
        values.put("position", position);
        db().insert("Server", null, values);
    }

    @Test
    public void serversShowTheirSettings() {
        server("Orthanc", 0);
        MainActivity activity = start();
        select(activity, 2);
        List<View> rows = rows(activity.serversTab);
        assertEquals(1, rows.size());
        assertEquals("Orthanc", text(rows.get(0), R.id.textViewNameServer));
        assertEquals("127.0.0.1:4242", text(rows.get(0), R.id.textViewHostServer));
        assertEquals("ORTHANC", text(rows.get(0), R.id.textViewServerAETitle));
        assertEquals("CGET/CMOVE", text(rows.get(0), R.id.textViewStudyServerRType));
    }

    @Test
    public void aRecycledServerRowKeepsTheSelection() {
        server("First", 0);
        server("Second", 1);
        MainActivity activity = start();
        select(activity, 2);
        // The long press enters select mode; rows is called again because the layout pass may
        // rebind the row views.
        rows(activity.serversTab).get(0).performLongClick();
        View row = rows(activity.serversTab).get(0);
        ((CheckBox) row.findViewById(R.id.checkBoxServer)).setChecked(true);
        ServerListAdapter adapter = activity.serversTab.serverAdapter;
        // Binding the checked holder to position 1 acts as recycling it for Second; the selection
        // must still hold only First.
        adapter.onBindViewHolder(activity.serversTab.recyclerView.getChildViewHolder(row), 1);
        assertEquals(1, adapter.checkedServers.size());
        assertEquals("First", adapter.checkedServers.get(0).name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tappingAStudyOpensTheViewerAndSavesWhatItReturns() throws Exception {
        String uuid = study("Chest", 0, 0);
        MainActivity activity = start();
        rows(activity.studiesTab).get(0).performClick();
        // Robolectric records started activities, so the intent can be read without a viewer
        // running.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixrivan.imaiosdicomviewer.activity.ViewerActivity", intent.getComponent().getClassName());
        assertEquals("Chest", intent.getStringExtra("studyTitle"));
        assertTrue(intent.getBooleanExtra("save", false));
        List<SeriesInfo> entries = (List<SeriesInfo>) intent.getSerializableExtra("entries");
        assertEquals("/studies/Chest.zip", entries.get(0).seriesPath);
        assertEquals("Chest description", entries.get(0).description);

        // The viewer answers through the pending result on leaving: 1 saves its entries. The
        // system hands that answer, with the pending result's own extras, to onActivityResult.
        entries.get(0).seriesPath = "/studies/Chest-2.zip";
        // The entries are copied into an ArrayList so they can go into the intent as a
        // Serializable extra.
        Intent answer = new Intent().putExtra("study", uuid).putExtra("viewer_entries", new ArrayList<>(entries));
        // A result code of 0 leaves zip_files as it was, and 1 saves the returned path; in the
        // stored text, each slash is escaped.
        activity.onActivityResult(MainActivity.VIEWER_REQUEST, 0, answer);
        assertEquals("[\"\\/studies\\/Chest.zip\"]", zipFiles(uuid));
        activity.onActivityResult(MainActivity.VIEWER_REQUEST, 1, answer);
        assertEquals("[\"\\/studies\\/Chest-2.zip\"]", zipFiles(uuid));
    }

    private String zipFiles(String uuid) {
        // try-with-resources closes the cursor; moveToFirst assumes the study row exists.
        try (Cursor cursor = db().rawQuery("SELECT zip_files FROM Study WHERE uuid = ?", new String[]{uuid})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void errorsReachTheErrorDialog() {
        ContentValues values = new ContentValues();
        values.put("uuid", UUID.randomUUID().toString());
        // zip_files is not a JSON array here, so loading studies at start fails and shows the
        // generic error message.
        values.put("zip_files", "not a list");
        db().insert("Study", null, values);
        MainActivity activity = start();
        ErrorDialogFragment dialog = (ErrorDialogFragment) activity.fragmentManager.findFragmentByTag("ERROR_DIALOG");
        View view = dialog.getDialog().getWindow().getDecorView();
        assertEquals("Something went wrong.", text(view, R.id.textViewTextDialogError));
        // Dismissing and idling removes this fragment, so the next lookup by tag finds the new
        // dialog.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // The detail line shows the exception's message under the main text.
        activity.showErrorWithDetail("The server did not answer the request.", new AppException("Association rejected"));
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (ErrorDialogFragment) activity.fragmentManager.findFragmentByTag("ERROR_DIALOG");
        view = dialog.getDialog().getWindow().getDecorView();
        assertEquals("The server did not answer the request.", text(view, R.id.textViewTextDialogError));
        assertEquals("Association rejected", text(view, R.id.textViewTextDialogMore));
    }
}
