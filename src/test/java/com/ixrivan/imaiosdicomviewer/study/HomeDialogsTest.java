/*
 * Drives MainActivity under Robolectric through its dialogs and list modes. Each test writes rows
 * straight into the shared SQLite tables, starts the activity, presses dialog buttons or calls
 * menu handlers, then checks both the tables and the tab adapters. start writes preferences before
 * setup so creation already sees them. idle drains the main looper so shown dialog fragments are
 * committed before dialog looks them up by tag. firstRow forces a layout so the RecyclerView has
 * child rows to click. The order within a test is always: seed the tables, start, then act.
 */
package com.ixrivan.imaiosdicomviewer.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.ApplicationInstance;
import com.ixrivan.imaiosdicomviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import app.screen.ItemUpdater;
import app.screen.ScreenSlideFragment;
import app.util.Utils;

/**
 * The home screen's dialogs that MainActivity opens and answers: sort, quit, the PIN lock, albums,
 * the local PACS node, and deleting what the select mode selected.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {

    /**
     * A null pin is what most tests pass; the PIN test shows that such a start opens no
     * LogPinDialog, and it later passes the stored value to lock a second start.
     */
    private MainActivity start(String pin) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // commit is synchronous, so both values are written before setup creates the activity that
        // reads them.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(activity.getString(R.string.asked_demo), true)
                .putString(activity.getString(R.string.pin_security), pin).commit();
        // setup runs the activity up to resumed, and visible attaches its window so views take
        // clicks and dialogs can show.
        controller.setup().visible();
        idle();
        return activity;
    }

    private void idle() {
        // Runs everything queued on the main looper, such as fragment transactions from
        // DialogFragment.show and posted list updates, which would otherwise not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no fragment has the tag, which lets tests assert that a dialog, such as
     * QuitDialog, never opened.
     */
    private Dialog dialog(MainActivity activity, String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.fragmentManager.findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    /** Empties the tables and saves studies by these names, in this order. */
    private String[] studies(String... names) {
        // The database outlives each test, so all four tables are emptied first; AlbumStudy goes
        // too, so no link is left pointing at a deleted study or album.
        for (String table : new String[]{"Study", "Album", "AlbumStudy", "Server"}) ApplicationInstance.setupHelper.database.delete(table, null, null);
        String[] uuids = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            ContentValues values = new ContentValues();
            // The assignment inside the call records each new uuid in the returned array; the same
            // value also fills study_instance_uuid.
            values.put("uuid", uuids[i] = UUID.randomUUID().toString());
            values.put("study_instance_uuid", uuids[i]);
            values.put("name", names[i]);
            // Positions follow argument order, so studies("Knee", "Ankle") stores Knee at 0 and
            // Ankle at 1, and Knee is listed first until a sort says otherwise.
            values.put("position", i);
            ApplicationInstance.setupHelper.database.insert("Study", null, values);
        }
        return uuids;
    }

    private long count(String table) {
        // Counts every row in the table, with no filter.
        return DatabaseUtils.queryNumEntries(ApplicationInstance.setupHelper.database, table);
    }

    /** The tab's first row, laid out. */
    private View firstRow(ScreenSlideFragment tab) {
        RecyclerView list = tab.recyclerView;
        // No layout pass runs by itself in these tests, so the list is measured and laid out at an
        // exact 1000 by 2000 pixels; otherwise getChildAt could return null. Calling it again
        // after data changes rebinds the rows, so it returns the current first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(0);
    }

    /** Long press on the tab's first row, check it, and press the selection bar's delete button. */
    private Dialog selectFirstAndDelete(MainActivity activity, ScreenSlideFragment tab, int card, int checkBox, String dialog) {
        // The long press enters select mode, which the test checks through the selection bar
        // becoming visible.
        firstRow(tab).findViewById(card).performLongClick();
        assertEquals(View.VISIBLE, activity.selectionLayout.getVisibility());
        ((CheckBox) firstRow(tab).findViewById(checkBox)).setChecked(true);
        // The count text follows the checked boxes, so a single check must read "1 selected".
        assertEquals("1 selected", activity.selectionCountText.getText().toString());
        assertTrue(activity.primaryActionButton.isEnabled());
        activity.primaryActionButton.performClick();
        // The primary button opens the confirmation dialog; the caller gets it by tag, or null if
        // it did not open.
        return dialog(activity, dialog);
    }

    @Test
    public void selectedStudiesAreDeleted() {
        studies("Knee");
        MainActivity activity = start(null);
        // Confirming must remove the study from both the table and the adapter, and also leave
        // select mode, which hides the selection bar.
        selectFirstAndDelete(activity, activity.studiesTab, R.id.cardViewElement, R.id.checkBoxStudy, "DeleteStudyDialogFragment")
                .findViewById(R.id.buttonDeleteStudyDialog).performClick();
        assertEquals(0, count("Study"));
        assertEquals(0, activity.studiesTab.studyAdapter.studies.size());
        assertEquals(View.GONE, activity.selectionLayout.getVisibility());
    }

    @Test
    public void selectedAlbumsAreDeletedWithTheirStudiesWhenAsked() {
        String[] studies = studies("Knee", "Ankle");
        MainActivity activity = start(null);
        // createFolder takes a name and a description; the empty description is enough here.
        activity.createFolder("Knees", "");
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        idle();
        ContentValues values = new ContentValues();
        // The link is written straight into AlbumStudy, so loadAlbums below is needed for the tab
        // to see it.
        values.put("album_uuid", activity.albumsTab.albumAdapter.allAlbums.get(0).uuid.toString());
        values.put("study_uuid", studies[0]);
        ApplicationInstance.setupHelper.database.insert("AlbumStudy", null, values);
        activity.albumsTab.loadAlbums();
        Dialog dialog = selectFirstAndDelete(activity, activity.albumsTab, R.id.cardViewElementAlbum, R.id.checkBoxAlbum, "DeleteAlbumDialogFragment");
        ((CheckBox) dialog.findViewById(R.id.checkboxDialogDeleteSubStudies)).setChecked(true);
        // With the sub-studies box checked, the album's linked study goes too: Knee is linked and
        // deleted, while the unlinked Ankle stays as the only study listed.
        dialog.findViewById(R.id.buttonValidateDialogDeleteAlbum).performClick();
        assertEquals(0, count("Album"));
        assertEquals(0, count("AlbumStudy"));
        assertEquals(1, count("Study"));
        assertEquals("Ankle", activity.studiesTab.studyAdapter.studies.get(0).title);
    }

    @Test
    public void anOpenAlbumsStudiesAreRemovedFromIt() {
        String[] studies = studies("Knee", "Ankle");
        MainActivity activity = start(null);
        activity.createFolder("Feet", "");
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        idle();
        // Both studies are linked to the one album, so opening it lists 2.
        for (String study : studies) {
            ContentValues values = new ContentValues();
            values.put("album_uuid", activity.albumsTab.albumAdapter.allAlbums.get(0).uuid.toString());
            values.put("study_uuid", study);
            ApplicationInstance.setupHelper.database.insert("AlbumStudy", null, values);
        }
        activity.albumsTab.loadAlbums();
        // Clicking an album row opens it; the studies tab then lists that album's studies instead
        // of all studies.
        firstRow(activity.albumsTab).performClick();
        idle();
        assertEquals(2, activity.studiesTab.studyAdapter.studies.size());
        firstRow(activity.studiesTab).performLongClick();
        ((CheckBox) firstRow(activity.studiesTab).findViewById(R.id.checkBoxStudy)).setChecked(true);
        // Inside an open album, the optional action opens RemoveStudyDialog.
        activity.optionalActionButton.performClick();
        // Without its check box, removing only unlinks: AlbumStudy drops from 2 rows to 1, Study
        // keeps both rows, and the open album lists 1.
        dialog(activity, "RemoveStudyDialog").findViewById(R.id.buttonValidateDialogRemove).performClick();
        assertEquals(1, count("AlbumStudy"));
        assertEquals(2, count("Study"));
        assertEquals(1, activity.studiesTab.studyAdapter.studies.size());

        // Removing and deleting the last one empties the album and shows the empty label, until back.
        firstRow(activity.studiesTab).performLongClick();
        ((CheckBox) firstRow(activity.studiesTab).findViewById(R.id.checkBoxStudy)).setChecked(true);
        activity.optionalActionButton.performClick();
        Dialog remove = dialog(activity, "RemoveStudyDialog");
        ((CheckBox) remove.findViewById(R.id.checkboxDialogRemove)).setChecked(true);
        // With checkboxDialogRemove checked, the study is also deleted. Here Study drops to 1 row,
        // which is what back later lists.
        remove.findViewById(R.id.buttonValidateDialogRemove).performClick();
        assertEquals(View.VISIBLE, activity.studiesTab.emptyView.getVisibility());

        // Back closes the album, which brings back the full study list and hides the optional
        // action.
        activity.onBackPressed();
        assertEquals(1, activity.studiesTab.studyAdapter.studies.size());
        assertEquals(View.GONE, activity.studiesTab.emptyView.getVisibility());
        assertEquals(View.GONE, activity.optionalActionButton.getVisibility());
    }

    @Test
    public void aRecreatedHomeScreenKeepsItsTabAndItsActions() {
        studies("Knee", "Ankle");
        // The controller is kept so the test can recreate the activity; controller.get returns the
        // new instance after each recreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(controller.get().getString(R.string.asked_demo), true).commit();
        controller.setup().visible();
        // Tab 2 is servers; recreating on it must restore both currentTab and the servers
        // container.
        controller.get().tabLayout.selectTab(controller.get().tabLayout.getTabAt(2));
        idle();
        controller.recreate();
        idle();
        assertSame(controller.get().serversTab, controller.get().currentTab);
        assertEquals(View.VISIBLE, controller.get().serversContainer.getVisibility());
        controller.get().tabLayout.selectTab(controller.get().tabLayout.getTabAt(0));
        idle();
        // Recreated again on the studies tab, with the servers' list restored in its hidden container.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        activity.onOptionsItemSelected(activity.sortMenuItem);
        ((RadioButton) dialog(activity, "SortDialog").findViewById(R.id.radioButtonSortName)).setChecked(true);
        // The name sort puts Ankle before Knee, even though Knee has the lower stored position.
        assertEquals("Ankle", activity.studiesTab.studyAdapter.studies.get(0).title);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSelect));
        ((CheckBox) firstRow(activity.studiesTab).findViewById(R.id.checkBoxStudy)).setChecked(true);
        assertEquals("1 selected", activity.selectionCountText.getText().toString());
    }

    @Test
    public void selectedServersAreDeleted() {
        // With no names, this only empties the four tables.
        studies();
        ContentValues values = new ContentValues();
        values.put("uuid", UUID.randomUUID().toString());
        values.put("name", "Orthanc");
        // A server row with only uuid and name is enough to be listed and selected.
        ApplicationInstance.setupHelper.database.insert("Server", null, values);
        MainActivity activity = start(null);
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(2));
        idle();
        selectFirstAndDelete(activity, activity.serversTab, R.id.cardViewElementServer, R.id.checkBoxServer, "DeleteServerDialogFragment")
                .findViewById(R.id.buttonDeleteServerDialog).performClick();
        assertEquals(0, count("Server"));
        // Deleting the only server must show the tab's empty view.
        assertEquals(View.VISIBLE, activity.serversTab.emptyView.getVisibility());
    }

    @Test
    public void reorderModeSavesTheDraggedOrder() {
        String[] uuids = studies("Knee", "Ankle");
        MainActivity activity = start(null);
        // Reorder mode shows a drag handle on each row.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuReorder));
        RecyclerView list = activity.studiesTab.recyclerView;
        View first = firstRow(activity.studiesTab);
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageViewDragHandle).getVisibility());
        RecyclerView.ViewHolder dragged = list.getChildViewHolder(first);
        // The ItemTouchHelper callback is called directly, as the helper would during a drag:
        // onMove takes row 0 onto row 1, and clearView is the drop. The test checks the table only
        // after the drop.
        activity.studiesTab.studyTouchCallback.onMove(list, dragged, list.getChildViewHolder(list.getChildAt(1)));
        activity.studiesTab.studyTouchCallback.clearView(list, dragged);
        // Knee was stored at position 0; after the drag it must be at 1.
        assertEquals(1, DatabaseUtils.longForQuery(ApplicationInstance.setupHelper.database,
                "SELECT position FROM Study WHERE uuid = ?", new String[]{uuids[0]}));
        // Back first leaves reorder mode, so drag is turned off and no quit dialog opens.
        activity.onBackPressed();
        assertFalse(activity.studiesTab.studyAdapter.dragEnabled);
        assertNull(dialog(activity, "QuitDialog"));
    }

    @Test
    public void backLeavesTheSelectModeFirst() {
        studies("Knee");
        MainActivity activity = start(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSelect));
        assertTrue(activity.studiesTab.studyAdapter.checkable);
        ((CheckBox) firstRow(activity.studiesTab).findViewById(R.id.checkBoxStudy)).setChecked(true);
        // With one row checked, back clears the selection and leaves select mode rather than
        // asking to quit.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.selectionLayout.getVisibility());
        assertFalse(activity.studiesTab.studyAdapter.checkable);
        assertTrue(activity.studiesTab.studyAdapter.selected.isEmpty());
        assertNull(dialog(activity, "QuitDialog"));
    }

    /** Drags the tab's first row onto its last, in one step as a fast drag does, and drops it. */
    private void dragFirstOntoLast(ScreenSlideFragment tab, ItemTouchHelper.Callback callback) {
        // A single onMove from index 0 to the last index covers what a slow drag would do in
        // adjacent steps, so the handler must cope with a jump of several rows.
        RecyclerView list = tab.recyclerView;
        RecyclerView.ViewHolder dragged = list.getChildViewHolder(firstRow(tab));
        callback.onMove(list, dragged, list.getChildViewHolder(list.getChildAt(list.getChildCount() - 1)));
        callback.clearView(list, dragged);
    }

    /**
     * Reads the single long the query returns, such as one stored position.
     */
    private long position(String query, String... uuids) {
        return DatabaseUtils.longForQuery(ApplicationInstance.setupHelper.database, query, uuids);
    }

    @Test
    public void draggedAlbumsServersAndAlbumStudiesKeepTheirOrder() {
        String[] studies = studies("Knee", "Ankle", "Hip");
        for (String name : new String[]{"First", "Second", "Third"}) {
            ContentValues values = new ContentValues();
            values.put("uuid", UUID.randomUUID().toString());
            values.put("name", name);
            // Each server's position is the row count before its insert, so First, Second and
            // Third get 0, 1 and 2.
            values.put("position", (int) count("Server"));
            ApplicationInstance.setupHelper.database.insert("Server", null, values);
        }
        MainActivity activity = start(null);
        activity.createFolder("Knees", "");
        activity.createFolder("Feet", "");
        activity.createFolder("Hips", "");
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        idle();
        // These are the first two albums as the adapter lists them, taken before the drag.
        String album = activity.albumsTab.albumAdapter.allAlbums.get(0).uuid.toString();
        String second = activity.albumsTab.albumAdapter.allAlbums.get(1).uuid.toString();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuReorder));
        dragFirstOntoLast(activity.albumsTab, activity.albumsTab.albumTouchCallback);
        // The rows between move up one, as the list shows them.
        assertEquals(2, position("SELECT position FROM Album WHERE uuid = ?", album));
        // Moving the first of three albums onto the last gives it 2, and the album that was second
        // moves up to 0.
        assertEquals(0, position("SELECT position FROM Album WHERE uuid = ?", second));
        activity.onBackPressed();

        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(2));
        idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuReorder));
        dragFirstOntoLast(activity.serversTab, activity.serversTab.serverTouchCallback);
        // loadServers returns servers in stored order, so after First moves to the end, Second
        // comes first.
        assertEquals("Second", Utils.loadServers(ApplicationInstance.setupHelper.database).get(0).name);
        activity.onBackPressed();

        // Inside an open album (now the first), the order is the album's own.
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("album_uuid", activity.albumsTab.albumAdapter.allAlbums.get(0).uuid.toString());
            values.put("study_uuid", studies[i]);
            values.put("position", i);
            ApplicationInstance.setupHelper.database.insert("AlbumStudy", null, values);
        }
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        // loadAlbums refreshes the tab so the new links are seen before the album is opened.
        activity.albumsTab.loadAlbums();
        idle();
        firstRow(activity.albumsTab).performClick();
        idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuReorder));
        dragFirstOntoLast(activity.studiesTab, activity.studiesTab.studyTouchCallback);
        // Inside the open album, the drag rewrites AlbumStudy positions: Knee goes from 0 to 2 and
        // Ankle from 1 to 0.
        assertEquals(2, position("SELECT position FROM AlbumStudy WHERE study_uuid = ?", studies[0]));
        assertEquals(0, position("SELECT position FROM AlbumStudy WHERE study_uuid = ?", studies[1]));
        // Knee's own position in Study stays 0, so a drag inside an album leaves the global order
        // alone.
        assertEquals(0, position("SELECT position FROM Study WHERE uuid = ?", studies[0]));
    }

    /** Types the query in the menu's search field, and waits for the list to show count rows. */
    private void search(MainActivity activity, String query, int count) throws InterruptedException {
        ((SearchView) activity.searchMenuItem.getActionView()).setQuery(query, false);
        // The adapter is read from currentTab, so the same helper serves whichever tab is
        // selected.
        RecyclerView.Adapter<?> adapter = activity.currentTab.recyclerView.getAdapter();
        // Polls up to 200 times, 10 ms apart, until the adapter shows count rows; the sleep lets
        // work on other threads finish, and idle runs what it posts back. The final assert fails
        // once the polling ends without a match.
        for (int i = 0; i < 200 && adapter.getItemCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, adapter.getItemCount());
    }

    @Test
    public void searchFiltersTheCurrentTab() throws Exception {
        studies("Knee", "Ankle");
        MainActivity activity = start(null);
        activity.createFolder("Knees", "");
        activity.createFolder("Feet", "");
        activity.searchMenuItem.expandActionView();
        // "ANK" matches Ankle, so matching ignores case.
        search(activity, "ANK", 1);
        assertEquals("Ankle", activity.studiesTab.studyAdapter.displayed.get(0).title);
        // A retrieval's progress update, here the hidden knee's, keeps the search's result.
        new ItemUpdater(activity, activity.studiesTab.studyAdapter.studies.get(0)).run();
        assertEquals(1, activity.studiesTab.studyAdapter.getItemCount());
        search(activity, "hip", 0);
        assertEquals(View.VISIBLE, activity.studiesTab.emptyView.getVisibility());
        // With no match, the empty view shows the search text rather than the no-study text.
        assertEquals("No result", activity.studiesTab.emptyView.getText().toString());
        search(activity, "", 2);
        assertEquals(View.GONE, activity.studiesTab.emptyView.getVisibility());

        // Search applies to the selected tab, so on albums "fee" matches only Feet.
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        idle();
        search(activity, "fee", 1);
        assertEquals("Feet", activity.albumsTab.albumAdapter.visibleAlbums.get(0).name);
    }

    @Test
    public void sortChangesTheOrderAndIsStored() {
        studies("Knee", "Ankle");
        // Only the knee is dated: the row that showed its date shows none for the ankle.
        ContentValues dated = new ContentValues();
        dated.put("date", 0L);
        // Only Knee gets a date, so the rows differ in whether a date is shown.
        ApplicationInstance.setupHelper.database.update("Study", dated, "name = ?", new String[]{"Knee"});
        MainActivity activity = start(null);
        assertEquals("Knee", activity.studiesTab.studyAdapter.studies.get(0).title);
        TextView date = firstRow(activity.studiesTab).findViewById(R.id.textViewDateStudy);
        // The date is shown in the default locale's date format.
        assertEquals(DateFormat.getDateInstance().format(new Date(0)), date.getText().toString());
        activity.onOptionsItemSelected(activity.sortMenuItem);
        ((RadioButton) dialog(activity, "SortDialog").findViewById(R.id.radioButtonSortName)).setChecked(true);
        assertEquals("Ankle", activity.studiesTab.studyAdapter.studies.get(0).title);
        date = firstRow(activity.studiesTab).findViewById(R.id.textViewDateStudy);
        // After the sort, the first row shows Ankle, which has no date, so binding must clear the
        // date the row showed before.
        assertEquals("", date.getText().toString());
        // The -1 default tells a missing key from any stored choice; the sort choice is stored as
        // an int.
        assertEquals(3, activity.preferences.getInt(activity.getString(R.string.stored_sort_studies), -1));
    }

    @Test
    public void newAlbumsAreSavedAndShown() {
        // Only albums are cleared, so the new album is the only one and lands at index 0.
        ApplicationInstance.setupHelper.database.delete("Album", null, null);
        MainActivity activity = start(null);
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuNewAlbum));
        Dialog dialog = dialog(activity, "FolderDialogFragment");
        // Validating with an empty name sets an error on the field and keeps the dialog open, so
        // the same dialog is reused below.
        dialog.findViewById(R.id.buttonValidateFolder).performClick();
        EditText name = dialog.findViewById(R.id.editTextFolderName);
        assertEquals(activity.getString(R.string.dialog_album_error_name), name.getError().toString());
        name.setText("Knees");
        dialog.findViewById(R.id.buttonValidateFolder).performClick();
        assertEquals("Knees", activity.albumsTab.albumAdapter.allAlbums.get(0).name);

        // The open album's edit item: the dialog shows its name, and saves the new description.
        idle();
        // The idle lets the new album's row bind; clicking it opens the album, which the edit item
        // needs.
        firstRow(activity.albumsTab).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuEditAlbum));
        dialog = dialog(activity, "FolderDialogFragment");
        // The edit dialog opens with the album's name already filled in.
        assertEquals("Knees", ((EditText) dialog.findViewById(R.id.editTextFolderName)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTextFolderDesc)).setText("Both");
        dialog.findViewById(R.id.buttonValidateFolder).performClick();
        // The name stays as shown, and only the description changes.
        assertEquals("Knees", activity.albumsTab.albumAdapter.allAlbums.get(0).name);
        assertEquals("Both", activity.albumsTab.albumAdapter.allAlbums.get(0).description);
    }

    @Test
    public void pacsSettingsAreStoredWhereTheRetrieverReadsThem() {
        MainActivity activity = start(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        Dialog dialog = dialog(activity, "PacsConfigDialog");
        ((EditText) dialog.findViewById(R.id.editTextDeviceAETitle)).setText("HOME");
        ((EditText) dialog.findViewById(R.id.editTextDevicePort)).setText("11113");
        dialog.findViewById(R.id.buttonValidatePacsConfig).performClick();
        // The idle runs any work that the validate click posted.
        idle();
        assertEquals("HOME", activity.preferences.getString(activity.getString(R.string.pacs_ae_title), null));
        assertEquals(11113, activity.preferences.getInt(activity.getString(R.string.pacs_port), 0));
    }

    @Test
    public void backAsksBeforeQuitting() {
        MainActivity activity = start(null);
        activity.onBackPressed();
        dialog(activity, "QuitDialog").findViewById(R.id.buttonCancelQuit).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        dialog(activity, "QuitDialog").findViewById(R.id.buttonQuit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPinLocksTheNextStartUntilItIsTyped() {
        MainActivity activity = start(null);
        // With no stored PIN, the start opens no lock dialog.
        assertNull(dialog(activity, "LogPinDialog"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuPin));
        Dialog pin = dialog(activity, "PinDialog");
        ((EditText) pin.findViewById(R.id.editTextPin)).setText("1234");
        pin.findViewById(R.id.buttonValidatePin).performClick();
        // The stored string is passed as is to the next start, without assuming its form.
        String stored = activity.preferences.getString(activity.getString(R.string.pin_security), null);

        // A second activity starts with that stored PIN already in its preferences, so it opens
        // locked.
        MainActivity locked = start(stored);
        Dialog lock = dialog(locked, "LogPinDialog");
        EditText input = lock.findViewById(R.id.editTextLogPin);
        input.setText("4321");
        // A wrong PIN keeps the lock dialog open and sets the wrong-PIN error on the field.
        lock.findViewById(R.id.buttonValidateLogPin).performClick();
        assertTrue(lock.isShowing());
        assertEquals(locked.getString(R.string.dialog_error_wrong_pin), input.getError().toString());
        input.setText("1234");
        // The PIN typed earlier unlocks, and the dialog closes.
        lock.findViewById(R.id.buttonValidateLogPin).performClick();
        assertFalse(lock.isShowing());

        // The PIN dialog's remove button asks first.
        locked.onOptionsItemSelected(new RoboMenuItem(R.id.menuPin));
        // The remove button only opens RemovePinDialog; the PIN is cleared once that dialog
        // confirms.
        dialog(locked, "PinDialog").findViewById(R.id.buttonRemovePin).performClick();
        dialog(locked, "RemovePinDialog").findViewById(R.id.buttonDeletePinDialog).performClick();
        assertNull(locked.preferences.getString(locked.getString(R.string.pin_security), null));
    }
}
