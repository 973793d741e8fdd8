/*
 * Brings studies from a PACS server onto the device with DICOM C-MOVE, and can also fetch them
 * with C-GET and run a C-FIND whose results open PacsQueryFragment. queueStudies builds one
 * MoveTask per study; startQuery starts a DicomListener on the local AE title and port read from
 * preferences inside a QueryTask; on success QueryTask runs the MoveTask at moveIndex; that task's
 * onPostExecute stops the listener, imports the received files, then either ends the chain or
 * calls startQuery for the next move. The moveTasks, moveIndex and moving fields carry this chain
 * between tasks, and they are changed in AsyncTask callbacks that run on the main thread.
 */
package app.pacs.query;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import app.screen.ItemUpdater;
import app.screen.StudyItem;
import app.util.AppException;
import app.util.DisplayUtils;
import app.util.Utils;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;
import com.ixrivan.imaiosdicomviewer.utils.LoadingView;

import org.dcm4che3.data.Attributes;
import org.weasis.dicom.op.CFind;
import org.weasis.dicom.op.CGet;
import org.weasis.dicom.op.CMove;
import org.weasis.dicom.param.DicomNode;
import org.weasis.dicom.param.DicomParam;
import org.weasis.dicom.param.DicomProgress;
import org.weasis.dicom.param.DicomState;
import org.weasis.dicom.tool.DicomListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StudyRetriever {

    public MainActivity activity;
    public Server pacsConfig;
    public StudyInfo studyFilter;
    /**
     * Replaced with a new empty list at the start of each queueStudies call.
     */
    public List<File> studyFiles = new ArrayList<>();

    /**
     * Run one at a time in list order by runNextRetrieve; retrieveIndex is the position of the
     * next one to execute.
     */
    public List<RetrieveTask> retrieveTasks = new ArrayList<>();
    /**
     * Appended to by queueStudies and never reset there, so moves queued by earlier calls stay in
     * line; moveIndex is the next one to run and is advanced by QueryTask.onPostExecute.
     */
    public List<MoveTask> moveTasks = new ArrayList<>();
    public int retrieveIndex = 0;
    public int moveIndex = 0;
    /** True while a move chain runs: from startQuery until its last move ends or it fails. */
    public boolean moving = false;
    public LoadingView loadingView;
    public QueryResultTask queryTask;
    /**
     * A study leaves this list only when its C-GET succeeds, so after a failure it still holds the
     * failed study for the move fallback.
     */
    public List<StudyItem> pendingStudies = new ArrayList<>();

    /**
     * Only stores its references; no network work starts until queueStudies is called.
     */
    public StudyRetriever(MainActivity activity, LoadingView loadingView, Server pacsConfig, StudyInfo studyFilter) {
        this.activity = activity;
        this.pacsConfig = pacsConfig;
        this.studyFilter = studyFilter;
        this.loadingView = loadingView;
    }

    public final void startQuery() {
        // Set before anything else so that queueStudies calls arriving while the listener starts
        // do not begin a second chain.
        moving = true;

        ContextWrapper cw = new ContextWrapper(activity);
        // The same private directory is read again in MoveTask.onPostExecute, where its contents
        // are imported.
        File studyDir = cw.getDir(activity.getResources().getString(R.string.studies_move), Context.MODE_PRIVATE);
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // The same preference keys and defaults are read in queueStudies, so the node the listener
        // starts on and the destination AE title sent with the C-MOVE agree.
        String title = preferences.getString(activity.getResources().getString(R.string.pacs_ae_title), "IDV-Android");
        int port = preferences.getInt(activity.getResources().getString(R.string.pacs_port), 11112);

        DicomNode localNode = new DicomNode(title, null, port);
        DicomListener listener = null;
        try {
            listener = new DicomListener(studyDir);

        } catch (IOException e) {
            AppException error = new AppException(activity.getResources().getString(R.string.error_basic), e);
            activity.showError(error);
            activity.hideInProgressStudies();
            // Clearing the flag lets the next queueStudies call start a new chain; moves already
            // queued stay in moveTasks.
            moving = false;
            return;
        }
        // listener.start runs in the background task, off the main thread.
        QueryTask getTask = new QueryTask(listener, localNode);
        getTask.execute();
    }

    public class QueryTask extends AsyncTask<Void, Void, Exception> {
        public final DicomListener listener;
        public final DicomNode localNode;

        public QueryTask(DicomListener listener, DicomNode localNode) {
            this.listener = listener;
            this.localNode = localNode;
        }

        @Override
        public Exception doInBackground(Void... param) {
            Exception error = null;
            try {
                listener.start(localNode);
            } catch (Exception e) {
                // The exception is returned instead of thrown so onPostExecute, on the main
                // thread, can report it.
                error = e;
            }
            return error;
        }

        @Override
        public void onPostExecute(Exception exception) {
            if (exception != null) {
                AppException error = new AppException(activity.getResources().getString(R.string.query_listner_error), exception, AppException.DisplayMode.SHOW_PRODUCTION);
                activity.showError(error);
                activity.hideInProgressStudies();
                moving = false;
            } else {
                MoveTask moveTask = moveTasks.get(moveIndex);
                // The started listener is handed to the move so the move can stop it when done.
                // moveIndex is raised after execute, so when that move finishes it already points
                // past itself: with three queued moves it reads 1, 2 and then 3 in successive
                // MoveTask callbacks.
                moveTask.listener = listener;
                moveTask.execute();
                moveIndex++;
            }
        }
    }

    public void queueStudies(List<StudyItem> studyIds) {

        // Only the retrieve state is reset here; move state is kept so studies added while a chain
        // runs join its end.
        studyFiles = new ArrayList<>();
        retrieveTasks = new ArrayList<>();
        retrieveIndex = 0;

        for (StudyItem s : studyIds) {

            // Each study gets its own monitor and listener, so progress from one move updates only
            // that study's item.
            ProgressListener progressListener = new ProgressListener(s);
            DicomProgress monitor = new DicomProgress();
            monitor.addProgressListener(progressListener);
            List<DicomParam> dicomQueryList = new ArrayList<>();

            // (0008,0052) Query/Retrieve Level
            dicomQueryList.add(new DicomParam(524370, "STUDY"));
            // (0020,000D) Study Instance UID
            dicomQueryList.add(new DicomParam(2097165, s.id));
            DicomParam[] attributes = dicomQueryList.toArray(new DicomParam[0]);

            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            String title = preferences.getString(activity.getResources().getString(R.string.pacs_ae_title), "IDV-Android");
            int port = preferences.getInt(activity.getResources().getString(R.string.pacs_port), 11112);

            // The recipient is this app's own AE title and port, and the same title is passed as
            // the move destination, so the PACS is asked to send the study back to the listener
            // started in startQuery.
            DicomNode recipientAe = new DicomNode(title, null, port);
            DicomNode calledAe = new DicomNode(pacsConfig.aeTitle, pacsConfig.host, pacsConfig.port);

            // recipientAe fills the MoveTask's callingNode parameter and calledAe its calledNode;
            // the PACS host, port and AE title come from pacsConfig.
            moveTasks.add(new MoveTask(attributes, recipientAe, calledAe, monitor, title, s));
        }

        // One startQuery per call, unless a chain is running. Later studies, and these then, are
        // reached by MoveTask.onPostExecute calling startQuery again.
        if (!moving) startQuery();

    }

    private class ProgressListener implements org.weasis.dicom.param.ProgressListener {

        private StudyItem study;

        ProgressListener(StudyItem study) {
            this.study = study;
        }

        @Override
        public void handleProgression(DicomProgress monitor) {
            int numFailed = monitor.getNumberOfFailedSuboperations();
            int done = monitor.getNumberOfCompletedSuboperations() + numFailed;
            int total = monitor.getNumberOfRemainingSuboperations() + done;

            // total, which is remaining + completed + failed, is the divisor, so this guard
            // avoids division by zero. With 2 failed, 6 completed, 2 remaining: done = 8,
            // total = 10, progress = 80. Integer division floors the result.
            if (total > 0) {
                study.progress = ((done) * 100) / total;
                // The update is posted with runOnUiThread because this callback can arrive on the
                // background thread running the DICOM operation.
                activity.runOnUiThread(new ItemUpdater(activity, study));
            }
        }
    }

    public class MoveTask extends AsyncTask<String, Void, DicomState> {

        /**
         * Null until QueryTask.onPostExecute assigns the started listener just before calling
         * execute.
         */
        public DicomListener listener = null;
        public final DicomNode callingNode;
        public final DicomProgress monitor;
        public final String destinationAet;
        public final DicomNode calledNode;
        public final DicomParam[] attributes;

        public MoveTask(DicomParam[] attributes, DicomNode callingNode, DicomNode calledNode, DicomProgress monitor, String destinationAet, StudyItem study) {
            this.attributes = attributes;
            this.callingNode = callingNode;
            this.calledNode = calledNode;
            this.monitor = monitor;
            this.destinationAet = destinationAet;
        }

        @Override
        public DicomState doInBackground(String... param) {
            // CMove.process blocks until the move ends, which is why it runs in the background.
            return CMove.process(callingNode, calledNode, destinationAet, monitor, attributes);
        }

        @Override
        public void onPostExecute(DicomState result) {

            Log.d("TAGTAG", "CMOVE STATUS :" + result.getStatus());
            Log.d("TAGTAG", "CMOVE MESSAGE :" + result.getMessage());

            // Release the association if it is still open
            if (listener != null && listener.isRunning()) {
                listener.stop();
            }

            // Status 0 counts as success. Any other value is shown with result.getMessage() as
            // detail, and in-progress studies are hidden.
            if (result.getStatus() == 0) {
                ContextWrapper cw = new ContextWrapper(activity);
                File studyDir = cw.getDir(activity.getResources().getString(R.string.studies_move), Context.MODE_PRIVATE);
                // Imports whatever the listener has written into the studies_move directory.
                activity.importZipFile(studyDir);
            } else {
                AppException error = new AppException(result.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
                activity.showErrorWithDetail(activity.getResources().getString(R.string.query_server_error), error);
                activity.hideInProgressStudies();
            }

            // Because QueryTask raised moveIndex before this task ran, equality means every queued
            // move has been started; the loading view is reset and moving is cleared so a later
            // queueStudies call starts a fresh chain.
            if (moveIndex >= moveTasks.size()) {
                loadingView.label.setText(loadingView.getResources().getString(R.string.loading_label));
                loadingView.setLoadingType(LoadingView.LoadingStyle.CIRCLE, false);
                moving = false;
            } else {
                // Each further move gets a newly started listener through another startQuery,
                // since this one was stopped above.
                startQuery();
            }
        }
    }

    /**
     * Fetches one study with C-GET straight into studyDir, then moves the retrieve chain on by
     * calling runNextRetrieve.
     */
    public class RetrieveTask extends AsyncTask<String, Void, DicomState> {

        public final DicomProgress monitor;
        public final DicomNode callingNode;

        public final File studyDir;
        public final DicomParam[] attributes;
        public final StudyItem study;
        public final DicomNode calledNode;

        /**
         * True from the start of doInBackground until onPostExecute begins.
         */
        public boolean running;

        public RetrieveTask(StudyItem study, DicomParam[] attributes, DicomNode callingNode, DicomNode calledNode, DicomProgress monitor, File studyDir) {
            this.running = false;
            this.study = study;
            this.attributes = attributes;
            this.callingNode = callingNode;
            this.calledNode = calledNode;
            this.monitor = monitor;
            this.studyDir = studyDir;
        }

        @Override
        public DicomState doInBackground(String... param) {

            this.running = true;
            return CGet.process(callingNode, calledNode, monitor, studyDir, attributes);
        }

        @Override
        public void onPostExecute(DicomState response) {
            this.running = false;

            if (response.getStatus() == 0) {
                // Success drops the study from pendingStudies before importing, so a later
                // fallback does not move it again.
                pendingStudies.remove(study);
                activity.importZipFile(studyDir);
            } else {
                // On failure with moveFallback set, every study still pending, this one included,
                // is handed to queueStudies for C-MOVE, and the return ends the retrieve chain
                // here; queueStudies also empties retrieveTasks.
                if (pacsConfig.moveFallback && pendingStudies != null && !pendingStudies.isEmpty()) {
                    queueStudies(pendingStudies);
                    return;
                } else {
                    AppException error = new AppException(response.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION);
                    activity.showErrorWithDetail(activity.getResources().getString(R.string.query_server_error), error);
                }
            }
            // Reached on success and on a failure that shows an error, so one failed study does
            // not stop the rest.
            runNextRetrieve();
        }

        @Override
        public void onCancelled() {

            // On cancellation, whatever sits at studyDir is removed: a directory is passed to
            // Utils.deleteRecursively, and a plain file is deleted.
            if (studyDir.exists()) {
                if (studyDir.isDirectory()) {
                    Utils.deleteRecursively(studyDir);

                } else {
                    studyDir.delete();
                }
            }
            super.onCancelled();
        }
    }

    public final void runNextRetrieve() {
        // With an empty list or all tasks started this does nothing. An AsyncTask can execute only
        // once, so the index must move past each task after it is started.
        if (retrieveIndex >= retrieveTasks.size()) return;
        retrieveTasks.get(retrieveIndex).execute();
        retrieveIndex++;
    }

    /**
     * Sends a C-FIND to the PACS and shows the matching studies, one per Study Instance UID, in a
     * new PacsQueryFragment.
     */
    public class QueryResultTask extends AsyncTask<String, Void, DicomState> {

        public final DicomNode callingNode;
        public final DicomParam[] attributes;
        public final DicomNode calledNode;

        public QueryResultTask(DicomParam[] attributes, DicomNode callingNode, DicomNode calledNode) {
            this.attributes = attributes;
            this.callingNode = callingNode;
            this.calledNode = calledNode;
        }

        @Override
        public DicomState doInBackground(String... param) {
            return CFind.process(callingNode, calledNode, attributes);
        }

        @Override
        public void onPostExecute(DicomState response) {

            AppException.DisplayMode displayMode = AppException.DisplayMode.SHOW_PRODUCTION;
            // A null response or any non-zero status shows an error and returns before the loading
            // view is reset.
            if (response == null || response.getStatus() != 0) {
                AppException e = new AppException(activity.getResources().getString(R.string.query_server_error), displayMode);
                activity.showError(e);
                return;
            }
            List<StudyItem> result = new ArrayList<>();
            List<Attributes> dicomArray = response.getDicomRSP();

            // Collects the UIDs already added, so repeated responses keep only the first:
            // responses for UIDs A, B, A give two items.
            List<String> ids = new ArrayList<>();

            loadingView.label.setText(loadingView.getResources().getString(R.string.loading_label));
            loadingView.setLoadingType(LoadingView.LoadingStyle.CIRCLE, false);

            if (dicomArray != null) {
                // An empty response shows the no-result error but does not return, so the empty
                // results fragment is still shown, titled with the count 0.
                if (dicomArray.isEmpty()) {
                    AppException e = new AppException(activity.getResources().getString(R.string.no_result), displayMode);
                    activity.showError(e);
                }
                for (int i = 0; i < dicomArray.size(); i++) {
                    try {
                        Attributes dicom = dicomArray.get(i);
                        // (0020,000D) Study Instance UID
                        String id = dicom.getString(2097165);
                        if (!ids.contains(id)) {
                            ids.add(id);
                            // (0008,1030) Study Description
                            String desc = dicom.getString(528432);
                            if (desc != null) {
                                desc = DisplayUtils.formatDicomString(desc);
                            }
                            // (0008,0020) Study Date
                            Date date = dicom.getDate(524320);
                            // (0008,0061) Modalities in Study
                            String modalities = dicom.getString(524385);
                            // (0010,0010) Patient's Name
                            String patientName = dicom.getString(1048592);
                            if (patientName != null) {
                                patientName = DisplayUtils.formatDicomString(patientName);
                            }
                            StudyItem studyItem = new StudyItem(id, patientName, desc, date, modalities, -1);
                            // Every found study starts in the IN_PROGRESS state.
                            studyItem.state = StudyItem.StudyState.IN_PROGRESS;
                            result.add(studyItem);
                        }

                    } catch (AssertionError e) {
                        // The catch sits inside the loop, so one response that fails an assertion
                        // shows an error and the remaining responses are still read.
                        AppException error = new AppException(response.getMessage(), e, displayMode);
                        activity.showErrorWithDetail(activity.getResources().getString(R.string.query_server_error), error);
                    }
                }

                if (activity.toolbarLayout != null) {
                    // The plural label is used only for more than one result; 0 and 1 both use the
                    // singular.
                    String title = result.size() > 1 ? result.size() + " " + activity.getResources().getString(R.string.studies) : result.size() + " " + activity.getResources().getString(R.string.study);
                    activity.toolbarLayout.setTitle(title);
                }

                activity.appBarLayout.setExpanded(true);
                activity.pacsContainer.setVisibility(View.VISIBLE);
                activity.actionButton.setEnabled(false);
                activity.actionButton.setVisibility(View.VISIBLE);

                MenuItem[] singleSelectionMenuItems = new MenuItem[]{
                        activity.pacsSearchMenuItem,
                        activity.pacsSortMenuItem
                };
                MenuItem[] multiSelectionMenuItems = new MenuItem[]{
                        activity.searchMenuItem,
                        activity.newAlbumMenuItem,
                        activity.reorderMenuItem,
                        activity.selectMenuItem,
                        activity.sortMenuItem,
                        activity.settingsMenuItem
                };
                Utils.showMenuItems(activity.optionsMenu, singleSelectionMenuItems, multiSelectionMenuItems);

                activity.studyContainer.setVisibility(View.GONE);
                activity.selectionLayout.setVisibility(View.VISIBLE);
                // The selection count starts at 0, since nothing has been selected in the new list
                // yet.
                activity.selectionCountText.setText(String.format(activity.getResources().getString(R.string.text_single_select), 0));
                activity.selectionCountText.setVisibility(View.VISIBLE);


                final PacsQueryFragment queryFragment = new PacsQueryFragment();

                Bundle bundle = new Bundle();
                // result is an ArrayList, so the cast to Serializable holds; PacsQueryFragment
                // reads it back under the same "study_list" key.
                bundle.putSerializable("study_list", (Serializable) result);
                queryFragment.setArguments(bundle);

                activity.queryResultsFragment = queryFragment;
                androidx.fragment.app.FragmentManager fragmentManager = activity.fragmentManager;
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The new fragment replaces any earlier results fragment in the PACS container,
                // and the activity keeps a reference to it in queryResultsFragment.
                fragmentTransaction.replace(R.id.frameLayoutFragmentPacs, activity.queryResultsFragment, "PacsQueryFragmentTag");
                fragmentTransaction.commit();
            }
        }
    }
}
