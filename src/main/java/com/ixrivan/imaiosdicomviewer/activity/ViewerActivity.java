/*
 * Hosts the image viewer: it takes the study title, save flag, reply PendingIntent and series
 * entries from the launching intent or from saved state, and puts in the viewer fragment on first
 * creation. The fragment calls back through the listener interfaces to start series loading,
 * switch to MPR mode, report errors, toggle the loading overlay and record analytics.
 * SeriesLoadTask reads series and previews off the main thread and hands the bundle to the
 * navigation fragment, while MprLoadTask sets MPR flags and then lays out three cells. On back,
 * the entries go to the caller through the PendingIntent, with a result code chosen by the save
 * flag.
 */
package com.ixrivan.imaiosdicomviewer.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.utils.LoadingView;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.json.AnalyticsEvent;
import app.dialog.ErrorDialogFragment;
import app.viewer.AnnotationBundle;
import app.viewer.SeriesInfo;
import app.viewer.ViewerFragment;
import app.util.AppException;
import app.util.Utils;
import app.layout.CellFragment;
import app.layout.LayoutFragment;
import app.layout.LayoutType;
import app.image.ImageHolder;
import app.image.Series;
import app.navigation.LayoutCount;
import app.navigation.NavigationFragment;
import app.navigation.PresetAdapter;
import app.navigation.ToolType;
import app.model.ImageRenderer;

import app.ui.paint.PaintFragment;
import app.paint.toolbar.PaintColor;
import app.paint.toolbar.Thickness;

/**
 * Implements the viewer, error-dialog and paint callbacks; the public fields below are read and
 * written by the two inner tasks and the overlay's cancel handler.
 */
public class ViewerActivity extends AppCompatActivity implements
        ViewerFragment.ViewerListener,
        ErrorDialogFragment.ErrorDialogListener,
        PaintFragment.PresenterListener {
    public ViewerFragment viewer;
    public List<SeriesInfo> entries;
    public PendingIntent pending;
    /**
     * Chooses the result code sent on back: 1 when true, 0 when false, and true when the value is
     * absent from the intent or saved state.
     */
    public boolean save;
    public FirebaseAnalytics analytics;
    /**
     * Set only on first creation and cleared once the exam-opened event is logged, so the loading
     * time is reported at most once.
     */
    public Date openViewerTimestamp;
    /**
     * Non-null once a series load has started; onLoadRequested checks it to start at most one load
     * per activity instance.
     */
    public SeriesLoadTask task;
    public String title;
    public LoadingView loadingView;
    /**
     * These mirror the overlay's state so onSaveInstanceState can persist it and onCreate can
     * restore it after recreation.
     */
    public boolean loadingVisibility, loadingCancelable;
    public LoadingView.LoadingStyle loadingStyle;
    /**
     * Holds the most recent MPR task so the overlay's cancel handler can cancel it.
     */
    public MprLoadTask mprTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        FragmentManager manager = getSupportFragmentManager();

        setContentView(R.layout.activity_viewer);
        analytics = FirebaseAnalytics.getInstance(this);

        loadingView = (LoadingView) findViewById(R.id.loadingViewViewer);
        loadingStyle = LoadingView.LoadingStyle.CIRCLE;
        loadingCancelable = false;
        // Default overlay is a spinner that cannot be cancelled; restored state below may override
        // it.
        loadingView.setLoadingType(loadingStyle, false);
        // Only onMprRequested makes the overlay cancelable, so this undoes MPR mode: flags, button
        // text, invert switch, series, presets and layouts.
        loadingView.setEventListener(new LoadingView.EventListener() {

            @Override
            public void onCancel() {

                // cancel(true) interrupts the background step if it is still running, and
                // AsyncTask then skips onPostExecute, so the three-cell layout is never applied.
                if (mprTask != null) {
                    mprTask.cancel(true);
                }

                // viewer.viewer is the navigation fragment inside the viewer fragment; the undo
                // writes straight to its public fields.
                NavigationFragment nav = viewer.viewer;
                nav.mprActive = false;
                nav.cellFragment.setMprMode(false);

                ImageRenderer renderer = ImageRenderer.getInstance();
                // getContext is null while the navigation fragment is detached, so the cache is
                // cleared only when it is attached.
                if (nav.getContext() != null) {
                    renderer.clearCache(nav.getContext());
                }

                nav.invertEnabled = false;

                Resources res = nav.getResources();

                nav.mprButton.setText(res.getString(R.string.navigation_mpr));
                // The listener is detached while unchecking so the reset does not fire the invert
                // handler, and a fresh one is attached afterwards.
                nav.invertSwitch.setOnCheckedChangeListener(null);
                nav.invertSwitch.setChecked(false);
                nav.invertSwitch.setOnCheckedChangeListener(nav.new InvertCheckListener());

                nav.selectOption(ToolType.LIST.code, "UTILS", false, "mpr mode");

                // Reloads the series recorded by SeriesLoadTask, with their annotations; if none
                // were recorded, the current series stay.
                if (nav.sourceEntries != null && !nav.sourceEntries.isEmpty()) {
                    nav.loadSeries(nav.sourceEntries, nav.annotJson);
                }

                int numberOfColumns = nav.computeColumns();
                PresetAdapter adapter = nav.presenterAdapter;
                adapter.presets = nav.buildPresets(false);
                adapter.notifyDataSetChanged();
                nav.presetRecycler.setAdapter(nav.presenterAdapter);
                // Any preset selected during MPR is cleared after the rebuilt list is reattached.
                nav.presenterAdapter.clearSelection();

                LayoutCount[] mode = LayoutCount.forSize(nav.seriesList.size());
                // The checked layout is the type matching the number of displayed series and the
                // current column count, while the offered choices depend on how many series are
                // loaded.
                int check = LayoutType.fromCounts(nav.displaySeries.size(), numberOfColumns).count;
                RecyclerView recycler = nav.rootView.findViewById(R.id.recyclerViewSwitchLayouts);
                nav.setupRecycler(recycler, mode, check, "LAYOUTS");

                // Finally hide the overlay and put back the non-cancelable spinner, keeping the
                // mirror fields in step.
                loadingView.setVisibility(View.GONE);
                loadingVisibility = false;
                loadingStyle = LoadingView.LoadingStyle.CIRCLE;
                loadingCancelable = false;
                loadingView.setLoadingType(loadingStyle, false);

            }
        });

        // After recreation the fields come from the saved bundle, and the fragment restored by the
        // fragment manager is found by its tag rather than created again.
        if (savedInstanceState != null) {

            // Keys here must match those written in onSaveInstanceState; the reply intent is saved
            // as "reply", while on first launch it is read from the extra "pending_result".
            save = savedInstanceState.getBoolean("save", true);
            title = savedInstanceState.getString("studyTitle");
            pending = savedInstanceState.getParcelable("reply");
            entries = (List<SeriesInfo>) savedInstanceState.getSerializable("entries");

            // -1 means absent: the timestamp is saved only when set, and while it stays null
            // onExamOpened logs nothing.
            long timestamp = savedInstanceState.getLong("openViewerTimestamp", -1);
            if (timestamp != -1) {
                openViewerTimestamp = new Date(timestamp);
            }

            viewer = (ViewerFragment) manager.findFragmentByTag("ViewerFragmentTag");

            loadingVisibility = savedInstanceState.getBoolean("showLoading", false);
            // The style is saved as its numeric code; getInt gives 0 when the key is missing, and
            // the loop falls back to CIRCLE when no constant has the code.
            int style = savedInstanceState.getInt("loadingStyleID");
            loadingStyle = null;
            for (LoadingView.LoadingStyle candidate : LoadingView.LoadingStyle.values()) {
                if (candidate.code == style) {
                    loadingStyle = candidate;
                    break;
                }
            }

            if (loadingStyle == null) {
                loadingStyle = LoadingView.LoadingStyle.CIRCLE;
            }

            loadingCancelable = savedInstanceState.getBoolean("loadingCancelable");

            // Visibility and style are applied again because the overlay was just set to the
            // non-cancelable spinner above.
            if (loadingVisibility) {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setLoadingType(loadingStyle, loadingCancelable);
            } else {
                loadingView.setVisibility(View.GONE);
            }

        } else {

            // First creation: the launch extras are read, and save defaults to true when its extra
            // is absent.
            Intent intent = getIntent();
            title = intent.getStringExtra("studyTitle");
            save = intent.getBooleanExtra("save", true);
            pending = intent.getParcelableExtra("pending_result");
            entries = (List<SeriesInfo>) intent.getSerializableExtra("entries");

            ViewerFragment fragment = new ViewerFragment();
            Bundle args = new Bundle();
            args.putBoolean("preLoad", true);
            args.putBoolean("hideMenu", false);
            args.putBoolean("hideArrow", false);
            // The viewer fragment receives the study title under the key titleCase.
            args.putString("titleCase", title);
            fragment.setArguments(args);
            viewer = fragment;

            FragmentTransaction trans = manager.beginTransaction();
            // The tag lets onCreate find this same fragment after recreation.
            trans.replace(R.id.viewerContainer, viewer, "ViewerFragmentTag");
            trans.commit();

            // Start of the interval that onExamOpened reports as loading_time.
            openViewerTimestamp = new Date();

        }
    }

    /**
     * Reads the series listed in entries and builds their previews on a background thread, then
     * hands the resulting bundle to the navigation fragment on the main thread.
     */
    public class SeriesLoadTask extends AsyncTask<Void, Void, Void> {

        public AnnotationBundle loadedBundle;

        @Override
        public Void doInBackground(Void... params) {

            ViewerFragment fragment = viewer;
            List<SeriesInfo> list = entries;
            // Recording the entries here lets the MPR cancel handler reload the same series later.
            fragment.viewer.sourceEntries = list;

            AnnotationBundle bundle;
            try {
                // On AppException or OutOfMemoryError the error is reported through the fragment's
                // listener and the bundle stays null, and that null is still passed to
                // applyResult.
                List<Series> series = Utils.readSeries(fragment.getContext(), list, null, false);
                List<ImageHolder> images = Utils.createPreviews(fragment.getContext(), series);
                bundle = new AnnotationBundle(series, images);
            } catch (AppException e) {
                fragment.listener.onError(e);
                bundle = null;
            } catch (OutOfMemoryError e) {
                // Running out of memory becomes an AppException in production mode, so onError
                // shows the dialog without custom arguments.
                fragment.listener.onError(new AppException(
                        fragment.getResources().getString(R.string.error_memory),
                        AppException.DisplayMode.SHOW_PRODUCTION));
                bundle = null;
            }
            loadedBundle = bundle;

            return null;
        }

        @Override
        public void onPostExecute(Void obj) {

            // Delivery is skipped when the viewer fragment is no longer attached, for example
            // after the activity has finished; the null check covers a navigation fragment that is
            // not yet created.
            if (viewer.isAdded()) {

                NavigationFragment nav = viewer.viewer;
                if (nav != null) {
                    nav.applyResult(loadedBundle);
                }

            }
        }
    }

    /**
     * The background step only sets the MPR flags; the three-cell layout is applied in
     * onPostExecute, which does not run if the overlay's cancel handler cancelled the task.
     */
    public class MprLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {

            NavigationFragment nav = viewer.viewer;
            nav.mprActive = true;
            nav.suppressLayout = true;
            nav.cellFragment.setMprMode(true);

            return null;
        }

        @Override
        public void onPostExecute(Void unused) {

            Log.d("ViewerActivity", "Loading : END");

            NavigationFragment nav = viewer.viewer;
            nav.mprButton.setText(nav.getResources().getString(R.string.navigation_2d));
            // The layout type for three displayed series at the current column count; its count is
            // what displayLayout receives below.
            LayoutType orthogonal = LayoutType.fromCounts(3, nav.computeColumns());

            // refresh the three cells that show a plane and already have their view
            LayoutFragment layout = nav.cellFragment;
            CellFragment first = layout.cellOne;
            if (first != null && first.settings != null) {
                first.applySettings(first.settings);
            }
            CellFragment second = layout.cellTwo;
            if (second != null && second.settings != null) {
                second.applySettings(second.settings);
            }
            CellFragment third = layout.cellThree;
            if (third != null && third.settings != null) {
                third.applySettings(third.settings);
            }

            nav.cellFragment.displayLayout(orthogonal.count);

            // Only visibility is reset here, so the cancelable percent style set by onMprRequested
            // stays in the mirror fields and is saved on recreation.
            loadingView.setVisibility(View.GONE);
            loadingVisibility = false;

        }
    }

    public ViewerActivity() {
    }

    @Override
    public void onExamOpened(String modality, int imageCount) {

        // Returns early once the event has been logged, or when the timestamp was never restored.
        if (openViewerTimestamp == null) {
            return;
        }

        long now = new Date().getTime();

        // Example: opened at 1000 ms and called at 3500 ms gives a loading_time of 2500.
        long loadingTime = now - openViewerTimestamp.getTime();

        Bundle params = new Bundle();
        // Upper-casing makes "ct" and "CT" log the same value.
        params.putString("modality", modality.toUpperCase());
        params.putInt("total_images", imageCount);
        params.putLong("loading_time", loadingTime);

        analytics.logEvent(AnalyticsEvent.EXAM_OPENED.eventName, params);
        openViewerTimestamp = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the classic viewer screen on each resume; onMprRequested reports the MPR screen
        // instead.
        analytics.setCurrentScreen(this, AnalyticsEvent.VIEWER_CLASSIC_SCREEN.eventName, getLocalClassName());
    }

    @Override
    public void onBackRequested() {
        // Goes through onBackPressed so the result still reaches the caller.
        onBackPressed();
    }

    @Override
    public void onToolSelected(ToolType tool, String source) {
        Bundle params = new Bundle();
        String name;

        // Switches on declaration order, so the names hold only while the first four ToolType
        // constants keep their order; ordinal 2 logs "ruler" and any later constant logs
        // "unknown".
        switch (tool.ordinal()) {
            case 0:
                name = "list";
                break;
            case 1:
                name = "contrast";
                break;
            case 2:
                name = "ruler";
                break;
            case 3:
                name = "protractor";
                break;
            default:
                name = "unknown";
        }

        params.putString("tool", name);

        analytics.logEvent(AnalyticsEvent.CLASSIC_TOOL_SELECTED.eventName, params);
    }

    @Override
    public void onError(AppException e) {

        Log.e("ViewerActivity", e.getMessage());

        // The detail field goes only to the crash log, never into a dialog.
        FirebaseCrashlytics.getInstance().log(e.getMessage() + " " + e.detail);

        // Production-mode errors get a dialog with no arguments; all other errors get one with the
        // generic error title and text.
        if (e.displayMode == AppException.DisplayMode.SHOW_PRODUCTION) {

            DialogFragment dialog = new ErrorDialogFragment();
            dialog.setCancelable(false);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.add(dialog, "ERROR_DIALOG");

            // commitAllowingStateLoss lets the dialog be added even after state has been saved,
            // such as when a background load fails while the activity is stopped.
            trans.commitAllowingStateLoss();

        } else {

            String title = getResources().getString(R.string.error);
            String text = getResources().getString(R.string.error_basic);

            ErrorDialogFragment dialog = new ErrorDialogFragment();

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", text);

            dialog.setArguments(args);
            // The dialog cannot be cancelled, and dismissing it leads to onErrorDismissed, which
            // leaves the viewer through onBackPressed.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "ERROR_DIALOG");

        }
    }

    @Override
    public void onErrorDismissed() {
        onBackPressed();
    }

    @Override
    public void onLoadRequested() {

        // Requests are ignored while a task exists; since the field is not saved, a recreated
        // activity starts with no task and can load again.
        if (task != null) {
            return;
        }

        task = new SeriesLoadTask();
        task.execute();
    }

    @Override
    public void onCloseRequested() {
        // Undoes the presenter overlay: the preview layout and app bar are shown again and the
        // presenter fragment, if any, is removed.
        NavigationFragment nav = viewer.viewer;

        ViewGroup preview = nav.cellFragment.previewLayout;
        if (preview != null) {
            preview.setVisibility(View.VISIBLE);
        }
        nav.presenterShown = false;
        nav.rootView.findViewById(R.id.appBarView).setVisibility(View.VISIBLE);

        FragmentManager manager = nav.getFragmentManager();
        // getFragmentManager can be null when the fragment is detached, and a null
        // presenterFragment means there is nothing to remove.
        if (manager != null && nav.presenterFragment != null) {
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(nav.presenterFragment);
            trans.commit();

            nav.presenterFragment = null;
        }
    }

    @Override
    public void onOpenSettings() {

    }

    @Override
    public void onShowLoading() {
        loadingView.setVisibility(View.VISIBLE);
        // The flag keeps onSaveInstanceState in step with the view.
        loadingVisibility = true;
    }

    @Override
    public void onHideLoading() {
        loadingView.setVisibility(View.GONE);
        loadingVisibility = false;
    }

    @Override
    public void onLoadingProgress(int progress) {

        // Ignores progress reported before onCreate has found the view.
        if (loadingView == null) {
            return;
        }

        loadingView.setProgress(progress);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("save", save);
        outState.putString("studyTitle", title);
        outState.putParcelable("reply", pending);
        outState.putSerializable("entries", (Serializable) entries);
        outState.putBoolean("showLoading", loadingVisibility);
        // The style is stored by its code and mapped back to the enum in onCreate.
        outState.putInt("loadingStyleID", loadingStyle.code);
        outState.putBoolean("loadingCancelable", loadingCancelable);

        // Left out once the event has been logged, which onCreate reads back as -1.
        if (openViewerTimestamp != null) {
            outState.putLong("openViewerTimestamp", openViewerTimestamp.getTime());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        try {

            Intent replyIntent = new Intent();
            // The entries go back under viewer_entries whichever result code is sent.
            replyIntent.putExtra("viewer_entries", (Serializable) entries);

            // the result code tells the caller whether to save the entries
            if (save) {

                pending.send(this, 1, replyIntent);

            } else {

                pending.send(this, 0, replyIntent);

            }

        } catch (PendingIntent.CanceledException e) {

            // A cancelled PendingIntent is only logged, and back navigation still goes ahead.
            if (e.getMessage() == null) {
                e.printStackTrace();
            } else {
                Log.e("ViewerActivity", e.getMessage());
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onMprRequested() {

        // The overlay becomes a cancelable percent display so the user can abort MPR; the cancel
        // handler later restores the spinner.
        loadingStyle = LoadingView.LoadingStyle.PERCENT;
        loadingCancelable = true;
        loadingView.setLoadingType(loadingStyle, true);

        analytics.setCurrentScreen(this, AnalyticsEvent.VIEWER_MPR_SCREEN.eventName, getLocalClassName());

        loadingView.setVisibility(View.VISIBLE);
        loadingVisibility = true;

        // A new task is made on each request, and the field keeps the latest one for cancellation.
        mprTask = new MprLoadTask();
        mprTask.execute();

    }

    @Override
    public void onThicknessChanged(Thickness newThickness) {

        // Paint toolbar choices are stored by their code in the presenter preferences file; apply
        // writes in the background.
        SharedPreferences shared = getApplicationContext()
                .getSharedPreferences(getString(R.string.shared_presenter), MODE_PRIVATE);
        SharedPreferences.Editor edit = shared.edit();

        edit.putInt("selectedThickness", newThickness.code);

        edit.apply();
    }

    @Override
    public void onColorChanged(PaintColor newColor) {

        // Same preferences file as the thickness, under the key selectedColor.
        SharedPreferences shared = getApplicationContext()
                .getSharedPreferences(getString(R.string.shared_presenter), MODE_PRIVATE);
        SharedPreferences.Editor edit = shared.edit();

        edit.putInt("selectedColor", newColor.code);

        edit.apply();
    }

    @Override
    public void onToolChanged(app.paint.toolbar.ToolType newTool) {

        // This ToolType is the paint toolbar's own enum, separate from the navigation ToolType
        // imported above.
        SharedPreferences shared = getApplicationContext()
                .getSharedPreferences(getString(R.string.shared_presenter), MODE_PRIVATE);
        SharedPreferences.Editor edit = shared.edit();

        edit.putInt("selectedPaintTool", newTool.code);

        edit.apply();
    }
}
