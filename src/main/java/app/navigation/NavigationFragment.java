/*
 * Hosts the drawer tool menu of an image viewer. It builds the series from its arguments or from
 * loadSeries, places a LayoutFragment child in the cell container, and pushes the state of its
 * switches, tool grid and preset list into that fragment and its cellOne to cellFour. Views are
 * found once in onCreateView. The cell fragment is usually created inside a global layout
 * callback, because computeColumns needs a measured rootView. Public fields such as seriesList,
 * displaySeries, selectedTool and the boolean flags are shared by the inner listener classes and
 * passed into each new LayoutFragment. The instance is retained, so a second onCreateView returns
 * the existing rootView and only re-applies layout and presenter state, while build errors are
 * caught and forwarded to the parent ViewerFragment's listener.
 */
package app.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import app.measure.Annotation;
import app.measure.MarkerView;
import app.viewer.AnnotationBundle;
import com.ixrivan.imaiosdicomviewer.R;
import app.viewer.SeriesInfo;
import app.viewer.ViewerFragment;
import app.image.ImageHolder;
import app.image.Series;
import app.layout.CellFragment;
import app.layout.CellSettings;
import app.layout.LayoutFragment;
import app.layout.LayoutType;
import app.model.ImageRenderer;
import app.util.AppException;
import app.util.DrawerToggle;

import app.util.Utils;

import app.ui.paint.PaintFragment;
import app.paint.toolbar.PaintColor;
import app.paint.toolbar.Thickness;

/**
 * This class wraps the drawer layout of the navigation menu.
 * Selections made in the utils and layout submenus are applied to the cells of the current LayoutFragment.
 */
public class NavigationFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {

    //The Base View and DrawerLayout for the Navigation menu
    public View rootView;
    /**
     * Used as the drawer toggle's toolbar; its navigation icon becomes a back button unless the
     * hideArrow argument is true, and MprClickListener retitles it on entering MPR.
     */
    public Toolbar toolbar;
    /**
     * Only looked up inside the arguments branch of onCreateView, so it stays null when the
     * fragment has no arguments, while every drawer call elsewhere assumes it was set.
     */
    public DrawerLayout drawerLayout;

    //Adapters for the layout, utils and preset lists
    public SwitchAdapter layoutAdapter;
    /**
     * Replaced by a new adapter on every UTILS call to setupRecycler; applyResult only builds it
     * when it is still null.
     */
    public SwitchAdapter utilsAdapter;
    /**
     * Its presets list is swapped through buildPresets whenever the MPR state or the series
     * change, each time followed by notifyDataSetChanged.
     */
    public PresetAdapter presenterAdapter;

    //Display status switches on the top submenu layout
    public SwitchCompat crossRefSwitch;
    public SwitchCompat invertSwitch;
    public SwitchCompat linkCellSwitch;
    public SwitchCompat annotationSwitch;

    //List of selectable presets
    public RecyclerView presetRecycler;
    /**
     * Shown only when more than one series is loaded, except on entering MPR, where it is always
     * made visible.
     */
    public LinearLayout layoutSelectionLayout;
    /**
     * Clicked programmatically after a layout pass to reopen the presenter when presenterShown is
     * true.
     */
    public LinearLayout presentationLayout;

    //Layout containing the preset list, shown for the contrast/luminosity tool
    public LinearLayout presetLayout;

    //Instance of the LayoutFragment where the tool logic is applied.
    public LayoutFragment cellFragment;

    //Instance of the parent ViewerFragment
    public ViewerFragment viewerActivity;

    public RelativeLayout rootLayout;
    public MarkerView marker;
    /**
     * Looked up by tag before each open, so an existing paint fragment is reused through
     * restoreState instead of being added a second time.
     */
    public PaintFragment presenterFragment;
    /**
     * Replaced whenever series are read; buildPresets reads its first element, so it must be
     * non-empty whenever presets are rebuilt.
     */
    public List<Series> seriesList = new ArrayList<>();
    /**
     * Read from the studyInstanceUID argument and reused by loadSeries for every later reload.
     */
    public String studyUid;

    //Current selected tool type
    public int selectedTool = ToolType.LIST.code;

    public String titleCase;
    /**
     * Also clicked programmatically by BackClickListener to leave annotation mode through
     * MprClickListener; its label goes back to the MPR string on exit and in reset.
     */
    public Button mprButton;

    //Series currently displayed
    public List<Series> displaySeries = new ArrayList<>();

    //When false, the layout selection is re-applied once the recreated view is laid out
    public boolean suppressLayout = false;

    //Image entries built from the series list and the entries passed to the fragment
    public List<ImageHolder> seriesEntries = new ArrayList<>();
    /**
     * Kept together with annotJson so reset can rebuild the series from the same input; reset only
     * reloads when this list is non-null and non-empty.
     */
    public List<SeriesInfo> sourceEntries = new ArrayList<>();
    public String annotJson;

    //The sync enabler flags
    public boolean crossRefEnabled = false;
    public boolean invertEnabled = false;
    public boolean linkEnabled = false;
    public boolean annotationsShown = true;
    /**
     * Set to true by PresenterClickListener and saved under displayPresenter; while true, the
     * presenter is reopened after the next layout pass on recreation or configuration change.
     */
    public boolean presenterShown = false;
    /**
     * Chooses the MPR preset list, makes reset clear the renderer cache, and decides which branch
     * MprClickListener takes.
     */
    public boolean mprActive = false;
    /**
     * Kept so the next UTILS selection can cancel a fade still running on presetLayout.
     */
    public Animation fadeAnimation = null;


    /**
     * The order sets the switch positions in the utils grid. AnnotationCheckListener toggles positions 2
     * and 3.
     */
    public ToolType[] utilTools = new ToolType[] {
        ToolType.LIST,
        ToolType.CONTRAST_LUMINOSITY,
        ToolType.RULER,
        ToolType.PROTRACTOR
    };


    /**
     * Applies the built series and image entries to the navigation menu and the layout.
     *
     * @param bundle bundle containing all required information to render the image in the View
     */
    public void applyResult(final AnnotationBundle bundle) {
        // A null bundle is reported as an internal error and leaves every field and view as it
        // was.
        if (bundle == null) {
            reportMessage(getResources().getString(R.string.error_internal));
            return;
        }

        seriesList = bundle.annotations;
        seriesEntries = bundle.points;
        // The layout picker only appears when there is more than one series to arrange.
        layoutSelectionLayout.setVisibility(seriesList.size() > 1 ? View.VISIBLE
                                                                  : View.GONE);
        // Cross-reference is derived again from the new series. Setting the switch fires
        // CrossRefCheckListener if the checked state changes, which pushes the value to the
        // current cellFragment before it is replaced below.
        crossRefEnabled = Utils.canCrossReference(seriesList);
        crossRefSwitch.setChecked(crossRefEnabled);
        // linkCellSwitch drives linkEnabled through LinkCellCheckListener. Setting it to
        // the flag's own value only re-syncs the switch, and a CompoundButton fires its listener
        // only when the state actually changes.
        linkCellSwitch.setChecked(linkEnabled);
        // displaySeries now refers to the same list object as seriesList, so the layout count
        // below follows the full series list.
        displaySeries = seriesList;

        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction removeTransaction = fragmentManager.beginTransaction();

        if (cellFragment != null) {
            removeTransaction.remove(cellFragment);
        }

        // Column count comes from the measured rootView, so this relies on the view already being
        // laid out; an unmeasured view counts as portrait.
        final int  size = computeColumns();
        // The layout type depends on the number of displayed series and the column count; its
        // count serves both as the picker selection and as the argument of
        // LayoutFragment.newInstance.
        final LayoutType layoutType = LayoutType.fromCounts(displaySeries.size(), size);

        if (layoutAdapter == null) {

            final int count = seriesList.size();

            // An empty list is reported, but the method still goes on to build the layout picker
            // and a new LayoutFragment.
            if (count <= 0) {
                reportNoSeries();
            }

            // setupRecycler stores the new adapter in layoutAdapter, which the lines after this
            // block dereference.
            final LayoutCount[] layouts = LayoutCount.forSize(count);
            final RecyclerView recyclerLayouts = rootView.findViewById(R.id.recyclerViewSwitchLayouts);

            setupRecycler(recyclerLayouts, layouts, layoutType.count, "LAYOUTS");
        }

        // Re-selects the layout even when the adapter already existed, so the picker matches the
        // new series count.
        layoutAdapter.selectedIndex = layoutType.count;
        layoutAdapter.notifyDataSetChanged();

        // On the load-argument path onCreateView never built the utils grid, so it is created here
        // on the first result.
        if (utilsAdapter == null) {
            final RecyclerView recyclerUtils = rootView.findViewById(R.id.recyclerViewSwitchUtils);

            setupRecycler(recyclerUtils, utilTools, selectedTool, "UTILS");
        }

        // Keeps the highlighted tool equal to selectedTool, which is the tool handed to the new
        // LayoutFragment.
        utilsAdapter.selectedIndex = selectedTool;
        utilsAdapter.notifyDataSetChanged();
        // As on a start from entries: the measures switch shows annotationsShown, and turning it on
        // enables the measure tools again.
        annotationSwitch.setChecked(annotationsShown);

        // The new LayoutFragment takes over the current tool and the cross-ref and measures flags, so
        // toggles made before reloading carry over.
        cellFragment = LayoutFragment.newInstance(layoutType.count, selectedTool,
                                                  crossRefEnabled, annotationsShown);

        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // replace removes the fragments previously added to the cell container through this
        // manager before adding the new one; commitAllowingStateLoss lets this run after the host
        // saved its state, at the cost of losing the change if that state is restored.
        transaction.replace(R.id.layoutCellFragmentContainer, cellFragment, "LayoutCellFragmentTag");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Initializes all the views and services required for the navigation menu to function.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // With setRetainInstance(true) the fields survive recreation, so when a saved state
        // arrives and rootView already exists, the existing views are reused instead of inflated
        // again.
        if (savedInstanceState != null && rootView != null) { //check if the fragment is recreated

            // Only the presenter flag is read from the bundle; every other value comes from the
            // retained fields.
            presenterShown = savedInstanceState.getBoolean("displayPresenter");

            if (presenterShown) {
                // The click is deferred until the decor view has been laid out, so
                // PresenterClickListener can read the real sizes of the app bar and the cell
                // layout.
                getActivity().getWindow().getDecorView().getViewTreeObserver().
                        addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

                            @Override
                            public void onGlobalLayout() {
                                // Removing the listener before clicking makes the deferred click
                                // happen once rather than on every later layout pass.
                                getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                presentationLayout.performClick();
                            }
                        });
            }

            // selectOption stores its refresh argument in this flag; a refresh request skips
            // re-applying the layout on recreation.
            if (!suppressLayout) {
                RelativeLayout relativeRoot = rootView.findViewById(R.id.relativeRootLayout);

                relativeRoot.getViewTreeObserver().
                        addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                // Recomputed after layout because the orientation may have
                                // changed, e.g. a measured 1080 by 1920 view gives 1 column while
                                // a 1920 by 1080 one gives 2.
                                final int  size = computeColumns();
                                final LayoutType layoutType = LayoutType.fromCounts(displaySeries.size(),
                                        size);
                                final int type = layoutType.count;

                                // Without an adapter no series were applied yet, so there is no
                                // layout to restore.
                                if (layoutAdapter == null) {
                                    return;
                                }

                                layoutAdapter.selectedIndex = type;
                                layoutAdapter.notifyDataSetChanged();

                                // This goes through selectOption's LAYOUTS branch, which calls
                                // displayLayout on cellFragment; passing false keeps
                                // suppressLayout false, so the next recreation re-applies the
                                // layout again.
                                selectOption(type, "LAYOUTS", false, "tool menu");
                            }
                        });
            }

            return rootView;
        }

        // Inflated without a parent; the returned view is attached by the fragment host.
        rootView = inflater.inflate(R.layout.navigation_fragment, null);

        final FragmentManager fragmentManager = getChildFragmentManager();

        // The parent is cast to ViewerFragment, so this fragment must be added as its child; that
        // fragment's listener receives errors, tool changes and the load, MPR and back requests.
        viewerActivity = (ViewerFragment) getParentFragment();

        toolbar               = rootView.findViewById(R.id.toolbar);
        layoutSelectionLayout = rootView.findViewById(R.id.layoutSelectionLayout);
        crossRefSwitch        = rootView.findViewById(R.id.switchCrossRef);
        linkCellSwitch        = rootView.findViewById(R.id.switchLinkCell);
        annotationSwitch      = rootView.findViewById(R.id.switchAnnotation);

        final Button reset           = rootView.findViewById(R.id.buttonReset);
        presentationLayout = rootView.findViewById(R.id.linearLayoutPresentation);
        final FrameLayout frameLayout = rootView.findViewById(R.id.frameLayoutPresenter);

        presetRecycler = rootView.findViewById(R.id.recyclerViewPreset);

        presetLayout = rootView.findViewById(R.id.linearLayoutPreselect);

        mprButton = rootView.findViewById(R.id.buttonMPR);
        invertSwitch = rootView.findViewById(R.id.switchInvert);

        // Each switch writes its own flag and pushes it to whatever cellFragment is current when
        // it toggles.
        crossRefSwitch.setOnCheckedChangeListener(new CrossRefCheckListener());
        linkCellSwitch.setOnCheckedChangeListener(new LinkCellCheckListener());
        annotationSwitch.setOnCheckedChangeListener(new AnnotationCheckListener());
        invertSwitch.setOnCheckedChangeListener(new InvertCheckListener());
        mprButton.setOnClickListener(new MprClickListener());
        // Starts with the non-MPR selectable presets; buildPresets refines the list once the first
        // slice's modality is known.
        presenterAdapter = new PresetAdapter(this, Preset.getSelectablePresets(false));
        presetRecycler.setAdapter(presenterAdapter);
        presetRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        rootLayout  = rootView.findViewById(R.id.relativeRootLayout);

        Bundle bundle = getArguments();

        if (bundle != null) {

            // A missing hideArrow key reads as false, so the back arrow is shown by default.
            if (!bundle.getBoolean("hideArrow")) {
                toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_action_back));
                toolbar.setNavigationOnClickListener(new BackClickListener());
            }

            titleCase   = bundle.getString("titleCase");

            final boolean hideMenu = bundle.getBoolean("hideMenu");
            drawerLayout = rootView.findViewById(R.id.drawer_layout);

            // Hiding the menu removes the app bar, lets the drawer fill its parent and locks it
            // closed, so the tool menu cannot be opened.
            if (hideMenu) {
                final View bar = rootView.findViewById(R.id.appBarView);

                bar.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                drawerLayout.setLayoutParams(params);

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            final NavigationView navigationView = rootView.findViewById(R.id.nav_view);

            DrawerToggle toggle = new DrawerToggle(getActivity(), drawerLayout, toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);

            // Syncs the toggle with an end-side drawer that may already be open: open gives
            // position 1, closed gives 0.
            toggle.setPosition(toggle.drawerLayout.isDrawerOpen(GravityCompat.END) ? 1.0f : 0.0f);

            drawerLayout.addDrawerListener(toggle);
            navigationView.setNavigationItemSelectedListener(this);
            final RecyclerView recyclerUtils = rootView.findViewById(R.id.recyclerViewSwitchUtils);
            reset.setOnClickListener(new ResetClickListener());
            presentationLayout.setOnClickListener(new PresenterClickListener());

            // On this path presenterShown is only true if it was set earlier on this retained
            // instance.
            if (presenterShown) {
                getActivity().getWindow().getDecorView().getViewTreeObserver().
                        addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

                            @Override
                            public void onGlobalLayout() {
                                getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                presentationLayout.performClick();
                            }
                        });
            }

            // With load set the series are not read here; the parent is asked to load them and the
            // utils grid is left for applyResult to create.
            final boolean onload = bundle.getBoolean("load", false);

            if (onload) {
                viewerActivity.listener.onLoadRequested();
            } else {
                // The entries and annotation JSON are stored so reset can rebuild the series from
                // them later.
                sourceEntries = (List<SeriesInfo>)bundle.getSerializable("viewerEntries");
                annotJson     = bundle.getString("annotJsonString");

                setupRecycler(recyclerUtils, utilTools, selectedTool, "UTILS");

                studyUid = bundle.getString("studyInstanceUID");

                //build the series from the viewer entries
                try {
                    // If reading fails the error is reported and seriesList keeps its previous
                    // value, so the empty check below decides whether anything is built.
                    seriesList = Utils.readSeries(getContext(), sourceEntries, studyUid, true);
                    Annotation.addTo(seriesList, annotJson);
                }
                catch (final AppException appException) {
                    reportError(appException);
                }

                // buildPresets reads the first series, so it is only called once the list is known
                // to be non-empty.
                if (!seriesList.isEmpty()) {
                    presenterAdapter.presets = buildPresets(false);
                    presenterAdapter.notifyDataSetChanged();

                    try {
                        // A preview failure, including running out of memory, is reported but does
                        // not stop the layout from being set up; seriesEntries then keeps its
                        // earlier value.
                        seriesEntries = Utils.createPreviews(getContext(), seriesList);
                    }
                    catch (final AppException appException) {
                        reportError(appException);
                    }
                    catch (final OutOfMemoryError outOfMemoryError) {
                        reportError(new AppException(getResources().getString(R.string.error_memory),
                                                     AppException.DisplayMode.SHOW_PRODUCTION));
                    }

                    displaySeries = seriesList;
                    crossRefEnabled = Utils.canCrossReference(displaySeries);
                    crossRefSwitch.setChecked(crossRefEnabled);
                    // On a fresh start from entries linking always begins off and the measures
                    // switch on.
                    linkCellSwitch.setChecked(false);
                    annotationSwitch.setChecked(true);

                    RelativeLayout relativeRoot = rootView.findViewById(R.id.relativeRootLayout);

                    // The cell fragment is created only after the first layout pass, because
                    // computeColumns reads measured sizes that are zero before it.
                    relativeRoot.getViewTreeObserver().
                            addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    container.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);

                                    final int columns = computeColumns();
                                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    final LayoutType layoutType = LayoutType.fromCounts(
                                            displaySeries.size(), columns);

                                    cellFragment = LayoutFragment.newInstance(
                                            layoutType.count, selectedTool,
                                            crossRefEnabled, annotationsShown);

                                    transaction.replace(R.id.layoutCellFragmentContainer,
                                            cellFragment, "LayoutCellFragmentTag");
                                    // A plain commit is used here, unlike in applyResult, so it
                                    // throws if the host has already saved its state.
                                    transaction.commit();

                                    final int count = seriesList.size();

                                    if (count <= 0) {
                                        reportNoSeries();
                                    }

                                    final LayoutCount[] layouts = LayoutCount.forSize(count);

                                    layoutSelectionLayout.setVisibility((seriesList.size() > 1
                                            ? View.VISIBLE
                                                            : View.GONE));

                                    final RecyclerView switchLayouts = rootView.
                                            findViewById(R.id.recyclerViewSwitchLayouts);

                                    // Creates layoutAdapter on first use; later calls to
                                    // setupRecycler only swap the items and selection of the
                                    // existing adapter.
                                    setupRecycler(switchLayouts, layouts,
                                                  layoutType.count,
                                                  "LAYOUTS");
                                }
                            });
                } else {
                    reportNoSeries();
                }
            }
        } else {
            // Without arguments nothing is built and only the no-series error is reported.
            reportNoSeries();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Re-opens the presenter after a configuration change if it was shown.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // While the presenter is shown it is opened again after the new configuration has been
        // laid out, so it is re-centred on the new dimensions.
        if (presenterShown) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().
                    addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

                        @Override
                        public void onGlobalLayout() {
                            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            presentationLayout.performClick();
                        }
                    });
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reset will reset all the values toggled on the navigation menu, reload the series
     * and restore the layout selection.
     * */
    public void reset() {
        drawerLayout.closeDrawer(GravityCompat.END);

        invertEnabled = false;

        // The renderer cache is cleared only when an MPR view is active and a context is attached.
        if (mprActive && getContext() != null) {
            ImageRenderer.getInstance().clearCache(getContext());
        }

        // Presets go back to the non-MPR list, which needs a non-empty seriesList because
        // buildPresets reads its first series.
        presenterAdapter.presets = buildPresets(false);
        presenterAdapter.notifyDataSetChanged();
        // Setting the adapter again makes the recycler rebind every preset row.
        presetRecycler.setAdapter(presenterAdapter);
        mprActive = false;
        mprButton.setText(getResources().getString(R.string.navigation_mpr));

        //uncheck without triggering the listener
        invertSwitch.setOnCheckedChangeListener(null);
        invertSwitch.setChecked(false);
        invertSwitch.setOnCheckedChangeListener(new InvertCheckListener());

        presenterAdapter.clearSelection();

        // Switches every cell back to the list tool through the normal selection path, which also
        // notifies the parent and hides the preset list; cellFragment must exist here.
        selectOption(ToolType.LIST.code, "UTILS", false, "reset");

        // Reloading goes through applyResult, which replaces cellFragment with a new
        // LayoutFragment built from the current flags.
        if (sourceEntries != null && !sourceEntries.isEmpty()) {
            loadSeries(sourceEntries, annotJson);
        }

        // The layout picker is rebuilt afterwards from the reloaded series count and the current
        // orientation.
        final int  size = computeColumns();
        final LayoutCount[] layouts = LayoutCount.forSize(seriesList.size());
        final int layout  = LayoutType.fromCounts(displaySeries.size(), size).count;

        final RecyclerView layoutRecycler = rootView.findViewById(R.id.recyclerViewSwitchLayouts);

        setupRecycler(layoutRecycler, layouts, layout, "LAYOUTS");
    }

    /**
     * Sets up the given recyclerview with a grid of the given switch items.
     */
    public final void setupRecycler(final RecyclerView recyclerView, final SwitchItem[] switchItems,
                                    final int selectedIndex, final String type) {
        // Without a context no adapter is created, so layoutAdapter or utilsAdapter can still be
        // null after this call.
        final Context context = getContext();

        if (context == null) {
            reportMessage(getResources().getString(R.string.error_internal));

            return;
        }

        // The span count equals the number of items, so all switches sit in one row; e.g. the four
        // utilTools give four columns.
        final GridLayoutManager layoutManager = new GridLayoutManager(context,
                switchItems.length, GridLayoutManager.VERTICAL, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        SwitchAdapter adapter;

        // Layout pickers reuse their existing adapter, while the utils branch always builds a new
        // adapter and replaces utilsAdapter.
        if (type.equals("LAYOUTS")) {

            if (layoutAdapter != null) {
                layoutAdapter.items = switchItems;
                layoutAdapter.notifyDataSetChanged();
                // The items are swapped before the selection, so the selected index refers to the
                // new item array.
                layoutAdapter.selectedIndex = selectedIndex;
                layoutAdapter.notifyDataSetChanged();

                // Returning here leaves the already attached adapter in place instead of calling
                // setAdapter again.
                return;
            }

            adapter = new SwitchAdapter(switchItems, selectedIndex, this, type);
            layoutAdapter = adapter;
        } else {
            adapter = new SwitchAdapter(switchItems, selectedIndex, this, type);
            utilsAdapter = adapter;
        }

        recyclerView.setAdapter(adapter);
    }

    /**
     * Applies a selected util tool or layout.
     */
    public void selectOption(final int selectedOption, final String type, final boolean refresh,
                             final String source) {
        // The refresh flag outlives this call in suppressLayout and is read when the view is
        // recreated.
        this.suppressLayout = refresh;

        if (type.equals("UTILS")) {
            // A fade still running from an earlier contrast selection is cancelled before the tool
            // changes.
            if (fadeAnimation != null) {
                fadeAnimation.cancel();
            }

            // cellFragment is dereferenced without a check, so a tool can only be selected once a
            // LayoutFragment exists.
            selectedTool = selectedOption;

            //apply it to all cells
            cellFragment.selectedUtil = selectedOption;

            // Each of the four cells that exists gets the tool and its cell index; absent cells
            // are skipped, so layouts with fewer cells work.
            if (cellFragment.cellOne != null) {
                cellFragment.cellOne.selectTool(selectedOption);
                cellFragment.setCellIndex(cellFragment.cellOne, selectedOption);
            }

            if (cellFragment.cellTwo != null) {
                cellFragment.cellTwo.selectTool(selectedOption);
                cellFragment.setCellIndex(cellFragment.cellTwo, selectedOption);
            }

            if (cellFragment.cellThree != null) {
                cellFragment.cellThree.selectTool(selectedOption);
                cellFragment.setCellIndex(cellFragment.cellThree, selectedOption);
            }

            if (cellFragment.cellFour != null) {
                cellFragment.cellFour.selectTool(selectedOption);
                cellFragment.setCellIndex(cellFragment.cellFour, selectedOption);
            }

            // The code is mapped back to a ToolType for the parent listener, which also receives
            // the source label, such as reset or tool menu.
            final ToolType toolType = ToolType.fromCode(selectedOption);

            viewerActivity.listener.onToolSelected(toolType, source);

            // Every tool other than contrast and luminosity hides the preset list and stops here.
            if (toolType != ToolType.CONTRAST_LUMINOSITY) {

                if (presetLayout.getVisibility() != View.GONE) {
                    presetLayout.setVisibility(View.GONE);
                }

                return;
            }

            // Contrast and luminosity fade the preset list in from transparent to opaque over 1000
            // ms, easing out, and fill it with MPR or normal presets according to mprActive.
            fadeAnimation = new AlphaAnimation(0.0f,1.0f);

            fadeAnimation.setInterpolator(new DecelerateInterpolator());
            fadeAnimation.setDuration(1000);

            presetLayout.startAnimation(fadeAnimation);
            presetLayout.setVisibility(View.VISIBLE);
            presenterAdapter.presets = buildPresets(mprActive);
            presenterAdapter.notifyDataSetChanged();
        } else if (type.equals("LAYOUTS")) {
            // Layout options are one-based: option 1 maps to the first LayoutType constant and
            // option 2 to the second, so 0 or a value above the constant count throws.
            final LayoutType layoutType = LayoutType.values()[selectedOption - 1];

            cellFragment.displayLayout(layoutType.count);
        }
    }

    /**
     * Reports an error to the listener of the parent viewer.
     * */
    public final void reportError(final AppException appException) {
        // Errors are dropped silently when there is no parent viewer or no listener, such as
        // before onCreateView set viewerActivity.
        if (viewerActivity == null || viewerActivity.listener == null) {
            return;
        }
        viewerActivity.listener.onError(appException);
    }

    public final void reportMessage(final String message) {
        if (viewerActivity == null || viewerActivity.listener == null) {
            return;
        }
        // Plain messages use the HIDE display mode, unlike the no-series and memory errors, which
        // use SHOW_PRODUCTION.
        viewerActivity.listener.onError(new AppException(message,
                AppException.DisplayMode.HIDE));
    }

    public final void reportNoSeries() {
        if (viewerActivity == null || viewerActivity.listener == null) {
            return;
        }
        viewerActivity.listener.onError(new AppException(getResources().getString(R.string.error_no_series),
                AppException.DisplayMode.SHOW_PRODUCTION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps rootView and all fields across configuration changes, which
        // the early return in onCreateView depends on.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Only the presenter flag is written; the retained instance carries everything else.
        bundle.putBoolean("displayPresenter", presenterShown);
    }

    /**
     * Returns 1 column in portrait and 2 columns in landscape.
     * */
    public final int computeColumns() {
        // Equal sides count as portrait, so a square view, or one not yet measured at 0 by 0,
        // gives 1 column.
        final boolean isPortrait = rootView.getMeasuredHeight() >= rootView.getMeasuredWidth();

        return isPortrait ? 1 : 2;
    }

    public final List<Preset> buildPresets(final boolean isMpr) {
        List<Preset> presets = Preset.getSelectablePresets(isMpr);

        // Only the first slice of the first series decides the list, and seriesList must have at
        // least one element or get(0) throws.
        if (seriesList.get(0).slices != null && !seriesList.get(0).slices.isEmpty()) {
            final String modality = seriesList.get(0).slices.get(0).modality;

            // The modality is lower-cased before comparison, so a CT study gets the visible preset
            // list only if the preset_ct resource is lower-case too.
            if (modality != null && modality.toLowerCase().equals(getResources().getString(R.string.preset_ct))) {
                presets = Preset.getVisiblePresets(isMpr);
            }
        }

        return presets;
    }

    /**
     * Toggles the drawer when an item of the navigation view is selected.
     *
     * @param item The menu item that was selected.
     * @return always true
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // Any menu item toggles the end-side drawer; the item itself is not inspected.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            drawerLayout.openDrawer(GravityCompat.END);
        }

        return true;
    }

    /**
     * Builds the series from the given entries and applies them.
     */
    public void loadSeries(final List<SeriesInfo> loadList, final String annotProperties) {
        // The inputs are stored first so reset can reload the same entries later.
        sourceEntries = loadList;
        annotJson     = annotProperties;

        try {
            // studyUid from the arguments is reused, so the loaded entries are read as part of the
            // same study.
            seriesList = Utils.readSeries(getContext(), loadList, studyUid, false);
            Annotation.addTo(seriesList, annotProperties);
            seriesEntries = Utils.createPreviews(getContext(), seriesList);
        }
        catch (final AppException appException) {
            // If a step fails, applyResult still runs with whatever seriesList and seriesEntries
            // hold at that point, which may be the previous values.
            reportError(appException);
        }
        catch (final OutOfMemoryError outOfMemoryError) {
            reportError(new AppException(getResources().getString(R.string.error_memory),
                                         AppException.DisplayMode.SHOW_PRODUCTION));
        }

        // The bundle passed here is never null, so applyResult always rebuilds the menu and the
        // layout.
        applyResult(new AnnotationBundle(seriesList, seriesEntries));
    }

    public class ResetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            reset();
        }
    }

    public class PresenterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Uses this fragment's own manager, not the child manager, so the paint fragment is
            // looked up and added there.
            final FragmentManager fragmentManager = getFragmentManager();

            // Without a manager, a context or a cell layout the click does nothing and
            // presenterShown stays unchanged.
            if (fragmentManager == null || getContext() == null || cellFragment == null) {
                return;
            }

            if (cellFragment.previewLayout != null) {
                cellFragment.previewLayout.setVisibility(View.INVISIBLE);
            }

            presenterShown = true;

            drawerLayout.closeDrawer(GravityCompat.END);
            final View bar = rootView.findViewById(R.id.appBarView);
            // INVISIBLE rather than GONE keeps the app bar in the layout, so its height can still
            // be read below.
            bar.setVisibility(View.INVISIBLE);

            presenterFragment = (PaintFragment) fragmentManager.findFragmentByTag("PresenterFragmentTag");

            // The last paint tool, color and thickness come from private preferences, defaulting
            // to pencil, red and T2.
            final SharedPreferences preferences = getContext().getSharedPreferences(
                    getString(R.string.shared_presenter), Context.MODE_PRIVATE);

            final app.paint.toolbar.ToolType paintTool = app.paint.toolbar.ToolType.fromCode(
                    preferences.getInt("selectedPaintTool",
                            app.paint.toolbar.ToolType.PENCIL.code));

            final PaintColor color = PaintColor.fromCode(
                    preferences.getInt("selectedColor",
                            PaintColor.RED.code));

            final Thickness thickness = Thickness.fromCode(
                    preferences.getInt("selectedThickness",
                            Thickness.T2.code));

            if (presenterFragment != null) {
                // An existing paint fragment is reused and re-centred on the cell layout, e.g. a
                // 1080 by 1600 layout gives a centre of 540.0 by 800.0.
                presenterFragment.restoreState(
                        cellFragment.rootView.getWidth() / 2.0f,
                        cellFragment.rootView.getHeight() / 2.0f,
                        bar.getHeight(),
                        paintTool,
                        color,
                        thickness);
                return;
            }

            final int height = bar.getHeight();
            final float centerX = cellFragment.rootView.getWidth() / 2.0f;
            final float centerY = cellFragment.rootView.getHeight() / 2.0f;

            presenterFragment = new PaintFragment();

            Bundle bundle = new Bundle();

            // A new paint fragment receives the same values through its arguments, on a black
            // background.
            bundle.putString("backgroundColor", "#000000");
            bundle.putInt("barHeight", height);
            bundle.putFloat("centerX", centerX);
            bundle.putFloat("centerY", centerY);
            bundle.putInt("paintTool", paintTool.code);
            bundle.putInt("colorPaintTool", color.code);
            bundle.putInt("thicknessPaintTool", thickness.code);

            presenterFragment.setArguments(bundle);

            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.frameLayoutPresenter, presenterFragment, "PresenterFragmentTag");
            transaction.commit();
        }
    }

    public class LinkCellCheckListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            linkEnabled = isChecked;

            if (cellFragment != null) {
                // Stored on the layout fragment, and read by InvertCheckListener to decide
                // whether all cells or only the active one change.
                cellFragment.linkEnabled = isChecked;
            }
        }
    }

    public class AnnotationCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The flag is passed to every new LayoutFragment, so the choice also holds after a
            // reload.
            annotationsShown = isChecked;

            // Positions 2 and 3 are RULER and PROTRACTOR in utilTools order.
            if (utilsAdapter != null) {
                utilsAdapter.toggleItem(2, isChecked);
                utilsAdapter.toggleItem(3, isChecked);
            }

            if (cellFragment != null) {

                // Stored on the layout fragment and applied to each of the four cells that exist.
                cellFragment.displayAnnot = isChecked;

                if (cellFragment.cellOne != null) {
                    cellFragment.cellOne.setAnnotationsVisible(isChecked);
                }

                if (cellFragment.cellTwo != null) {
                    cellFragment.cellTwo.setAnnotationsVisible(isChecked);
                }

                if (cellFragment.cellThree != null) {
                    cellFragment.cellThree.setAnnotationsVisible(isChecked);
                }

                if (cellFragment.cellFour != null) {
                    cellFragment.cellFour.setAnnotationsVisible(isChecked);
                }
            }
        }
    }

    /**
     * CrossRef switch logic
     */
    public class CrossRefCheckListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The field feeds the next LayoutFragment.newInstance call, so the choice carries over
            // to a reloaded layout.
            crossRefEnabled = isChecked;

            if (cellFragment != null) {

                cellFragment.displayCrossRef = isChecked;

                if (cellFragment.cellOne != null) {
                    cellFragment.cellOne.setCrossRefVisible(isChecked);
                }

                if (cellFragment.cellTwo != null) {
                    cellFragment.cellTwo.setCrossRefVisible(isChecked);
                }

                if (cellFragment.cellThree != null) {
                    cellFragment.cellThree.setCrossRefVisible(isChecked);
                }

                if (cellFragment.cellFour != null) {
                    cellFragment.cellFour.setCrossRefVisible(isChecked);
                }
            }
        }
    }

    public class InvertCheckListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only reset clears this flag apart from the switch, and it unchecks the switch
            // without running this listener.
            invertEnabled = isChecked;

            if (cellFragment != null) {
                final ArrayList<CellFragment> cells = new ArrayList<>();
                // The active cell is found by index, with cellOne as fallback; when neither exists
                // nothing changes.
                CellFragment activeCell = cellFragment.findCellById(cellFragment.activeCellIndex);

                if (activeCell == null) {
                    activeCell = cellFragment.cellOne;
                }

                if (activeCell != null) {
                    //linked cells are all updated, otherwise only the active one
                    if (cellFragment.linkEnabled) {
                        // When linked, cells one to three are added and activeCell is reassigned
                        // to cellFour, so the list ends up holding all four cells, and missing
                        // ones are skipped in the loop.
                        cells.add(cellFragment.cellOne);
                        cells.add(cellFragment.cellTwo);
                        cells.add(cellFragment.cellThree);
                        activeCell = cellFragment.cellFour;
                    }

                    cells.add(activeCell);

                    for (final CellFragment cell : cells) {
                        if (cell == null) {
                            continue;
                        }

                        final CellSettings cellView = cell.settings;

                        if (cellView != null) {
                            // Checking the switch locks the cell settings and unchecking it
                            // unlocks them.
                            cellView.locked = isChecked;
                        }

                        // Both the current and the stored inverted flag are set before the window
                        // level is recomputed with null arguments.
                        cell.inverted = cell.invertedSetting = isChecked;
                        cell.updateWindowLevel(null, null);
                    }
                }
            }
        }
    }

    public class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // In annotation mode the back arrow leaves that mode through the MPR button's click
            // handler and restores the title from the first cell's slice instead of navigating
            // back.
            if (cellFragment != null && cellFragment.annotationMode) {
                mprButton.performClick();

                if (cellFragment.cellOne != null && cellFragment.cellOne.slice != null) {
                    cellFragment.setTitleText(cellFragment.cellOne.slice.title);
                }

                return;
            }

            // Otherwise the parent is asked to go back, which requires viewerActivity to be set.
            viewerActivity.listener.onBackRequested();
        }
    }

    public class MprClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // Columns are read before branching because both branches size the layout picker from
            // the orientation.
            final int size = computeColumns();

            // Leaving MPR: presets, layout picker visibility, button label and cell mode go back
            // to the normal series view.
            if (mprActive) {
                mprActive = false;
                presenterAdapter.presets = buildPresets(false);
                presenterAdapter.notifyDataSetChanged();
                presetRecycler.setAdapter(presenterAdapter);
                layoutSelectionLayout.setVisibility((seriesList.size() > 1 ? View.VISIBLE
                                                                           : View.GONE));
                mprButton.setText(getResources().getString(R.string.navigation_mpr));
                cellFragment.setMprMode(false);

                int layout = LayoutType.fromCounts(displaySeries.size(),
                        size).count;

                // A layout saved by the cell fragment takes priority over the computed one and is
                // cleared after use, so a later exit computes it again.
                if (cellFragment.savedLayoutId != null && !mprActive) {
                    layout = cellFragment.savedLayoutId;

                    cellFragment.savedLayoutId = null;
                }

                cellFragment.displayLayout(layout);

                final RecyclerView recyclerLayouts = rootView.findViewById(R.id.recyclerViewSwitchLayouts);
                final LayoutCount[] layouts = LayoutCount.forSize(seriesList.size());
                final LayoutType layoutType = LayoutType.fromCount(layout);

                // When the chosen count matches no LayoutType, the picker keeps its previous
                // items.
                if (layoutType != null) {
                    setupRecycler(recyclerLayouts, layouts, layoutType.count,
                                  "LAYOUTS");
                }

                if (cellFragment.cellOne != null && cellFragment.cellOne.slice != null) {
                    cellFragment.setTitleText(cellFragment.cellOne.slice.title);
                }
            } else {
                // Entering MPR: the MPR presets are loaded and the parent is asked to start MPR.
                presenterAdapter.presets = buildPresets(true);
                presenterAdapter.notifyDataSetChanged();
                presetRecycler.setAdapter(presenterAdapter);
                viewerActivity.listener.onMprRequested();
                // The layout picker is always shown here and offers the layouts sized as for three
                // series.
                layoutSelectionLayout.setVisibility(View.VISIBLE);

                final RecyclerView recyclerLayouts = rootView.findViewById(R.id.recyclerViewSwitchLayouts);
                final LayoutCount[] layouts = LayoutCount.forSize(3);
                final int layout = LayoutType.fromCounts(3, size).count;

                setupRecycler(recyclerLayouts, layouts, layout, "LAYOUTS");
                toolbar.setTitle(getResources().getString(R.string.navigation_mpr));
            }

            // Both branches end with the menu closed.
            drawerLayout.closeDrawer(GravityCompat.END);
        }
    }
}
