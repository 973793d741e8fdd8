/*
 * Opens ViewerActivity through an Intent built the way its caller builds one: a title, a save
 * flag, a mutable broadcast PendingIntent for the result and one SeriesInfo pointing at a
 * TestStudy archive. A receiver registered before each test records every "viewer.result"
 * broadcast with its result code, so back presses can be checked for what they return. await
 * drains the main looper while the archive loads, and rendered reports when cell one shows a
 * bitmap. The cases cover first render and labels, results after recreation, restore from saved
 * state alone, logged analytics events and the error dialog for a broken archive.
 */
package com.ixrivan.imaiosdicomviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.TestStudy;
import app.layout.CellFragment;
import app.layout.LayoutFragment;
import app.navigation.NavigationFragment;
import app.navigation.ToolType;
import app.viewer.SeriesInfo;

/**
 * The viewer opened as the home opens it: an Intent with the study's entries and a PendingIntent
 * for the answer, on a study that pixelmed writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parallel lists filled in arrival order: replies.get(i) and codes.get(i) belong to the same
     * broadcast.
     */
    private final List<Intent> replies = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void listen() {
        // Registered on the application context so it keeps receiving after the activity finishes.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
                // getResultCode gives the code the PendingIntent was sent with: 1 when saving, 0
                // otherwise, as the tests expect.
                codes.add(getResultCode());
            }
        }, new IntentFilter("viewer.result"), Context.RECEIVER_EXPORTED);
    }

    /**
     * save goes to the activity as the "save" extra. FLAG_MUTABLE lets the sender add extras such
     * as viewer_entries when it fires the PendingIntent.
     */
    private ActivityController<ViewerActivity> open(File zip, boolean save) {
        Context context = RuntimeEnvironment.getApplication();
        SeriesInfo entry = new SeriesInfo("Study T");
        entry.seriesPath = zip.getAbsolutePath();
        entry.seriesName = "study";
        ArrayList<SeriesInfo> entries = new ArrayList<>();
        entries.add(entry);
        Intent intent = new Intent(context, ViewerActivity.class)
                .putExtra("studyTitle", "Study T")
                .putExtra("save", save)
                .putExtra("pending_result", PendingIntent.getBroadcast(context, 0,
                        new Intent("viewer.result"), PendingIntent.FLAG_MUTABLE))
                .putExtra("entries", entries);
        // setup runs create, start, post-create, resume and visible. The controller is returned so
        // tests can recreate the activity or tear it down.
        return Robolectric.buildActivity(ViewerActivity.class, intent).setup();
    }

    /**
     * Same polling as the other viewer tests: up to 1000 looper drains with 20 ms sleeps, then a
     * final assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Walks to cell one with null checks; the result is null until the navigation and layout
     * fragments exist.
     */
    private static CellFragment firstCell(ViewerActivity activity) {
        NavigationFragment nav = activity.viewer.viewer;
        LayoutFragment layout = nav == null ? null : nav.cellFragment;
        return layout == null ? null : layout.cellOne;
    }

    private static boolean rendered(ViewerActivity activity) {
        CellFragment cell = firstCell(activity);
        return cell != null && cell.imageView != null && cell.imageView.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void opensTheStudyAndRendersTheFirstImageWithItsLabels() throws Exception {
        ViewerActivity activity = open(TestStudy.write(folder.getRoot(), "study.zip"), true).get();
        await(() -> rendered(activity));

        CellFragment cell = firstCell(activity);
        assertEquals(2, activity.viewer.viewer.seriesList.size());
        assertEquals("Axial A", cell.seriesNameText.getText().toString());
        assertEquals("SE 1", cell.seriesIdText.getText().toString());
        assertEquals("1", cell.sliceNumberText.getText().toString());
        assertEquals("/3", cell.sliceCountText.getText().toString());
        // Window labels carry a leading space before the value.
        assertEquals(" 128", cell.windowCenterText.getText().toString());
        assertEquals(" 256", cell.windowWidthText.getText().toString());
        // Slice 0 holds x * 4 in column x; window 128/256 shows [0, 256) as black to white.
        Bitmap bitmap = ((BitmapDrawable) cell.imageView.getDrawable()).getBitmap();
        assertEquals(64, bitmap.getWidth());
        // OR with 0xff000000 forces full alpha, so only colour is compared. Column 0 holds 0,
        // shown black, and column 32 holds 128, shown mid grey.
        assertEquals(Color.rgb(0, 0, 0), bitmap.getPixel(0, 10) | 0xff000000);
        assertEquals(Color.rgb(128, 128, 128), bitmap.getPixel(32, 10) | 0xff000000);
        assertEquals("Axial B", activity.viewer.viewer.cellFragment.cellTwo.seriesNameText.getText().toString());
    }

    @Test
    public void backReturnsTheEntriesThroughThePendingIntent() throws Exception {
        File zip = TestStudy.write(folder.getRoot(), "study.zip");
        ActivityController<ViewerActivity> controller = open(zip, true);
        await(() -> rendered(controller.get()));
        // recreate destroys and rebuilds the activity, so the reply must come from the recreated
        // instance's state.
        controller.recreate();
        ViewerActivity recreated = controller.get();
        recreated.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recreated.isFinishing());
        // With save true, the code is 1 and viewer_entries carries the entry back with the same
        // archive path.
        assertEquals(1, (int) codes.get(0));
        List<SeriesInfo> entries = (List<SeriesInfo>) replies.get(0).getSerializableExtra("viewer_entries");
        assertEquals(zip.getAbsolutePath(), entries.get(0).seriesPath);

        // A second viewer with save false must send code 0 on back, recorded as the second
        // broadcast.
        ViewerActivity unsaved = open(zip, false).get();
        unsaved.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) codes.get(1));
    }

    @Test
    public void aViewerRestoredAfterItsProcessDiedOpensTheStudyAgain() throws Exception {
        ActivityController<ViewerActivity> controller = open(TestStudy.write(folder.getRoot(), "study.zip"), true);
        await(() -> rendered(controller.get()));
        Bundle state = new Bundle();
        // The first activity is fully torn down after saving its state, so only the Bundle and the
        // Intent carry over.
        controller.pause().saveInstanceState(state).stop().destroy();
        // A new activity with new fragments, from the saved state alone.
        ViewerActivity restored = Robolectric.buildActivity(ViewerActivity.class, controller.getIntent()).setup(state).get();
        await(() -> rendered(restored));
        assertEquals("Axial A", firstCell(restored).seriesNameText.getText().toString());
    }

    @Test
    public void analyticsEventsReachTheStandIn() throws Exception {
        ViewerActivity activity = open(TestStudy.write(folder.getRoot(), "study.zip"), true).get();
        await(() -> rendered(activity));
        // Selecting the ruler from the tool menu must log one tool event.
        activity.viewer.viewer.selectOption(ToolType.RULER.code, "UTILS", true, "tool menu");
        // Events are read from log lines under that tag. The study has modality CT and six images
        // in total, two series of three.
        String log = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(log, log.contains("screen viewer_classic_screen"));
        assertTrue(log, log.contains("event exam_opened") && log.contains("modality=CT") && log.contains("total_images=6"));
        assertTrue(log, log.contains("event classic_tool_selected") && log.contains("tool=ruler"));
    }

    @Test
    public void anUnreadableArchiveShowsTheErrorDialogAndClosingItClosesTheViewer() throws Exception {
        File zip = folder.newFile("broken.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            // Plain text is not a zip, so loading the study fails.
            out.write("not a zip".getBytes());
        }
        ViewerActivity activity = open(zip, true).get();
        // The dialog appears only after the background read fails, so the test polls for its tag.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG");
        assertNotNull(dialog.getDialog());
        // Pressing the dialog's button must finish the viewer.
        dialog.getDialog().findViewById(com.ixrivan.imaiosdicomviewer.R.id.buttonValidError).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
