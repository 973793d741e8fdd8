/*
 * Drives MainActivity under Robolectric through each import source, then checks the saved studies,
 * the series read back from their archives and the error dialogs. Each test starts from emptied
 * tables and builds the activity through start. It then either presses the import dialog's buttons
 * or calls onActivityResult directly with what a picker, the camera or a download would return.
 * The main looper is idled after each step because dialogs and list updates are posted rather than
 * run at once, so fragments can only be found by tag after that idle. Archives and DICOM slices
 * come from TestStudy, while a local HttpServer and FolderProvider serve the download and the
 * document tree.
 */
package com.ixrivan.imaiosdicomviewer.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrivan.imaiosdicomviewer.ApplicationInstance;
import com.ixrivan.imaiosdicomviewer.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.TestStudy;
import app.image.Series;
import app.screen.ScreenSlideFragment;
import app.screen.StudyItem;
import app.viewer.SeriesInfo;
import app.util.Utils;

/**
 * Import through MainActivity's import dialog: archives and folders from the system pickers, a
 * download from a page, a QR code from the camera, and the demo study on the first launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {

    @Before
    public void emptyDatabase() {
        // The four tables are cleared before every test so that counts such as the studies list
        // size and the AlbumStudy rows start from zero whatever an earlier test stored.
        for (String table : new String[]{"Study", "Album", "AlbumStudy", "Server"}) ApplicationInstance.setupHelper.database.delete(table, null, null);
    }

    /**
     * The asked_demo preference is written before setup runs, so onCreate already sees it: true
     * keeps the demo offer away, and false makes the first launch show DEMO_FRAGMENT.
     */
    private MainActivity start(boolean askedDemo) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // commit rather than apply writes synchronously, so the value is stored before the
        // activity's lifecycle starts.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(activity.getString(R.string.asked_demo), askedDemo).commit();
        controller.setup().visible();
        idle();
        return activity;
    }

    private void idle() {
        // Robolectric's paused main looper leaves posted work, such as fragment transactions,
        // pending until this call runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialog(MainActivity activity, String tag) {
        // Idling first attaches a just-committed DialogFragment so findFragmentByTag can see it;
        // with no fragment under the tag, getDialog on null throws and the test fails.
        idle();
        return ((DialogFragment) activity.fragmentManager.findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** The add button's import dialog, one of its sources pressed. */
    private void importFrom(MainActivity activity, int button) {
        activity.addFab.performClick();
        dialog(activity, "ImportStudyDialogFragment").findViewById(button).performClick();
        idle();
    }

    /** The last study on the studies tab, which has a thumbnail. */
    private StudyItem last(MainActivity activity) {
        // An empty list makes get(-1) throw; a null thumbnail shows that the import did not get
        // far enough to render one.
        List<StudyItem> studies = activity.studiesTab.studyAdapter.studies;
        assertNotNull(studies.get(studies.size() - 1).thumbnail);
        return studies.get(studies.size() - 1);
    }

    /** The study's series, as the viewer reads them from its archive. */
    private List<Series> series(MainActivity activity, StudyItem study) throws Exception {
        // A single SeriesInfo pointing at the study's first zip file is read with
        // Utils.readSeries, so the assertions check what the archive holds and not only the
        // database row.
        SeriesInfo entry = new SeriesInfo(study.description);
        entry.seriesPath = study.zipFiles.get(0);
        return Utils.readSeries(activity, Collections.singletonList(entry), study.id, true);
    }

    @Test
    public void pickedArchivesAndFoldersBecomeSavedStudies() throws Exception {
        MainActivity activity = start(true);
        importFrom(activity, R.id.buttonImportZIP);
        // The ZIP button starts a GET_CONTENT picker for a result, whose reply is then given by
        // hand through onActivityResult with a file Uri to the archive TestStudy wrote.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File zip = TestStudy.write(activity.getCacheDir(), "study.zip");
        activity.onActivityResult(MainActivity.ARCHIVE_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        StudyItem study = last(activity);
        assertEquals("Study T", study.description);
        assertEquals("CT", study.modality);
        List<Series> series = series(activity, study);
        assertEquals(2, series.size());
        assertEquals("1.2.3.2", series.get(1).slices.get(0).seriesId);
        assertEquals(3, series.get(1).slices.size());

        // A folder: the picker hands a tree of documents, here served from a directory.
        importFrom(activity, R.id.buttonImportFolder);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        File folder = new File(activity.getCacheDir(), "folder");
        folder.mkdirs();
        // Four files are written, IM0 to IM3, so the folder import must give one series of four
        // slices.
        for (int slice = 0; slice < 4; slice++) Files.write(new File(folder, "IM" + slice).toPath(), TestStudy.dicom(3, slice));
        // The provider is registered under the authority folders, the same authority the tree Uri
        // below names, so the activity's queries on that Uri reach it.
        Robolectric.setupContentProvider(FolderProvider.class, "folders");
        // The directory's absolute path serves as the tree's document id, which FolderProvider
        // reads back with getDocumentId.
        Uri tree = DocumentsContract.buildTreeDocumentUri("folders", folder.getPath());
        activity.onActivityResult(MainActivity.FOLDER_REQUEST, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(2, activity.studiesTab.studyAdapter.studies.size());
        assertEquals(4, series(activity, last(activity)).get(0).slices.size());
        // Nothing may remain in the cache's import directory after the folder import; if that
        // directory did not exist, list() would return null and the check would throw.
        assertEquals(0, new File(activity.getCacheDir(), "import").list().length);
    }

    /** The tab's list, laid out. */
    private RecyclerView rows(ScreenSlideFragment tab) {
        // A forced 1000 by 2000 measure and layout makes the RecyclerView bind its visible rows
        // now, so getChildAt has views to return.
        tab.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        tab.recyclerView.layout(0, 0, 1000, 2000);
        return tab.recyclerView;
    }

    /** Checks the studies tab's first rows in select mode and adds them through the button to the first album. */
    private void addToFirstAlbum(MainActivity activity, int rows) {
        // The long click on the first row enters select mode before the checkboxes are ticked.
        rows(activity.studiesTab).getChildAt(0).performLongClick();
        for (int i = 0; i < rows; i++) ((CheckBox) rows(activity.studiesTab).getChildAt(i).findViewById(R.id.checkBoxStudy)).setChecked(true);
        // In select mode on the saved studies the button must be both shown and enabled; inside an
        // album the test later expects it gone.
        assertTrue(activity.secondaryActionButton.isShown() && activity.secondaryActionButton.isEnabled());
        activity.secondaryActionButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void checkedStudiesAreAddedToTheChosenAlbumOnce() throws Exception {
        MainActivity activity = start(true);
        // The same archive is imported twice, giving the two studies the album later counts.
        for (int i = 0; i < 2; i++) {
            File zip = TestStudy.write(activity.getCacheDir(), "study.zip");
            activity.onActivityResult(MainActivity.ARCHIVE_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        }
        // Knees is the only album, so it is the first entry of the album chooser.
        activity.createFolder("Knees", "");
        addToFirstAlbum(activity, 2);
        // Adding ends select mode, which hides the selection bar.
        assertEquals(View.GONE, activity.selectionLayout.getVisibility());
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        idle();
        View album = rows(activity.albumsTab).getChildAt(0);
        // The album row's name carries its study count in parentheses.
        assertEquals("Knees (2)", ((TextView) album.findViewById(R.id.textViewNameAlbum)).getText().toString());
        album.performClick();
        idle();
        assertEquals(2, activity.studiesTab.studyAdapter.studies.size());
        // Inside the album the button does not show; back on the saved studies, adding one again adds nothing.
        rows(activity.studiesTab).getChildAt(0).performLongClick();
        assertEquals(View.GONE, activity.secondaryActionButton.getVisibility());
        activity.onBackPressed();
        activity.onBackPressed();
        addToFirstAlbum(activity, 1);
        // Re-adding the first study leaves AlbumStudy at two rows, so a study already in the album
        // is not linked a second time.
        assertEquals(2, DatabaseUtils.queryNumEntries(ApplicationInstance.setupHelper.database, "AlbumStudy"));
    }

    /** A tree of documents: the files of the directory named by the document id. */
    public static class FolderProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each row is the file path then the mime type, in the caller's projection order;
            // MatrixCursor.addRow throws unless the projection has exactly two columns. The path
            // doubles as each child's document id, and listFiles returns null for an id that is no
            // directory, which would throw here.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : new File(DocumentsContract.getDocumentId(uri)).listFiles()) cursor.addRow(new Object[]{file.getPath(), "application/dicom"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file named by the document id is opened read-only whatever mode is asked.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * onCreate returns true so the provider can be set up; the write operations change nothing
         * and report nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aFileThatIsNoArchiveShowsTheArchiveError() throws Exception {
        MainActivity activity = start(true);
        // A text file under a .zip name, so only its content, not its extension, shows that it is
        // no archive.
        File text = new File(activity.getCacheDir(), "notes.zip");
        Files.write(text.toPath(), "not an archive".getBytes());
        activity.onActivityResult(MainActivity.ARCHIVE_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("The archive could not be read", ((TextView) dialog(activity, "ERROR_DIALOG").findViewById(R.id.textViewTextDialogError)).getText().toString());
        // The failed read must add no study.
        assertEquals(0, activity.studiesTab.studyAdapter.studies.size());
    }

    /** A server on this machine that sends the archive, its second half once the gate opens. */
    private HttpServer serve(byte[] archive, CountDownLatch gate) throws Exception {
        // Port 0 lets the system choose a free port, read back later through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/study.zip", exchange -> {
            // The whole length is announced as a fixed Content-Length even though only half is
            // sent before the gate opens.
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive, 0, archive.length / 2);
            // The first half is flushed before blocking, so the client receives a partial body and
            // the transfer is in flight while the test acts; a latch at zero never blocks.
            exchange.getResponseBody().flush();
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interruption is wrapped in one.
                throw new java.io.IOException(e);
            }
            // The rest follows: for a 1001-byte archive, 1001 / 2 = 500 bytes went first and 1001
            // - 500 = 501 go now.
            exchange.getResponseBody().write(archive, archive.length / 2, archive.length - archive.length / 2);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void aDownloadLinkOnThePageIsImported() throws Exception {
        MainActivity activity = start(true);
        byte[] archive = Files.readAllBytes(TestStudy.write(activity.getCacheDir(), "study.zip").toPath());
        // A latch already at zero lets the server send the whole archive without waiting.
        HttpServer server = serve(archive, new CountDownLatch(0));
        try {
            String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            importFrom(activity, R.id.buttonImportURL);
            View urlDialog = dialog(activity, "ImportUrlDialogFragment");
            ((EditText) urlDialog.findViewById(R.id.editTextUrl)).setText(page);
            urlDialog.findViewById(R.id.buttonDownloadUrl).performClick();
            WebView web = dialog(activity, "WebViewDialog").findViewById(R.id.webViewDownload);
            // Pressing download loads the typed page in the WebViewDialog's web view.
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            // The page's download link, as the web view reports it.
            shadowOf(web).getDownloadListener().onDownloadStart(page + "study.zip", "", "", "application/zip", archive.length);
            assertEquals(page + "study.zip", activity.downloadDialog.pendingUrl);
            // The download thread gets up to ten seconds, then idling delivers its posted results
            // before the progress and the study are checked.
            activity.download.join(10000);
            idle();
            assertEquals(100, activity.downloadDialog.progressBar.getProgress());
            assertEquals(2, series(activity, last(activity)).size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCancelledDownloadImportsNothing() throws Exception {
        MainActivity activity = start(true);
        // A latch of one holds the server after the first half, keeping the download running while
        // it is cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = serve(Files.readAllBytes(TestStudy.write(activity.getCacheDir(), "study.zip").toPath()), gate);
        try {
            // onDownloadRequested is called directly, with no page, to open the progress dialog.
            activity.onDownloadRequested("http://127.0.0.1:" + server.getAddress().getPort() + "/study.zip");
            View progress = dialog(activity, "DownloadProgressDialogFragment");
            progress.findViewById(R.id.buttonCancelDownload).performClick();
            progress.findViewById(R.id.buttonValidCDownload).performClick();
            // Releasing the gate lets the server finish the response so the download thread can
            // end within the join.
            gate.countDown();
            activity.download.join(10000);
            idle();
            assertEquals(0, activity.studiesTab.studyAdapter.studies.size());
            // A cancel shows no error dialog.
            assertNull(activity.fragmentManager.findFragmentByTag("ERROR_DIALOG"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aQrCodeInTheCamerasPictureOpensItsPage() throws Exception {
        MainActivity activity = start(true);
        importFrom(activity, R.id.buttonImportQR);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The URL is encoded as a 200 by 200 QR matrix; set bits become black pixels and the
        // others white.
        BitMatrix code = new QRCodeWriter().encode("http://127.0.0.1:8042/study.zip", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) picture.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // The picture is passed under the data extra, where an image capture without an output Uri
        // returns its small bitmap.
        activity.onActivityResult(MainActivity.QR_REQUEST, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        WebView web = dialog(activity, "WebViewDialog").findViewById(R.id.webViewDownload);
        assertEquals("http://127.0.0.1:8042/study.zip", shadowOf(web).getLastLoadedUrl());

        // A fresh ARGB_8888 bitmap is all transparent pixels with no code in it.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        activity.onActivityResult(MainActivity.QR_REQUEST, Activity.RESULT_OK, new Intent().putExtra("data", blank));
        assertEquals("No QR code in the picture", ((TextView) dialog(activity, "ERROR_DIALOG").findViewById(R.id.textViewTextDialogError)).getText().toString());
    }

    @Test
    public void theFirstLaunchOffersTheDemoStudy() throws Exception {
        MainActivity activity = start(false);
        // Since asked_demo was false, the start shows DEMO_FRAGMENT with its install button.
        dialog(activity, "DEMO_FRAGMENT").findViewById(R.id.buttonInstallDemo).performClick();
        idle();
        StudyItem demo = last(activity);
        assertEquals(3, series(activity, demo).get(0).slices.size());
        assertEquals("Demo Case", demo.title);
        assertEquals("Demo study", demo.description);
        // The default false passed to getBoolean makes a missing key fail the check, so installing
        // must have stored true.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(activity.getString(R.string.asked_demo), false));
    }
}
