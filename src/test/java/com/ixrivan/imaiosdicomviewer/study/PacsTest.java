/*
 * Runs MainActivity's PACS flow against an OrthancPeer holding three patients, checking queries,
 * the server form, C-GET and C-MOVE retrieval and their error dialogs. startPeer uploads the
 * studies once per class through the peer's HTTP instances endpoint; each test then clears the
 * database, starts a Recorder, inserts a Server row and drives the query form and results list.
 * Recorder captures each directory the activity hands to importZipFile, so tests can see where
 * retrieved files landed, and only saves them when save is set. Retrieval runs off the main
 * thread, so waitFor polls a condition while idling the looper, and port 11112 is bound to make
 * the default node's listener fail.
 */
package com.ixrivan.imaiosdicomviewer.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.ApplicationInstance;
import com.ixrivan.imaiosdicomviewer.R;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.TestStudy;
import app.pacs.query.OrthancPeer;
import app.screen.StudyItem;

/**
 * PACS from the home screen, through MainActivity and StudyRetriever, against the Orthanc peer
 * holding three studies: DOE^JOHN (P1, 20240105), ROE^JANE (P2, 20231001) and POE^JACK (P3, no date),
 * two CT slices each.
 */
@RunWith(RobolectricTestRunner.class)
public class PacsTest {

    /** MainActivity, with the directories it is asked to import recorded with their file names. */
    public static class Recorder extends MainActivity {
        /**
         * Each directory passed to importZipFile, in call order.
         */
        final List<File> imported = new ArrayList<>();
        /**
         * The file names each directory held at the call, listed before the real import runs,
         * since with save set that import empties the move directory.
         */
        final List<List<String>> files = new ArrayList<>();
        /**
         * While false the real import is skipped and only the recording is kept.
         */
        boolean save;

        @Override
        public void importZipFile(File dir) {
            files.add(Arrays.asList(dir.list()));
            if (save) super.importZipFile(dir);
            // The directory is added only after super returns, so a waitFor on imported also sees
            // the import finished when save is set.
            imported.add(dir);
        }
    }

    /**
     * Shared by every test in the class, created once in startPeer and closed in stopPeer.
     */
    private static OrthancPeer peer;

    @BeforeClass
    public static void startPeer() throws Exception {
        peer = new OrthancPeer();
        store("1.2.3.100", "DOE^JOHN", "P1", "20240105");
        store("1.2.3.200", "ROE^JANE", "P2", "20231001");
        // The third study has an empty StudyDate, which the date range and the blank date row rely
        // on.
        store("1.2.3.300", "POE^JACK", "P3", "");
    }

    @AfterClass
    public static void stopPeer() throws Exception {
        peer.close();
    }

    private static void store(String study, String patient, String id, String date) throws Exception {
        for (int slice = 0; slice < 2; slice++) {
            AttributeList list = new AttributeList();
            // Each slice starts from TestStudy.dicom(1, slice) and then has its ids and patient
            // fields overwritten.
            list.read(new DicomInputStream(new ByteArrayInputStream(TestStudy.dicom(1, slice))));
            put(list, TagFromName.StudyInstanceUID, study);
            put(list, TagFromName.SeriesInstanceUID, study + ".1");
            put(list, TagFromName.SOPInstanceUID, study + ".1." + slice);
            put(list, TagFromName.PatientName, patient);
            put(list, TagFromName.PatientID, id);
            put(list, TagFromName.StudyDate, date);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            list.write(bytes, TransferSyntax.ExplicitVRLittleEndian, true, true);
            HttpURLConnection post = (HttpURLConnection) new URL("http://" + OrthancPeer.HOST + ":" + OrthancPeer.HTTP_PORT + "/instances").openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(bytes.toByteArray());
            // Any answer but 200 for an instance fails the class setup.
            assertEquals(200, post.getResponseCode());
        }
    }

    private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
        // AttributeFactory picks the attribute class for the tag; AttributeList.put replaces what
        // the template held under that tag.
        Attribute attribute = AttributeFactory.newAttribute(tag);
        attribute.addValue(value);
        list.put(attribute);
    }

    @Before
    public void emptyDatabase() {
        for (String table : new String[]{"Study", "Album", "AlbumStudy", "Server"}) ApplicationInstance.setupHelper.database.delete(table, null, null);
    }

    private Recorder start(String aeTitle, int port) {
        ActivityController<Recorder> controller = Robolectric.buildActivity(Recorder.class);
        Recorder activity = controller.get();
        activity.setTheme(R.style.HomeTheme);
        // clear() removes any stored preferences before asked_demo is set, so only a node entered
        // below takes effect.
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().putBoolean(activity.getString(R.string.asked_demo), true).commit();
        controller.setup().visible();
        idle();
        // A null AE title skips the settings dialog and leaves the default local node.
        if (aeTitle != null) {
            // The local node as the settings dialog stores it.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
            Dialog dialog = dialog(activity, "PacsConfigDialog").getDialog();
            ((EditText) dialog.findViewById(R.id.editTextDeviceAETitle)).setText(aeTitle);
            ((EditText) dialog.findViewById(R.id.editTextDevicePort)).setText("" + port);
            dialog.findViewById(R.id.buttonValidatePacsConfig).performClick();
            idle();
        }
        return activity;
    }

    /** The port, once a listener of an earlier test has let it go. */
    private static ServerSocket bind(int port) throws Exception {
        // Up to 51 attempts, 200 ms apart, about ten seconds in all, while a listener closed by an
        // earlier test still holds the port; the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new ServerSocket(port);
            } catch (BindException e) {
                if (i == 50) throw e;
                Thread.sleep(200);
            }
        }
    }

    private void server(int port, boolean cget, boolean cmove) {
        ContentValues values = new ContentValues();
        // The row is inserted directly, skipping the form; a random uuid keeps rows distinct, the
        // flags are stored as 1 or 0, and position 0 puts it first.
        values.put("uuid", java.util.UUID.randomUUID().toString());
        values.put("name", "Orthanc");
        values.put("ae_title", OrthancPeer.AE_TITLE);
        values.put("host", OrthancPeer.HOST);
        values.put("port", port);
        values.put("cget", cget ? 1 : 0);
        values.put("cmove", cmove ? 1 : 0);
        values.put("position", 0);
        ApplicationInstance.setupHelper.database.insert("Server", null, values);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 polls 50 ms apart, about thirty seconds, idling each time so results posted
        // from worker threads are delivered; the final assert fails if the condition never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static DialogFragment dialog(MainActivity activity, String tag) {
        idle();
        // Returns null rather than throwing when no fragment has the tag, which error relies on.
        return (DialogFragment) activity.fragmentManager.findFragmentByTag(tag);
    }

    private static String error(MainActivity activity) {
        DialogFragment error = dialog(activity, "ERROR_DIALOG");
        // The message is read from the fragment's arguments, so no dialog view is needed; null
        // means no error dialog is showing.
        return error == null ? null : error.getArguments().getString("message");
    }

    /** The import dialog's server choice opens the form; these fields are typed; the add button runs the query. */
    private void query(MainActivity activity, String id, String from, String to) throws InterruptedException {
        activity.addFab.performClick();
        dialog(activity, "ImportStudyDialogFragment").getDialog().findViewById(R.id.buttonImportServer).performClick();
        idle();
        activity.queryFragment.idEdit.setText(id);
        activity.queryFragment.fromEdit.setText(from);
        activity.queryFragment.toEdit.setText(to);
        // The add button, pressed again on the form, runs the query.
        activity.addFab.performClick();
        // && binds before ||, so this waits until the results fragment has its adapter, or else an
        // error dialog appears, letting tests check either outcome.
        waitFor(() -> activity.queryResultsFragment != null && activity.queryResultsFragment.studyAdapter != null || error(activity) != null);
    }

    /** The list's row at this position, laid out. */
    private static View row(RecyclerView list, int position) {
        // Laying the list out at 1000 by 2000 makes the row at this position exist as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /** Checks the results' cards at these positions and presses retrieve. */
    private List<StudyItem> retrieve(MainActivity activity, int... positions) {
        for (int position : positions) row(activity.queryResultsFragment.studyList, position).findViewById(R.id.cardViewPacsStudy).performClick();
        // Copied so later changes to foundStudies leave the returned list as it was when retrieve
        // was pressed.
        List<StudyItem> selected = new ArrayList<>(activity.foundStudies);
        assertTrue(activity.actionButton.isEnabled());
        activity.actionButton.performClick();
        // Retrieve switches to the study container, where the retrieved studies' cards show.
        assertEquals(View.VISIBLE, activity.studyContainer.getVisibility());
        return selected;
    }

    @Test
    public void theLocalNodeSettingsAreWhereAMoveSendsTheStudy() throws Exception {
        // The local node becomes IDV-OTHER on port 11115 through the settings dialog.
        Recorder activity = start("IDV-OTHER", 11115);
        // Only C-MOVE is allowed, so the peer sends the study to the local listener.
        server(OrthancPeer.DICOM_PORT, false, true);
        query(activity, "P1", "", "");
        // The default node's port is taken: the move goes where the settings say, or nowhere.
        try (ServerSocket taken = bind(11112)) {
            // Port 11112 stays held during the retrieval and is freed once the import has been
            // seen.
            retrieve(activity, 0);
            waitFor(() -> !activity.imported.isEmpty());
        }
        File moved = activity.getDir(activity.getString(R.string.studies_move), Context.MODE_PRIVATE);
        assertEquals(moved, activity.imported.get(0));
        assertTrue(activity.files.get(0).containsAll(Arrays.asList("1.2.3.100.1.0", "1.2.3.100.1.1")));
        // The study's card shows the move's progress.
        ProgressBar progress = row(activity.studiesTab.recyclerView, 0).findViewById(R.id.progressBarLineStudy);
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void aMoveWithTheLocalPortTakenIsAListenerError() throws Exception {
        // With no settings entered the local node keeps its default port, which bind holds below.
        Recorder activity = start(null, 0);
        server(OrthancPeer.DICOM_PORT, false, true);
        query(activity, "P1", "", "");
        try (ServerSocket taken = bind(11112)) {
            retrieve(activity, 0);
            waitFor(() -> error(activity) != null);
        }
        assertEquals(activity.getString(R.string.query_listner_error), error(activity));
        // After the listener error no study is saved and nothing was handed to importZipFile.
        assertTrue(activity.studiesTab.studyAdapter.studies.isEmpty());
        assertTrue(activity.imported.isEmpty());
    }

    @Test
    public void aServerIsCreatedFromTheFormAndEditedFromItsRow() throws Exception {
        MainActivity activity = start(null, 0);
        // Opens the server query form directly.
        activity.importStudy(app.dialog.ImportStudyDialogFragment.ImportType.SERVER);
        idle();
        // The form's date mask keeps real dates only.
        activity.queryFragment.birthEdit.setText("31022021");
        // 31022021 comes out as 28/02/2021: February 2021 has 28 days, so the day is limited to
        // 28.
        assertEquals("28/02/2021", activity.queryFragment.birthEdit.getText().toString());
        // A checked modality's row, reused for another modality, shows that one's state; the choice stays.
        RecyclerView grid = activity.queryFragment.modalityRecycler;
        CheckBox box = row(grid, 0).findViewById(R.id.checkBoxModalityElement);
        box.performClick();
        // Binding position 1 into position 0's view works as a recycled row: the box shows
        // position 1's unchecked state while selectedModalities still holds only the first
        // modality, CR.
        grid.getAdapter().onBindViewHolder(grid.getChildViewHolder(row(grid, 0)), 1);
        assertFalse(box.isChecked());
        assertEquals(Arrays.asList("CR"), activity.queryFragment.modalityAdapter.selectedModalities);
        activity.queryFragment.newServerButton.performClick();
        Dialog dialog = dialog(activity, "SERVER_DIALOG").getDialog();
        ((EditText) dialog.findViewById(R.id.editTextNameServer)).setText("Orthanc");
        ((EditText) dialog.findViewById(R.id.editTextServerHost)).setText(OrthancPeer.HOST);
        ((EditText) dialog.findViewById(R.id.editTextPortServer)).setText("" + OrthancPeer.DICOM_PORT);
        ((EditText) dialog.findViewById(R.id.editTextServerAETitle)).setText(OrthancPeer.AE_TITLE);
        dialog.findViewById(R.id.buttonValidateServerDialog).performClick();
        idle();
        // Validating the new server selects it in the form and shows the spinner.
        assertEquals("Orthanc", activity.queryFragment.selectedServer.name);
        assertEquals(View.VISIBLE, activity.queryFragment.serverSpinner.getVisibility());

        activity.onBackPressed();
        // Back leaves the form; the tab at index 2 lists the servers.
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(2));
        idle();
        row(activity.serversTab.recyclerView, 0).findViewById(R.id.cardViewElementServer).performClick();
        dialog = dialog(activity, "SERVER_DIALOG").getDialog();
        ((EditText) dialog.findViewById(R.id.editTextPortServer)).setText("104");
        dialog.findViewById(R.id.buttonValidateServerDialog).performClick();
        // One row with the new port shows that editing updated the server instead of inserting
        // another.
        try (Cursor row = ApplicationInstance.setupHelper.database.rawQuery("SELECT name, port FROM Server", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Orthanc", row.getString(0));
            assertEquals(104, row.getInt(1));
            assertFalse(row.moveToNext());
        }
        assertEquals(104, activity.serversTab.serverAdapter.servers.get(0).port);
    }

    @Test
    public void theFormsFieldsFindStudiesWhichAreFilteredAndSelected() throws Exception {
        MainActivity activity = start(null, 0);
        server(OrthancPeer.DICOM_PORT, true, true);
        // A date range that holds no study.
        query(activity, "", "01/01/2022", "31/12/2022");
        assertEquals(activity.getString(R.string.no_result), error(activity));
        // The error is dismissed and back leaves the form before the next query.
        dialog(activity, "ERROR_DIALOG").dismiss();
        activity.onBackPressed();

        // October 2023 to January 2024 covers DOE^JOHN on 20240105 and ROE^JANE on 20231001, not
        // the undated POE^JACK.
        query(activity, "", "01/10/2023", "31/01/2024");
        assertEquals(2, activity.queryResultsFragment.studyAdapter.getItemCount());
        ((SearchView) activity.pacsSearchMenuItem.getActionView()).setQuery("jane", false);
        idle();
        assertEquals(1, activity.queryResultsFragment.studyAdapter.getItemCount());
        // Filtering selects nothing, so retrieve stays disabled until a card is tapped.
        assertFalse(activity.actionButton.isEnabled());
        row(activity.queryResultsFragment.studyList, 0).findViewById(R.id.cardViewPacsStudy).performClick();
        // The card's title shows the name with the caret as a space.
        assertEquals("ROE JANE", activity.foundStudies.get(0).title);
        assertEquals("1 selected", activity.selectionCountText.getText().toString());
        assertTrue(activity.actionButton.isEnabled());

        // A row that showed a dated study shows no date for one without.
        activity.onBackPressed();
        query(activity, "", "", "");
        for (String name : new String[]{"john", "jack"}) {
            // Each pass lays out the first row before filtering, so the view that showed john's
            // date is rebound for jack.
            row(activity.queryResultsFragment.studyList, 0);
            ((SearchView) activity.pacsSearchMenuItem.getActionView()).setQuery(name, false);
            idle();
        }
        assertEquals("", ((TextView) row(activity.queryResultsFragment.studyList, 0).findViewById(R.id.textViewStudyPacsDate)).getText().toString());
    }

    @Test
    public void anUnreachableServerIsAServerError() throws Exception {
        MainActivity activity = start(null, 0);
        int closed;
        // The system picks a free port that is closed at once, so nothing listens on it when the
        // query connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        server(closed, true, true);
        query(activity, "", "", "");
        assertEquals(activity.getString(R.string.query_server_error), error(activity));
    }

    @Test
    public void aGetFetchesEachStudyIntoItsDirectoryUntilItsCardIsCancelled() throws Exception {
        Recorder activity = start("IDV-OTHER", 11115);
        // Only C-GET is allowed on this server.
        server(OrthancPeer.DICOM_PORT, true, false);
        query(activity, "", "", "");
        List<StudyItem> studies = retrieve(activity, 0, 1);
        // The second study's card is cancelled while the first one is fetched.
        row(activity.studiesTab.recyclerView, activity.studiesTab.studyAdapter.studies.indexOf(studies.get(1)))
                .findViewById(R.id.imageViewCancel).performClick();
        waitFor(() -> !activity.imported.isEmpty());
        // The pause gives a second import time to appear if the cancel had no effect.
        Thread.sleep(500);
        idle();
        assertEquals(1, activity.imported.size());
        // A get writes into a cache directory named by the study's id.
        assertEquals(new File(activity.getCacheDir(), studies.get(0).id), activity.imported.get(0));
        assertEquals(2, activity.files.get(0).size());
        assertFalse(activity.studiesTab.studyAdapter.studies.contains(studies.get(1)));
    }

    @Test
    public void aRefusedGetFallsBackToAMove() throws Exception {
        // The peer refuses C-GET from IDV-Android, the default local node.
        Recorder activity = start(null, 0);
        // save lets the real import run, so the study is stored and the move directory emptied.
        activity.save = true;
        server(OrthancPeer.DICOM_PORT, true, true);
        query(activity, "P2", "", "");
        retrieve(activity, 0);
        waitFor(() -> !activity.imported.isEmpty());
        File moved = activity.getDir(activity.getString(R.string.studies_move), Context.MODE_PRIVATE);
        assertEquals(moved, activity.imported.get(0));
        assertTrue(activity.files.get(0).contains("1.2.3.200.1.0"));
        // The received files become a saved study, and the move directory is emptied.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(activity.database, "Study", "study_instance_uuid = ?", new String[] {"1.2.3.200"}));
        assertEquals(0, moved.list().length);
    }
}
