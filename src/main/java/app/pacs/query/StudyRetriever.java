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
import app.viewer.utils.AppException;
import app.viewer.utils.DisplayUtils;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;
import com.ixrivan.imaiosdicomviewer.utils.LoadingView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs DICOM transfers for the selected studies on AsyncTasks, one at a time. Moves chain through
 * moveTasks using moveIndex, and retrieves chain through retrieveTasks using retrieveIndex.
 */
public class StudyRetriever {

    public MainActivity activity;
    public Server pacsConfig;
    public StudyInfo studyFilter;
    public List<File> studyFiles = new ArrayList<>();

    public List<RetrieveTask> retrieveTasks = new ArrayList<>();
    public List<MoveTask> moveTasks = new ArrayList<>();
    /**
     * Index of the next task to start. Each task is started only once, because an AsyncTask cannot
     * be executed twice.
     */
    public int retrieveIndex = 0;
    public int moveIndex = 0;
    public LoadingView loadingView;
    public QueryResultTask queryTask;
    public List<StudyItem> pendingStudies = new ArrayList<>();

    public StudyRetriever(MainActivity activity, LoadingView loadingView, Server pacsConfig, StudyInfo studyFilter) {
        this.activity = activity;
        this.pacsConfig = pacsConfig;
        this.studyFilter = studyFilter;
        this.loadingView = loadingView;
    }

    public final void startQuery() {

        // Studies land in the private app directory named by R.string.studies_move. The same
        // directory is later handed to importZipFile.
        ContextWrapper cw = new ContextWrapper(activity);
        File studyDir = cw.getDir(activity.getResources().getString(R.string.studies_move), Context.MODE_PRIVATE);
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Without saved preferences the local AE title falls back to "IDV-Android" and the port to
        // 11112. queueStudies reads the same keys with the same defaults, so change both places
        // together.
        String title = preferences.getString(activity.getResources().getString(R.string.pacs_ae_title), "IDV-Android");
        int port = preferences.getInt(activity.getResources().getString(R.string.pacs_port), 11112);

        t.c.a.b.d remoteAe = new t.c.a.b.d(title, null, port);
        t.c.a.c.a localAe = null;
        try {
            localAe = new t.c.a.c.a(studyDir);

        } catch (IOException e) {
            AppException error = new AppException(activity.getResources().getString(R.string.error_basic), e);
            activity.showError(error);
            activity.hideInProgressStudies();
        }
        QueryTask getTask = new QueryTask(localAe, remoteAe);
        getTask.execute();
    }

    public class QueryTask extends AsyncTask<Void, Void, Exception> {
        public final t.c.a.c.a association;
        public final t.c.a.b.d remoteNode;

        public QueryTask(t.c.a.c.a association, t.c.a.b.d remoteNode) {
            this.association = association;
            this.remoteNode = remoteNode;
        }

        /**
         * The exception is returned rather than thrown, so onPostExecute can report it on the UI
         * thread.
         */
        @Override
        public Exception doInBackground(Void... param) {
            Exception error = null;
            try {
                association.a(remoteNode);
            } catch (Exception e) {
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
            } else {
                // Precondition: moveTasks has an entry at moveIndex, which queueStudies adds
                // before calling startQuery. The association is handed over so the move task can
                // release it when it finishes.
                MoveTask moveTask = moveTasks.get(moveIndex);
                moveTask.association = association;
                moveTask.execute();
                // Advanced only after execute, so MoveTask.onPostExecute compares moveTasks
                // against the number of moves already started.
                moveIndex++;
            }
        }
    }

    /**
     * Builds one MoveTask per study and starts the chain. studyFiles, retrieveTasks and
     * retrieveIndex are reset here, but moveTasks and moveIndex are not. New tasks are therefore
     * appended, and the chain resumes from the current moveIndex.
     */
    public void queueStudies(List<StudyItem> studyIds) {

        studyFiles = new ArrayList<>();
        retrieveTasks = new ArrayList<>();
        retrieveIndex = 0;

        for (StudyItem s : studyIds) {

            ProgressListener progressListener = new ProgressListener(s);
            // Each study gets its own monitor. Its listener is added only if not already present,
            // so progress reaches exactly that study's item.
            t.c.a.b.f monitor = new t.c.a.b.f();
            if (!monitor.a.contains(progressListener)) {
                monitor.a.add(progressListener);
            }
            // Tags are packed as group << 16 | element. For example, (0008,0052) is 0x0008 * 65536
            // + 0x0052 = 524370. Only these two Study-level keys are sent.
            List<t.c.a.b.e> dicomQueryList = new ArrayList<>();

            // (0008,0052) Query/Retrieve Level
            dicomQueryList.add(new t.c.a.b.e(524370, "STUDY"));
            // (0020,000D) Study Instance UID
            dicomQueryList.add(new t.c.a.b.e(2097165, s.id));
            t.c.a.b.e[] attributes = dicomQueryList.toArray(new t.c.a.b.e[0]);

            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            String title = preferences.getString(activity.getResources().getString(R.string.pacs_ae_title), "IDV-Android");
            int port = preferences.getInt(activity.getResources().getString(R.string.pacs_port), 11112);

            t.c.a.b.d recipientAe = new t.c.a.b.d(title, null, port);
            t.c.a.b.d callingAe = new t.c.a.b.d(pacsConfig.aeTitle, pacsConfig.host, pacsConfig.port);

            moveTasks.add(new MoveTask(attributes, recipientAe, callingAe, monitor, title, s));
        }

        // One startQuery per call. Later studies are reached by MoveTask.onPostExecute calling
        // startQuery again.
        startQuery();

    }

    /**
     * Turns monitor counts into a percentage for one study item and posts the item update with
     * runOnUiThread.
     */
    private class ProgressListener implements t.c.a.b.h {

        private StudyItem study;

        ProgressListener(StudyItem study) {
            this.study = study;
        }

        @Override
        public void a(t.c.a.b.f monitor) {
            int numFailed = monitor.b();
            int numSuccess = monitor.c() + numFailed;
            int numWarning = monitor.d() + numSuccess;

            // numWarning, which is d() + c() + b(), is the divisor, so this guard avoids division
            // by zero. With b()=2, c()=6, d()=2: numSuccess = 8, numWarning = 10, progress = 80.
            // Integer division floors the result.
            if (numWarning > 0) {
                study.progress = ((numSuccess) * 100) / numWarning;
                activity.runOnUiThread(new ItemUpdater(activity, study));
            }
        }
    }

    /**
     * Runs one study move, then either imports the received files or reports the status, and
     * chains on to the next study.
     */
    public class MoveTask extends AsyncTask<String, Void, t.c.a.b.g> {

        public t.c.a.c.a association = null;
        public final t.c.a.b.d remoteNode;
        public final t.c.a.b.f monitor;
        public final String studyUid;
        public final t.c.a.b.d localNode;
        public final t.c.a.b.e[] attributes;

        public MoveTask(t.c.a.b.e[] attributes, t.c.a.b.d remoteNode, t.c.a.b.d localNode, t.c.a.b.f monitor, String studyUid, StudyItem study) {
            this.attributes = attributes;
            this.remoteNode = remoteNode;
            this.localNode = localNode;
            this.monitor = monitor;
            this.studyUid = studyUid;
        }

        @Override
        public t.c.a.b.g doInBackground(String... param) {
            return t.c.a.a.c.a(remoteNode, localNode, studyUid, monitor, attributes);
        }

        @Override
        public void onPostExecute(t.c.a.b.g result) {

            Log.d("TAGTAG", "CMOVE STATUS :" + result.c());
            Log.d("TAGTAG", "CMOVE MESSAGE :" + result.b());

            // Release the association if it is still open
            if (association != null && association.a_5.c_3.F != null) {
                // Locks the association so the release cannot interleave with other code holding
                // the same lock.
                synchronized (association) {
                    association.b.b();
                }
            }

            // Status 0 counts as success. Any other value is shown with result.b() as detail, and
            // in-progress studies are hidden.
            if (result.c() == 0) {
                ContextWrapper cw = new ContextWrapper(activity);
                File studyDir = cw.getDir(activity.getResources().getString(R.string.studies_move), Context.MODE_PRIVATE);
                activity.importZipFile(studyDir);
            } else {
                AppException error = new AppException(result.b(), AppException.DisplayMode.SHOW_PRODUCTION);
                activity.showErrorWithDetail(activity.getResources().getString(R.string.query_server_error), error);
                activity.hideInProgressStudies();
            }

            // The chain continues after a failed move as well. Once every queued move has started,
            // the loading view returns to the circle state; otherwise a fresh association is
            // opened for the next study.
            if (moveIndex >= moveTasks.size()) {
                loadingView.label.setText(loadingView.getResources().getString(R.string.loading_label));
                loadingView.setLoadingType(LoadingView.LoadingReasonActivity.CIRCLE, false);
            } else {
                startQuery();
            }
        }
    }

    /**
     * Retrieve variant that writes into its own studyDir. These tasks run one after another
     * through runNextRetrieve.
     */
    public class RetrieveTask extends AsyncTask<String, Void, t.c.a.b.g> {

        public final t.c.a.b.f monitor;
        public final t.c.a.b.d remoteNode;

        public final File studyDir;
        public final t.c.a.b.e[] attributes;
        public final StudyItem study;
        public final t.c.a.b.d localNode;

        public boolean running;

        public RetrieveTask(StudyItem study, t.c.a.b.e[] attributes, t.c.a.b.d remoteNode, t.c.a.b.d localNode, t.c.a.b.f monitor, File studyDir) {
            this.running = false;
            this.study = study;
            this.attributes = attributes;
            this.remoteNode = remoteNode;
            this.localNode = localNode;
            this.monitor = monitor;
            this.studyDir = studyDir;
        }

        @Override
        public t.c.a.b.g doInBackground(String... param) {

            this.running = true;
            return t.c.a.a.b.c(remoteNode, localNode, monitor, studyDir, attributes);
        }

        @Override
        public void onPostExecute(t.c.a.b.g response) {
            this.running = false;

            if (response.c() == 0) {
                activity.importZipFile(studyDir);
            } else {
                // With the fallback, queueStudies takes over with moves and returns before
                // runNextRetrieve, so the remaining retrieves never start.
                if (pacsConfig.moveFallback && pendingStudies != null && pendingStudies.isEmpty()) {
                    queueStudies(pendingStudies);
                    return;
                } else {
                    AppException error = new AppException(response.b(), AppException.DisplayMode.SHOW_PRODUCTION);
                    activity.showErrorWithDetail(activity.getResources().getString(R.string.query_server_error), error);
                }
            }
            runNextRetrieve();
        }

        @Override
        public void onCancelled() {

            // On cancellation, whatever sits at studyDir is removed: a directory is passed to
            // k.y.z.J, and a plain file is deleted.
            if (studyDir.exists()) {
                if (studyDir.isDirectory()) {
                    k.y.z.J(studyDir);

                } else {
                    studyDir.delete();
                }
            }
            super.onCancelled();
        }
    }

    /**
     * Starts the next retrieve if any remain. Past the end it does nothing, so extra calls have no
     * effect.
     */
    public final void runNextRetrieve() {
        if (retrieveIndex >= retrieveTasks.size()) return;
        retrieveTasks.get(retrieveIndex).execute();
        retrieveIndex++;
    }

    /**
     * Runs the study search, then on the UI thread rebuilds the PACS result screen from the
     * returned rows.
     */
    public class QueryResultTask extends AsyncTask<String, Void, t.c.a.b.g> {

        public final t.c.a.b.d remoteNode;
        public final t.c.a.b.e[] attributes;
        public final t.c.a.b.d localNode;

        public QueryResultTask(t.c.a.b.e[] attributes, t.c.a.b.d remoteNode, t.c.a.b.d localNode) {
            this.attributes = attributes;
            this.remoteNode = remoteNode;
            this.localNode = localNode;
        }

        @Override
        public t.c.a.b.g doInBackground(String... param) {
            return t.c.a.a.a.b(remoteNode, localNode, attributes);
        }

        @Override
        public void onPostExecute(t.c.a.b.g response) {

            AppException.DisplayMode displayMode = AppException.DisplayMode.SHOW_PRODUCTION;
            // A null response only shows an error; the loading view and the screen stay as they
            // are.
            if (response == null) {
                AppException e = new AppException(activity.getResources().getString(R.string.query_server_error), displayMode);
                activity.showError(e);
                return;
            }
            List<StudyItem> result = new ArrayList<>();
            List<t.a.a.a> dicomArray = response.c_3;

            List<String> ids = new ArrayList<>();

            loadingView.label.setText(loadingView.getResources().getString(R.string.loading_label));
            loadingView.setLoadingType(LoadingView.LoadingReasonActivity.CIRCLE, false);

            // An empty list shows the no-result error and still builds the empty result screen
            // below. A null list changes nothing except the loading view.
            if (dicomArray != null) {
                if (dicomArray.isEmpty()) {
                    AppException e = new AppException(activity.getResources().getString(R.string.no_result), displayMode);
                    activity.showError(e);
                }
                for (int i = 0; i < dicomArray.size(); i++) {
                    // An AssertionError from one row is reported, and the loop continues with the
                    // next row.
                    try {
                        t.a.a.a dicom = dicomArray.get(i);
                        // (0020,000D) Study Instance UID
                        String id = dicom.B(2097165);
                        // Only the first row for each Study Instance UID becomes an item; later
                        // rows with the same UID are skipped.
                        if (!ids.contains(id)) {
                            ids.add(id);
                            // (0008,1030) Study Description
                            String desc = dicom.B(528432);
                            if (desc != null) {
                                desc = DisplayUtils.formatDicomString(desc);
                            }
                            // (0008,0020) Study Date
                            Date date = dicom.p(524320);
                            // (0008,0061) Modalities in Study
                            String modalities = dicom.B(524385);
                            // (0010,0010) Patient's Name
                            String patientName = dicom.B(1048592);
                            if (patientName != null) {
                                patientName = DisplayUtils.formatDicomString(patientName);
                            }
                            StudyItem studyItem = new StudyItem(id, patientName, desc, date, modalities, -1);
                            studyItem.state = StudyItem.StudyState.IN_PROGRESS;
                            result.add(studyItem);
                        }

                    } catch (AssertionError e) {
                        AppException error = new AppException(response.b(), e, displayMode);
                        activity.showErrorWithDetail(activity.getResources().getString(R.string.query_server_error), error);
                    }
                }

                if (activity.toolbarLayout != null) {
                    // The plural is used only above one, so 0 results give "0 " followed by the
                    // singular string.
                    String title = result.size() > 1 ? result.size() + " " + activity.getResources().getString(R.string.studies) : result.size() + " " + activity.getResources().getString(R.string.study);
                    activity.toolbarLayout.p(title);
                }

                activity.appBarLayout.setExpanded(true);
                activity.pacsContainer.setVisibility(View.VISIBLE);
                activity.actionButton.setEnabled(false);
                activity.actionButton.setVisibility(View.VISIBLE);

                MenuItem[] singleSelectionMenuItems = new MenuItem[]{
                        activity.firstPacsMenuItem,
                        activity.secondPacsMenuItem
                };
                MenuItem[] multiSelectionMenuItems = new MenuItem[]{
                        activity.firstStudyMenuItem,
                        activity.fifthStudyMenuItem,
                        activity.fourthStudyMenuItem,
                        activity.thirdStudyMenuItem,
                        activity.secondStudyMenuItem,
                        activity.sixthStudyMenuItem
                };
                k.y.z.R0(activity.optionsMenu, singleSelectionMenuItems, multiSelectionMenuItems);

                activity.studyContainer.setVisibility(View.GONE);
                activity.selectionLayout.setVisibility(View.VISIBLE);
                // The selection counter starts at 0 because nothing is selected in the new list.
                activity.selectionCountText.setText(String.format(activity.getResources().getString(R.string.text_single_select), 0));
                activity.selectionCountText.setVisibility(View.VISIBLE);


                final PacsQueryFragment queryFragment = new PacsQueryFragment();

                Bundle bundle = new Bundle();
                // result is an ArrayList, so the cast holds. PacsQueryFragment reads the list back
                // under the same "study_list" key.
                bundle.putSerializable("study_list", (Serializable) result);
                queryFragment.m0(bundle);

                // Set before the transaction so activity.queryResultsFragment refers to the list
                // being shown.
                activity.queryResultsFragment = queryFragment;
                k.n.d.r_2 fragmentManager = activity.fragmentManager;
                k.n.d.z fragmentTransaction = new k.n.d.a(fragmentManager);
                fragmentTransaction.k(R.id.frameLayoutFragmentPacs, activity.queryResultsFragment, "PacsQueryFragmentTag");
                fragmentTransaction.e();
            }
        }
    }
}
