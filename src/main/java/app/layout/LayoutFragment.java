/*
 * Lays out up to four child CellFragment viewers in one of six arrangements, with a horizontal
 * strip of preview items, a radial tool menu and an annotation-selection bar. onCreateView takes
 * the series list and preview list from the parent NavigationFragment and creates the four cells.
 * onCellReady assigns series to the cells once they are active, and displayLayout then rebuilds
 * constraints and the strip's highlighted positions. cellImageMap ties each cell to the preview
 * item it shows, and drag-and-drop and layout changes swap its entries. setMprMode uses the
 * annotationMode flag to switch cells between ordinary series and three reformatted views held by
 * the ImageRenderer singleton, saving cell state on entry and restoring it on exit.
 */
package app.layout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixrivan.imaiosdicomviewer.R;
import app.geometry.Segment;
import app.image.ImageHolder;
import app.image.Series;
import app.image.Slice;
import app.measure.AngleView;
import app.measure.BaseAnnotationView;
import app.measure.DistanceMeasureView;
import app.model.ImageRenderer;
import app.model.Plane;
import app.navigation.NavigationFragment;
import app.navigation.ToolType;
import app.radialmenu.RadialButtonView;
import app.radialmenu.RadialItem;
import app.radialmenu.RadialItemType;
import app.radialmenu.RadialMenuView;
import app.util.AppException;
import app.util.ArchiveReader;
import app.util.DisplayUtils;
import app.util.MenuAction;
import app.util.Utils;

/**
 * Most state is public and shared with the parent NavigationFragment and the child cells, so any
 * of them may read or change these fields between calls.
 */
public class LayoutFragment extends Fragment {
  /**
   * Bundle keys written by newInstance and read back in onCreateView, which falls back to util 1,
   * both flags false and LAYOUT_ONE when a key is missing.
   */
  private static final String ARG_PARAM_ID = "idLayout";
  private static final String ARG_SELECTED_UTIL = "selectedUtil";
  private static final String ARG_DISPLAY_CROSSREF = "displayCrossRef";
  private static final String ARG_DISPLAY_ANNOT = "displayAnnot";

  /**
   * Created in onCreateView, but their views exist only after the asynchronous child transactions
   * run, which is why most methods guard with isCellsReady or null checks.
   */
  public CellFragment cellOne, cellTwo, cellThree, cellFour; // les quatre cellules du layout
  /**
   * Holds a cell's getId(), which for a fragment added to a container is that container's view id
   * (R.id.cellFragmentN), not a 0 to 3 position; findCellById maps it back to a cell.
   */
  public int activeCellIndex; // la cellule active
  /**
   * A LayoutType count; because the instance is retained, a value already set survives view
   * recreation and is not overwritten from the arguments.
   */
  public Integer layoutId; // le type de layout
  public Integer selectedUtil;
  public boolean displayCrossRef;
  public boolean displayAnnot;
  /**
   * The parent's own list object, not a copy; index i here matches index i of imageList, and
   * setCellSeries relies on that pairing.
   */
  public List<Series> seriesList; // liste des series affichées
  public View rootView;
  public ConstraintLayout previewLayout;
  public LinearLayout botAnnotBar, topAnnotBar;
  public LinearLayoutManager layoutManag;
  public TextView annotSelectText;
  public FrameLayout radialContainer;
  public RadialMenuView radialMenu;
  public ConstraintLayout containerLayout;
  public CheckBox selectAllCheck;
  public Button cancelButton, deleteAnnotButton;
  /**
   * Radial menu origin in pixels; menuBuilder shifts these in place by the navigation bar size
   * before building the menu.
   */
  public float touchX, touchY;
  public List<ImageHolder> imageList; // liste des previews
  public ElementAdapter cellAdapter;
  public CellSettings cellState;
  public RecyclerView cellRecycler;
  public RelativeLayout cellContainer;
  /**
   * Rebuilds the radial menu from the fragment's current state each time it runs, so flags changed
   * between runs show in the next menu.
   */
  public Runnable menuBuilder;
  public NavigationFragment pageBinding;
  public Handler handler = new Handler();

  /**
   * linkEnabled gates gesture propagation to the other cells; previewReady decides whether the MPR
   * item is offered; annotationMode is the flag setMprMode toggles.
   */
  public boolean linkEnabled, previewReady, annotationMode;
  /**
   * Drives which strip positions updateCellList highlights; setMprMode replaces the whole map on
   * entry and puts the saved map back on exit.
   */
  public Map<CellFragment, ImageHolder> cellImageMap = new HashMap<>();
  /**
   * Emptied at the start of every displayLayout, filled by refreshCells, and replaced by
   * pendingSeriesMap when that map has entries.
   */
  public Map<Integer, Slice> seriesByIndex = new HashMap<>();
  /**
   * True after a fresh view is inflated and cleared only when onCellReady finishes a first full
   * layout with a series to show.
   */
  public boolean pendingLoad;
  public Map<Integer, Slice> pendingSeriesMap = new HashMap<>();
  /**
   * Snapshot taken when setMprMode turns annotationMode on and consumed when it turns it off;
   * savedStates is reset to an empty map after the restore.
   */
  public Map<CellFragment, CellSettings> savedStates = new HashMap<>();
  public Map<CellFragment, ImageHolder> savedImageMap = new HashMap<>();
  public Integer savedLayoutId;
  public Integer savedSelectedUtil;
  public int savedActiveIndex;
  /**
   * annotations lists the measure views currently selected in the annotation bar; annotationLimit
   * is also the minimum slice count below which the MPR button is hidden.
   */
  public boolean annotationBarVisible = false;
  public List<BaseAnnotationView> annotations = new ArrayList<>();
  public int annotationLimit = 25;

  public LayoutFragment() {}

  /**
   * Attached to each cell view by displayLayout; a drop loads or swaps the strip item at the
   * adapter's drag position into the cell it lands on.
   */
  public class CellDragListener implements View.OnDragListener {
    public CellFragment cell;

    public CellDragListener(CellFragment cell) {
      this.cell = cell;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
      // Every other drag action returns true so the view keeps
      // receiving the drag.
      if (event.getAction() == DragEvent.ACTION_DROP) {
        // dragPosition indexes imageList, so the strip must still list the same items it did when
        // the drag started.
        int dragIndex = cellAdapter.dragPosition;
        // cell being dropped upon
        if (cell == null) return true;
        // The item the target cell shows now; a null here means the cell has nothing assigned yet.
        ImageHolder cellHolder = cellImageMap.get(cell);
        // data being dragged
        ImageHolder dragData = imageList.get(dragIndex);
        // Reverse lookup through cellImageMap to find which cell, if any, already shows the
        // dragged item.
        CellFragment dragCell = null;
        for (Map.Entry<CellFragment, ImageHolder> e : cellImageMap.entrySet()) {
          ImageHolder itemHolder = e.getValue();
          if (dragData.equals(itemHolder)) {
            dragCell = e.getKey();
            break;
          }
        }
        // Dropping an item onto the cell that already shows it, or dropping from a cell onto
        // itself, changes nothing.
        if (dragData == cellHolder) {
          return true;
        }
        if (dragCell == cell) {
          return true;
        }
        // A cell with no assigned item ignores drops, so an empty cell cannot be filled by
        // dragging.
        if (cellHolder == null) {
          return true;
        }
        // The dragged item is not on screen: the target loads that series but keeps its own
        // colour, and the item takes the colour too. Example: dragging item 3 onto a BLUE cell
        // calls setCellSeries(cell, 3, BLUE), which maps the cell to imageList[3], and that item's
        // colour becomes BLUE.
        if (dragCell == null) {
          setCellSeries(cell, dragIndex, cellHolder.color);
          ImageHolder item = cellImageMap.get(cell);
          if (item != null) {
            item.color = cellHolder.color;
          }
        } else {
          // With annotationMode on, only the two cells' volumes trade places; settings and item
          // colours stay put.
          if (annotationMode) {
            app.model.Series swap = cell.volume;
            cell.volume = dragCell.volume;
            dragCell.volume = swap;
          } else {
            // Each cell keeps its colour while the series moves. Example: target BLUE, source
            // YELLOW; the items trade colours, the target's old settings get YELLOW and go to the
            // source cell, and the source cell's settings get BLUE and go to the target.
            ElementColor swap = cellHolder.color;
            cellHolder.color = dragData.color;
            dragData.color = swap;
            CellSettings swap2 = cell.settings;
            swap2.color = cellHolder.color;
            dragCell.settings.color = swap;
            cell.applySettings(dragCell.settings);
            dragCell.applySettings(swap2);
          }
          // The map entries are exchanged to match, so each cell now points at the item it
          // displays.
          cellImageMap.put(dragCell, cellHolder);
          cellImageMap.put(cell, dragData);
          dragCell.restoreImageMatrix();
        }
        cell.restoreImageMatrix();
        // The cell that was dropped on becomes active, and the layout is rebuilt so constraints
        // and strip highlights show the swap.
        activeCellIndex = cell.getId(); // new active is the one dropped upon
        displayLayout(layoutId);
        return true;
      }
      return true;
    }
  }

  /**
   * Static twin of animateOut that takes the fragment explicitly. The pivot values are fractions
   * of the view's own size (RELATIVE_TO_SELF); for example 0.5 and 0.25 grow the view out of the
   * point halfway across and a quarter down. The scale runs from 0 to 1 over the platform's short
   * animation time.
   */
  public static void animateIn(LayoutFragment _this, View view, float width, float height, long offset) {
    int mShortAnimationDuration = _this.getResources().getInteger(android.R.integer.config_shortAnimTime);
    ScaleAnimation animator =
        new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, width, Animation.RELATIVE_TO_SELF, height);
    animator.setDuration((long) mShortAnimationDuration);
    animator.setStartOffset(offset); // sequential starts if non-zero
    view.startAnimation(animator);
  }

  /**
   * Shrinks the view from full size to nothing about the same fractional pivot as animateIn, over
   * the same platform duration.
   */
  public void animateOut(View view, float width, float height, long offset) {
    int mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    ScaleAnimation animator =
        new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, width, Animation.RELATIVE_TO_SELF, height);
    animator.setDuration((long) mShortAnimationDuration);
    animator.setStartOffset(offset);
    view.startAnimation(animator);
  }

  /**
   * layoutValue is a LayoutType count.
   */
  public static LayoutFragment newInstance(int layoutValue, int selectedUtil, boolean displayCrossRef, boolean displayAnnot) {
    // Arguments go through a Bundle so the values are still there when the system recreates the
    // fragment.
    LayoutFragment cellsFragment = new LayoutFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_PARAM_ID, layoutValue);
    args.putInt(ARG_SELECTED_UTIL, selectedUtil);
    args.putBoolean(ARG_DISPLAY_CROSSREF, displayCrossRef);
    args.putBoolean(ARG_DISPLAY_ANNOT, displayAnnot);
    cellsFragment.setArguments(args);
    return cellsFragment;
  }

  /**
   * Has an effect only while annotationMode is on and a saved state exists for the cell; it
   * rewrites the id inside that saved object so the later restore uses the new index.
   */
  public final void setCellIndex(CellFragment cell, int index) {
    if (annotationMode && savedStates != null) {
      CellSettings savedState = savedStates.get(cell);
      if (savedState != null) {
        savedState.id = index;
        savedStates.put(cell, savedState);
      }
    }
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // The instance and all its fields survive configuration changes, which is why layoutId is kept
    // and why onCreateView skips setup when a saved bundle is passed.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // On recreation nothing is inflated and the retained rootView is returned as is; pendingLoad
    // is cleared so onCellReady does no work.
    if (bundle != null) {
      pendingLoad = false;
    } else {
      // inflate views
      rootView = layoutInflater.inflate(R.layout.layout_cell_fragment, viewGroup, false);
      // Set before the parent check, so even a cell-less view leaves onCellReady willing to run.
      pendingLoad = true;
      // The cast requires the parent to be a NavigationFragment; any other parent type throws
      // here.
      final NavigationFragment navigator = (NavigationFragment) getParentFragment();
      pageBinding = navigator;
      // When the parent fragment is null the view is returned with no cells, adapter or menu.
      if (navigator == null) return rootView;

      // Both lists are the parent's own objects, so items the parent adds or removes show up here
      // without a copy.
      seriesList = navigator.displaySeries;
      imageList = navigator.seriesEntries;

      Bundle args = getArguments();
      if (args != null) {
        selectedUtil = args.getInt(ARG_SELECTED_UTIL, 1);
        displayCrossRef = getArguments().getBoolean(ARG_DISPLAY_CROSSREF, false);
        displayAnnot = getArguments().getBoolean(ARG_DISPLAY_ANNOT, false);
        // A layoutId already set on the retained instance wins over the argument.
        if (layoutId == null) {
          layoutId = getArguments().getInt(ARG_PARAM_ID, LayoutType.LAYOUT_ONE.count);
        }
      }

      // instantiate cell fragments
      FragmentManager manager = getChildFragmentManager();
      containerLayout = (ConstraintLayout) rootView.findViewById(R.id.constraintLayoutContainer);
      // Each cell is committed in its own transaction into its own container, under tags cell1 to
      // cell4. commit only schedules the work, so the cells have no views yet when this method
      // returns.
      cellOne = new CellFragment();
      cellTwo = new CellFragment();
      cellThree = new CellFragment();
      cellFour = new CellFragment();
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.replace(R.id.cellFragment1, cellOne, "cell1");
      transaction.commit();
      transaction = manager.beginTransaction();
      transaction.replace(R.id.cellFragment2, cellTwo, "cell2");
      transaction.commit();
      transaction = manager.beginTransaction();
      transaction.replace(R.id.cellFragment3, cellThree, "cell3");
      transaction.commit();
      transaction = manager.beginTransaction();
      transaction.replace(R.id.cellFragment4, cellFour, "cell4");
      transaction.commit();

      previewLayout = (ConstraintLayout) rootView.findViewById(R.id.constraintLayoutPreview);
      botAnnotBar = (LinearLayout) rootView.findViewById(R.id.linearLayoutBotSelectAnnot);
      topAnnotBar = (LinearLayout) rootView.findViewById(R.id.linearLayoutTopSelectAnnot);
      annotSelectText = (TextView) rootView.findViewById(R.id.textViewAnnotSelect);
      cancelButton = (Button) rootView.findViewById(R.id.buttonCancel);
      deleteAnnotButton = (Button) rootView.findViewById(R.id.buttonDelAnnot);
      selectAllCheck = (CheckBox) rootView.findViewById(R.id.checkBoxSelectAnnot);
      cellContainer = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutCell);
      cellRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerViewCells);
      radialContainer = (FrameLayout) rootView.findViewById(R.id.radialContainer);

      // The strip scrolls horizontally and keeps a fixed size, so adapter changes do not
      // re-measure the RecyclerView.
      layoutManag = new LinearLayoutManager(getContext());
      layoutManag.setOrientation(LinearLayoutManager.HORIZONTAL);
      cellRecycler.setLayoutManager(layoutManag);
      cellRecycler.setHasFixedSize(true);
      // pass in adapter defining cell items
      cellAdapter = new ElementAdapter(imageList, layoutId, getActivity());
      // The adapter receives the same imageList object as this fragment, plus the current layout
      // count.
      cellRecycler.setAdapter(cellAdapter);
      cellRecycler.setNestedScrollingEnabled(true);

      // Everything is read when the Runnable runs, not when it is created, so the menu reflects
      // the state at that moment.
      menuBuilder =
          new Runnable() {
            @Override
            public void run() {
              // New menu items when a new radial menu is created.
              final boolean showCrossRef = displayCrossRef;
              final boolean showAnnotation = displayAnnot;
              // A null selectedUtil falls back to the LIST tool's code.
              final ToolType tool = ToolType.fromCode(selectedUtil == null ? ToolType.LIST.code : selectedUtil);
              final Resources res = getResources();
              final boolean linkOn = linkEnabled;
              final boolean mprOn = previewReady;
              final boolean annotationOn = annotationMode;

              // instantiate and add menu items to array
              final RadialItemType itemType = RadialItemType.BUTTON;
              final List<RadialItem> items = new ArrayList<>();
              boolean radialListSelected = false;
              boolean iseLensSelected = false;
              boolean rulerSelected = false;
              boolean angleSelected = false;
              // tool order: list, contrast/luminosity, ruler, protractor
              if (tool != null)
                switch (tool.ordinal()) {
                  // Only one of the four tool flags is set, chosen by enum ordinal; for example
                  // ordinal 2 marks the ruler item as selected.
                  case 0:
                    radialListSelected = true;
                    break;
                  case 1:
                    iseLensSelected = true;
                    break;
                  case 2:
                    rulerSelected = true;
                    break;
                  case 3:
                    angleSelected = true;
                    break;
                }
              // The contrast item is always first; ruler and protractor follow only when
              // annotations are displayed.
              items.add(
                  new RadialItem(
                      MenuAction.CONTRAST_LUMINOSITY.code,
                      res.getDrawable(R.drawable.screen_brightness),
                      null,
                      null,
                      itemType,
                      iseLensSelected));
              if (showAnnotation) {
                RadialItem ruler = new RadialItem(MenuAction.RULER.code, res.getDrawable(R.drawable.ruler), null, null, itemType, rulerSelected);
                RadialItem angle = new RadialItem(MenuAction.PROTRACTOR.code, res.getDrawable(R.drawable.protractor), null, null, itemType, angleSelected);
                items.add(ruler);
                items.add(angle);
              }
              // Reset and link always appear; the link item shows as selected while linkEnabled is
              // true.
              items.add(new RadialItem(MenuAction.ANNOTATION.code, res.getDrawable(R.drawable.ic_a), null, null, itemType, showAnnotation));
              items.add(new RadialItem(MenuAction.RESET.code, res.getDrawable(R.drawable.ic_reset), null, null, itemType, false));
              items.add(
                  new RadialItem(MenuAction.LINK_VIEW.code, res.getDrawable(R.drawable.ic_link_black), null, null, itemType, linkOn));
              // The MPR item is offered only after loadCellImage or displayLayout left
              // previewReady true; it carries a second drawable, and its selected state follows
              // annotationMode.
              if (mprOn)
                items.add(
                    new RadialItem(
                        MenuAction.MPR.code, res.getDrawable(R.drawable.ic_mpr), res.getDrawable(R.drawable.ic_2d), null, itemType, annotationOn));
              items.add(new RadialItem(MenuAction.CROSS_REF.code, res.getDrawable(R.drawable.cross_ref), null, null, itemType, showCrossRef));
              items.add(new RadialItem(MenuAction.LIST.code, res.getDrawable(R.drawable.layers), null, null, itemType, radialListSelected));
              // animation pivot as a fraction of the container size
              float scaleFactorX = touchX / radialContainer.getWidth();
              // This pivot pair is computed before the navigation-bar shift and used to close the
              // old menu; it is recomputed after the shift to open the new one. Example: touchX
              // 540 in a 1080 px wide container gives 0.5.
              float scaleFactorY = touchY / radialContainer.getHeight();
              // animate radial shrink on previous radial
              if (radialMenu != null) {
                // The old menu and each of its buttons are animated out at once with no delay, and
                // the reference is then dropped.
                animateOut(radialMenu, scaleFactorX, scaleFactorY, 0L);
                for (RadialButtonView buttonView : radialMenu.getButtons()) {
                  animateOut(buttonView, scaleFactorX, scaleFactorY, 0L);
                }
                radialMenu = null;
              }
              // Accommodate for navigation bar positions.
              int orientation = getResources().getConfiguration().orientation;
              // In landscape the system navigation bar width is subtracted from touchX, and in
              // portrait its height from touchY. getIdentifier returns 0 when the dimension is not
              // defined, and then the coordinate is left unchanged.
              if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Resources resources = getResources();
                int resId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
                if (resId > 0) {
                  touchX -= (float) resources.getDimensionPixelSize(resId);
                }
              }
              if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Resources resources = getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                  touchY -= (float) resources.getDimensionPixelSize(resourceId);
                }
              }
              // animate radial expand with new radial
              radialContainer.removeAllViews();
              // The container is emptied first, so only the new menu and its buttons stay inside
              // it.
              radialMenu = null;
              int primaryColor = getResources().getColor(R.color.colorPrimary);
              // The callback is an inner instance of an inner class, so it keeps a path back to
              // this fragment.
              radialMenu =
                  new RadialMenuView(
                      getContext(),
                      items,
                      touchX,
                      touchY,
                      primaryColor,
                      new RadialHandler().new RadialCallback());
              // The menu and every button take the container's layout params and are added as
              // siblings in the container, not as children of the menu.
              radialMenu.setLayoutParams(radialContainer.getLayoutParams());
              radialContainer.addView(radialMenu);
              scaleFactorX = touchX / radialContainer.getWidth();
              scaleFactorY = touchY / radialContainer.getHeight();
              animateIn(LayoutFragment.this, radialMenu, scaleFactorX, scaleFactorY, 0L);
              for (RadialButtonView buttonView : radialMenu.getButtons()) {
                buttonView.setLayoutParams(radialContainer.getLayoutParams());
                radialContainer.addView(buttonView);
                // The buttons start growing 200 ms after the menu so they appear once the menu has
                // opened.
                animateIn(LayoutFragment.this, buttonView, scaleFactorX, scaleFactorY, 200L);
              }
            }
          };
    }
    return rootView;
  }

  /** Hands radial menu taps back to this fragment. */
  public class RadialHandler {
    /**
     * The enclosing fragment instance, reachable from the callback through outer.
     */
    public LayoutFragment fragment = LayoutFragment.this;

    public class RadialCallback implements RadialMenuView.RadialMenuCallback {
      public RadialHandler outer = RadialHandler.this;
    }
  }

  /**
   * Overridden without calling super, so attaching a child fragment triggers nothing here.
   */
  @Override
  public void onAttachFragment(Fragment fragment) {}

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A retained fragment is not destroyed on rotation, so the adapter is released only when the
    // fragment really goes away.
    if (cellAdapter != null) cellAdapter.release();
  }

  /**
   * Returns the first cell, in order one to four, whose getId() equals cellId, or null.
   */
  public CellFragment findCellById(int cellId) {
    // Cells are checked in a fixed order, and unknown ids such as -1 give null.
    if (cellOne != null && cellOne.getId() == cellId) return cellOne;
    if (cellTwo != null && cellTwo.getId() == cellId) return cellTwo;
    if (cellThree != null && cellThree.getId() == cellId) return cellThree;
    if (cellFour != null && cellFour.getId() == cellId) return cellFour;
    return null;
  }

  /**
   * Each of these helpers skips the cell whose getId() equals the source id, so the cell that produced a
   * gesture does not receive it twice.
   */
  public final void updateCellLayout(Integer cellId, CellFragment cell) {
    if (cell.getId() == cellId) return;
    // Runs restoreImageMatrix on every cell except the one that produced the change.
    cell.restoreImageMatrix();
  }

  public final void scaleCell(Integer cellId, CellFragment cell, ScaleGestureDetector scaleDetector) {
    // Unlike its siblings this helper also accepts a null cell and a null detector without
    // throwing.
    if (cell == null) return;
    if (cell.getId() == cellId) return;
    if (scaleDetector != null) cell.onImageScale(scaleDetector);
  }

  public final void panCell(Integer cellId, CellFragment cell, float dx, float dy) {
    if (cell.getId() == cellId) return;
    // A zero delta on both axes skips the translate call.
    if (dx != 0 || dy != 0) cell.translateImage(dx, dy);
  }

  public final void applyCellZoom(Integer srcCellId, CellFragment cell, float scaleFactor, Integer sliceIndex) {
    if (cell.getId() == srcCellId) return;
    // An explicit slice index takes priority; otherwise a non-zero factor is passed to
    // scrollSlices, and zero does nothing.
    if (sliceIndex != null) {
      cell.setSliceIndex(sliceIndex);
    } else if (scaleFactor != 0.0f) {
      cell.scrollSlices(scaleFactor);
    }
  }

  public final void applyCellTransform(Integer srcCellId, CellFragment cell, float dx, float dy, Integer windowWidth, Integer windowCenter) {
    if (cell.getId() == srcCellId) return;
    // If either window value is non-null, both go to updateWindowLevel even when one is null;
    // otherwise non-zero deltas go to adjustWindowing.
    if (windowWidth != null || windowCenter != null) {
      cell.updateWindowLevel(windowWidth, windowCenter);
    } else if (dx != 0 || dy != 0) {
      cell.adjustWindowing(dx, dy);
    }
  }

  public final int countCellItems(CellFragment cell) {
    int count = 0;
    // In volume mode the count is every item of the volume. Otherwise it is rulers plus angles of
    // the slice, for example 2 rulers and 1 angle give 3, and it is 0 when the slice or either
    // list is null.
    if (cell.volumeMode) {
      count = cell.volume.getAllItems().size();
    } else {
      if (cell.slice == null) return count;
      if (cell.slice.rulerViews == null) return count;
      if (cell.slice.angleViews == null) return count;
      count = cell.slice.rulerViews.size() + cell.slice.angleViews.size();
    }
    return count;
  }

  public final List<Slice> getSelectedSeries() {
    // Collects the slices of the cells visible in the current layout, in cell order. Example:
    // LAYOUT_TWO_V with cellTwo holding no slice returns only cellOne's slice.
    List<Slice> selectedSeries = new ArrayList<>();
    List<CellFragment> selectedCells = new ArrayList<>();
    if (layoutId == LayoutType.LAYOUT_ONE.count) {
      // grab cell 1
      selectedCells.add(cellOne);
    } else if (layoutId == LayoutType.LAYOUT_TWO_H.count || layoutId == LayoutType.LAYOUT_TWO_V.count) {
      // grab 2 cells
      selectedCells.add(cellOne);
      selectedCells.add(cellTwo);
    } else if (layoutId == LayoutType.LAYOUT_THREE_H.count || layoutId == LayoutType.LAYOUT_THREE_V.count) {
      // grab 3 cells
      selectedCells.add(cellOne);
      selectedCells.add(cellTwo);
      selectedCells.add(cellThree);
    } else if (layoutId == LayoutType.LAYOUT_FOUR.count) {
      // grab 4 cells
      selectedCells.add(cellOne);
      selectedCells.add(cellTwo);
      selectedCells.add(cellThree);
      selectedCells.add(cellFour);
    }
    // A layoutId that matches none of the counts selects no cells and returns an empty list.
    if (selectedCells.isEmpty()) return selectedSeries;
    // add series corresponding to cells in selection
    for (CellFragment cell : selectedCells) {
      if (cell.slice != null) selectedSeries.add(cell.slice);
    }
    return selectedSeries;
  }

  public void refreshCells(Integer index, Slice series) {

    // The entry is stored only when both arguments are non-null; the cells are refreshed either
    // way.
    if (index != null && series != null) seriesByIndex.put(index, series);
    // All four cells get the same selected-slice list and layout type, including cells hidden by
    // the current layout.
    List<Slice> selectedSeries = getSelectedSeries();
    if (cellOne != null) cellOne.setSeriesList(selectedSeries, LayoutType.fromCount(layoutId));
    if (cellTwo != null) cellTwo.setSeriesList(selectedSeries, LayoutType.fromCount(layoutId));
    if (cellThree != null) cellThree.setSeriesList(selectedSeries, LayoutType.fromCount(layoutId));
    if (cellFour != null) cellFour.setSeriesList(selectedSeries, LayoutType.fromCount(layoutId));
  }

  public void zoomCells(Integer cellId, float dx, float dy, Integer windowWidth, Integer windowCenter) {
    // The presenter selection is cleared on every call, even when linking is off and nothing is
    // propagated.
    pageBinding.presenterAdapter.clearSelection();
    if (!linkEnabled) return;
    // The source cell skips itself inside applyCellTransform, so only the other cells follow the
    // gesture.
    applyCellTransform(cellId, cellOne, dx, dy, windowWidth, windowCenter);
    applyCellTransform(cellId, cellTwo, dx, dy, windowWidth, windowCenter);
    applyCellTransform(cellId, cellThree, dx, dy, windowWidth, windowCenter);
    applyCellTransform(cellId, cellFour, dx, dy, windowWidth, windowCenter);
  }

  public void applyCellZoomAll(Integer cellId, float scaleFactor, Integer sliceIndex) {
    // With linking off, slice changes stay in the cell that made them.
    if (!linkEnabled) return;
    applyCellZoom(cellId, cellOne, scaleFactor, sliceIndex);
    applyCellZoom(cellId, cellTwo, scaleFactor, sliceIndex);
    applyCellZoom(cellId, cellThree, scaleFactor, sliceIndex);
    applyCellZoom(cellId, cellFour, scaleFactor, sliceIndex);
  }

  /**
   * True only when all four cells exist and each has a non-null getView().
   */
  public final boolean isCellsReady() {
    return (cellOne != null &&
            cellTwo != null &&
            cellThree != null &&
            cellFour != null &&
            cellOne.getView() != null &&
            cellTwo.getView() != null &&
            cellThree.getView() != null &&
            cellFour.getView() != null);
  }

  public final void updateCellList(List<CellFragment> activeCells, boolean onlyActiveCell) {
    // Builds the strip's highlight list from the items of the given cells and marks each one
    // flipped.
    CellFragment activeCell = findCellById(activeCellIndex);
    ArrayList<Integer> flippedItems = new ArrayList<>();
    // In annotationMode every listed cell is highlighted in list order, with no special place for
    // the active cell.
    if (annotationMode) {
      for (CellFragment cell : activeCells) {
        ImageHolder item = cellImageMap.get(cell);
        if (item == null) continue;
        item.flipped = true;
        flippedItems.add(item.index);
      }
    } else {
      for (CellFragment cell : activeCells) {
        // With onlyActiveCell true every cell is included in list order. With false the active
        // cell is skipped here and put at the front below. Example: cells [one, two], cellTwo
        // active showing item 5 and cellOne item 3 give [5, 3].
        if (onlyActiveCell || activeCell == null || !activeCell.equals(cell)) {
          // excluding the active cell
          ImageHolder item = cellImageMap.get(cell);
          if (item == null) continue;
          item.flipped = true;
          flippedItems.add(item.index);
        }
      }
      if (!onlyActiveCell && activeCell != null && activeCells.contains(activeCell)) {
        // show active cell location in list
        ImageHolder activeItem = cellImageMap.get(activeCell);
        if (activeItem != null) {
          activeItem.flipped = true;
          flippedItems.add(0, activeItem.index);
        }
      }
    }
    // The list is replaced outright and the whole adapter is rebound, since any number of
    // positions may have changed.
    cellAdapter.selectedPositions = flippedItems;
    // notify the adapter's observers
    cellAdapter.notifyDataSetChanged();
  }

  public final void loadCellImage(CellFragment cell) {
    // A cell without a view yet is skipped entirely, so neither the border nor the MPR button
    // changes.
    if (cell == null) return;
    View cellView = cell.getView();
    if (cellView == null) return;

    // A cell colour of NONE leaves the background alone; any other colour gets its active-corner
    // drawable.
    ElementColor color = ElementColor.fromValue(cell.backgroundResource);
    // assign borders to cell
    if (color != ElementColor.NONE) cellView.setBackground(getResources().getDrawable(color.cornerActiveRes));

    // In annotationMode only the border is refreshed; the archive is not read and the MPR button
    // is left alone.
    if (annotationMode) return;

    Series series = cell.series;
    // With no series the button is hidden but previewReady is left as it was.
    if (series == null) {
      // do not display presenter
      pageBinding.mprButton.setVisibility(View.GONE);
      return;
    }

    // The series must have at least one slice, since get(0) throws on an empty list.
    int imageCount = series.slices.size();
    Slice centerInstance = series.slices.get(0);
    try {
      // get archive path for file storage
      String path = centerInstance.zipPath;
      // Opens the entry named by the first slice inside the archive at zipPath and hands the
      // stream to Utils.readSlice with that slice.
      InputStream stream = new ArchiveReader(path).open(centerInstance.name);
      Utils.readSlice(getContext(), centerInstance, stream);
    } catch (Exception ex) {
      // An interrupted read returns quietly, leaving the button and previewReady untouched.
      if (ex instanceof ClosedByInterruptException) return;
      Resources res = getContext().getResources();
      // Other failures are reported, and the method still goes on to decide the button from
      // whatever the slice holds.
      showError(new AppException(res.getString(R.string.error_zip), ex.getMessage(), AppException.DisplayMode.SHOW_PRODUCTION));
    }

    // True unless the first slice has both a position (origin) and an orientation (segment).
    boolean unplaced =
        centerInstance != null && centerInstance.origin != null && centerInstance.segment != null ? false : true;

    // Set optimistically and cleared in the branch that hides the button.
    previewReady = true;
    // Example: 30 slices with position and orientation show the button. 24 slices, or any count without them,
    // hide it and clear previewReady.
    if (imageCount < annotationLimit || unplaced) {
      // do not display presenter
      pageBinding.mprButton.setVisibility(View.GONE);
      previewReady = false;
    } else {
      // display presenter
      pageBinding.mprButton.setVisibility(View.VISIBLE);
    }
  }

  public void setMprMode(boolean mprEnabled) {
    // Asking for the mode already in force does nothing.
    if (mprEnabled == annotationMode) return;
    final CellFragment activeCell = findCellById(activeCellIndex);
    // The active cell's settings decide which series is reformatted, with cellOne used when no
    // cell is active; missing settings or settings.kind abort before anything changes.
    CellFragment cell = activeCell != null ? activeCell : cellOne;
    CellSettings settings = cell.settings;
    if (settings == null) return;
    Series series = settings.kind;
    if (series == null) return;
    // MPR
    annotationMode = mprEnabled;
    // The renderer is a singleton, so the volume and the three reformatted series set below are
    // shared by every cell.
    ImageRenderer renderer = ImageRenderer.getInstance();
    if (annotationMode) {
      // On entry all four cells' settings, the cell-to-item map and the active index are saved so
      // leaving can put them back.
      savedSelectedUtil = null;
      savedLayoutId = layoutId;
      savedStates.put(cellOne, cellOne.settings);
      savedStates.put(cellTwo, cellTwo.settings);
      savedStates.put(cellThree, cellThree.settings);
      savedStates.put(cellFour, cellFour.settings);
      // This keeps the current map object; the map is replaced by a new one further down rather
      // than cleared, so the saved entries stay intact.
      savedImageMap = cellImageMap;
      savedActiveIndex = activeCellIndex;
      // Progress is reset to 0 before the archive load starts.
      pageBinding.viewerActivity.listener.onLoadingProgress(0);
      try {
        // load archive
        series.load(getContext(), this);
      } catch (AppException ex) {
        showError(ex);
        return;
      }
      // Slices are written to the internal cache directory, falling back to the external one; if
      // the activity or both directories are missing, the method returns without building the
      // views.
      try {
        Activity activity = getActivity();
        if (activity == null) return;
        File storage = activity.getCacheDir();
        if (storage == null) {
          storage = getActivity().getExternalCacheDir();
          if (storage == null) return;
        }
        // extract slices before creating mpr items
        series.writeSlices(storage, getContext());
      } catch (AppException ex) {
        showError(ex);
        return;
      }
      // Three empty render series are created, one per view plane, at positions 0, 1 and 2.
      renderer.volume = series;
      renderer.seriesList = new ArrayList<>(3);
      for (int i = 0; i < 3; i++) {
        app.model.Series render = new app.model.Series(i);
        renderer.seriesList.add(i, render);
      }
      // prepare render series properties
      Segment source = series.segment;
      // dims is [slice count, width, height], and the source orientation decides which dimension
      // each view steps through. Example for an axial source of 120 slices of 512 by 512: the
      // axial view starts at index 59 of 120, and the sagittal and coronal views at 255 of 512.
      int[] dims = new int[] {series.slices.size(), series.width, series.height};
      // Position 0 is always the axial view, 1 sagittal and 2 coronal; only the slice orientation,
      // indices, counts, angles and flips change per source.
      renderer.seriesList.get(0).viewPlane = Plane.AXIAL.code;
      renderer.seriesList.get(1).viewPlane = Plane.SAGITTAL.code;
      renderer.seriesList.get(2).viewPlane = Plane.CORONAL.code;
      // Every view also records the source's plane as sliceOrientation; the loop further down uses
      // that to pick the active cell.
      if (source.isSameAs(Plane.AXIAL.orientation)) {
        Log.d("DEBUG", "axial iop");
        renderer.seriesList.get(0).sliceOrientation = Plane.AXIAL.code;
        renderer.seriesList.get(1).sliceOrientation = Plane.AXIAL.code;
        renderer.seriesList.get(2).sliceOrientation = Plane.AXIAL.code;
        // Each start index is half the stepped dimension minus one, and each sliceCount is the
        // full dimension.
        renderer.seriesList.get(0).currentIndex = (dims[0] / 2) - 1;
        renderer.seriesList.get(1).currentIndex = (dims[1] / 2) - 1;
        renderer.seriesList.get(2).currentIndex = (dims[2] / 2) - 1;
        // set series lengths
        renderer.seriesList.get(0).sliceCount = dims[0];
        renderer.seriesList.get(1).sliceCount = dims[1];
        renderer.seriesList.get(2).sliceCount = dims[2];
        // rotate and flip according to rotate data
        if (!series.flipped) {
          renderer.seriesList.get(1).gantryAngle = -90.0f;
          renderer.seriesList.get(2).gantryAngle = -90.0f;
        } else {
          renderer.seriesList.get(1).gantryAngle = 90.0f;
          renderer.seriesList.get(2).gantryAngle = 90.0f;
          renderer.seriesList.get(1).flipped = true;
          renderer.seriesList.get(2).flipped = true;
        }
      } else if (source.isSameAs(Plane.SAGITTAL.orientation)) {
        // For a sagittal source the axial view steps through height, the sagittal view through
        // slices and the coronal view through width. Example: 40 slices of 256 by 256 start the
        // sagittal view at 19 of 40 and the others at 127 of 256.
        Log.d("DEBUG", "sagittal iop");
        renderer.seriesList.get(0).sliceOrientation = Plane.SAGITTAL.code;
        renderer.seriesList.get(1).sliceOrientation = Plane.SAGITTAL.code;
        renderer.seriesList.get(2).sliceOrientation = Plane.SAGITTAL.code;
        renderer.seriesList.get(0).currentIndex = (dims[2] / 2) - 1;
        renderer.seriesList.get(1).currentIndex = (dims[0] / 2) - 1;
        renderer.seriesList.get(2).currentIndex = (dims[1] / 2) - 1;
        // set series lengths
        renderer.seriesList.get(0).sliceCount = dims[2];
        renderer.seriesList.get(1).sliceCount = dims[0];
        renderer.seriesList.get(2).sliceCount = dims[1];
        if (!series.flipped) {
          renderer.seriesList.get(0).flipped = true;
          renderer.seriesList.get(2).flipped = true;
        }
      } else if (source.isSameAs(Plane.CORONAL.orientation)) {
        // For a coronal source the axial view steps through height, the sagittal view through
        // width and the coronal view through slices; the axial view is rotated 90 degrees and
        // flipped in both branches.
        Log.d("DEBUG", "coronal iop");
        // set view planes
        renderer.seriesList.get(0).sliceOrientation = Plane.CORONAL.code;
        renderer.seriesList.get(1).sliceOrientation = Plane.CORONAL.code;
        renderer.seriesList.get(2).sliceOrientation = Plane.CORONAL.code;
        // set center images
        renderer.seriesList.get(0).currentIndex = (dims[2] / 2) - 1;
        renderer.seriesList.get(1).currentIndex = (dims[1] / 2) - 1;
        renderer.seriesList.get(2).currentIndex = (dims[0] / 2) - 1;
        // set series lengths
        renderer.seriesList.get(0).sliceCount = dims[2];
        renderer.seriesList.get(1).sliceCount = dims[1];
        renderer.seriesList.get(2).sliceCount = dims[0];
        if (series.flipped) {
          renderer.seriesList.get(0).gantryAngle = 90.0f;
          renderer.seriesList.get(0).flipped = true;
          renderer.seriesList.get(1).flipped = false;
        } else {
          renderer.seriesList.get(0).gantryAngle = 90.0f;
          renderer.seriesList.get(0).flipped = true;
        }
      } else if (source.isSameAs(Plane.PRONE.orientation)) {
        // Prone sources use the same dimension mapping as axial, with their own rotation and flip
        // rules.
        Log.d("DEBUG", "PRONE IOP");
        renderer.seriesList.get(0).sliceOrientation = Plane.PRONE.code;
        renderer.seriesList.get(1).sliceOrientation = Plane.PRONE.code;
        renderer.seriesList.get(2).sliceOrientation = Plane.PRONE.code;
        renderer.seriesList.get(0).currentIndex = (dims[0] / 2) - 1;
        renderer.seriesList.get(1).currentIndex = (dims[1] / 2) - 1;
        renderer.seriesList.get(2).currentIndex = (dims[2] / 2) - 1;
        // set series lengths
        renderer.seriesList.get(0).sliceCount = dims[0];
        renderer.seriesList.get(1).sliceCount = dims[1];
        renderer.seriesList.get(2).sliceCount = dims[2];
        if (!series.flipped) {
          renderer.seriesList.get(2).gantryAngle = -90.0f;
          renderer.seriesList.get(2).flipped = true;
        } else {
          renderer.seriesList.get(1).gantryAngle = 90.0f;
          renderer.seriesList.get(2).gantryAngle = 90.0f;
        }
      } else {
        // Any orientation not matched above is treated as axial, with the sagittal and coronal
        // views rotated 90 degrees.
        Log.d("DEBUG", "ORIENTATION NOT FOUND SWITCH TO axial");
        renderer.seriesList.get(0).sliceOrientation = Plane.AXIAL.code;
        renderer.seriesList.get(1).sliceOrientation = Plane.AXIAL.code;
        renderer.seriesList.get(2).sliceOrientation = Plane.AXIAL.code;
        renderer.seriesList.get(0).currentIndex = (dims[0] / 2) - 1;
        renderer.seriesList.get(1).currentIndex = (dims[1] / 2) - 1;
        renderer.seriesList.get(2).currentIndex = (dims[2] / 2) - 1;
        // set series lengths
        renderer.seriesList.get(0).sliceCount = dims[0];
        renderer.seriesList.get(1).sliceCount = dims[1];
        renderer.seriesList.get(2).sliceCount = dims[2];
        if (!series.flipped) {
          renderer.seriesList.get(1).gantryAngle = 90.0f;
          renderer.seriesList.get(1).flipped = true;
          renderer.seriesList.get(2).gantryAngle = 90.0f;
          renderer.seriesList.get(2).flipped = true;
        } else {
          renderer.seriesList.get(1).gantryAngle = 90.0f;
          renderer.seriesList.get(2).gantryAngle = 90.0f;
        }
      }
      // Build image list from render series.
      List<app.model.Series> mprSeries = new ArrayList<>();
      // The views are looked up by plane instead of by position and keyed by Plane.fromCode of
      // their viewPlane.
      app.model.Series axialSeries = renderer.findSeries(Plane.AXIAL);
      app.model.Series sagittalSeries = renderer.findSeries(Plane.SAGITTAL);
      app.model.Series coronalSeries = renderer.findSeries(Plane.CORONAL);
      mprSeries.add(axialSeries);
      mprSeries.add(sagittalSeries);
      mprSeries.add(coronalSeries);
      Map<Plane, app.model.Series> seriesMap = new HashMap<>();
      for (app.model.Series renderSeries : mprSeries) {
        seriesMap.put(Plane.fromCode(renderSeries.viewPlane), renderSeries);
      }
      // A new list receives the three preview items in axial, sagittal, coronal order;
      // createImageItem appends to this field, so it must be replaced before those calls.
      imageList = new ArrayList<>();
      ImageHolder cell1Item = createImageItem(seriesMap.get(Plane.AXIAL), series, ElementColor.AXIAL);
      ImageHolder cell2Item = createImageItem(seriesMap.get(Plane.SAGITTAL), series, ElementColor.SAGITTAL);
      ImageHolder cell3Item = createImageItem(seriesMap.get(Plane.CORONAL), series, ElementColor.CORONAL);
      // The strip highlights the three seriesNumbers only when all three views were found.
      if (axialSeries != null && sagittalSeries != null && coronalSeries != null)
        cellAdapter.selectedPositions =
            Arrays.asList(axialSeries.seriesNumber, sagittalSeries.seriesNumber, coronalSeries.seriesNumber);
      // A fresh map holds only the items that rendered; cellFour gets no entry while
      // annotationMode is on.
      cellImageMap = new HashMap<>();
      if (cell1Item != null) cellImageMap.put(cellOne, cell1Item);
      if (cell2Item != null) cellImageMap.put(cellTwo, cell2Item);
      if (cell3Item != null) cellImageMap.put(cellThree, cell3Item);
      // Since annotationMode is now true and the cells were not in volume mode, setCellData
      // switches cells one to three to their reformatted volumes.
      setCellData(cellOne, seriesMap.get(Plane.AXIAL), series);
      setCellData(cellTwo, seriesMap.get(Plane.SAGITTAL), series);
      setCellData(cellThree, seriesMap.get(Plane.CORONAL), series);
      for (app.model.Series mprSeriesItem : mprSeries) {
        final int viewPlane = mprSeriesItem.viewPlane;
        // The view whose plane matches the source's native orientation becomes active, with the
        // cell picked by Plane ordinal: 0 and 3 go to cellOne, 1 to cellTwo, 2 to cellThree.
        if (viewPlane == mprSeriesItem.sliceOrientation) {
          Plane mprPlane = Plane.fromCode(viewPlane);
          if (mprPlane == null) continue;
          CellFragment nextActive;
          switch (mprPlane.ordinal()) {
            case 0: nextActive = cellOne; break;
            case 1: nextActive = cellTwo; break;
            case 2: nextActive = cellThree; break;
            case 3: nextActive = cellOne; break;
            default: continue;
          }
          activeCellIndex = nextActive.getId();
        }
      }
      // The adapter gets the new list here, without a notify call in this method.
      cellAdapter.items = imageList;
    } else {
      // Leaving MPR: the renderer cache is cleared only when getContext() is non-null, but the restore
      // below runs either way.
      Context ctx = getContext();
      // On exit the renderer cache is cleared first, and then the saved map and the parent's
      // preview list are reinstated.
      if (ctx != null) renderer.clearCache(ctx);
      // restore state
      cellImageMap = savedImageMap;
      imageList = pageBinding.seriesEntries;
      cellAdapter.items = imageList;
      activeCellIndex = savedActiveIndex;
      // reassign series
      setCellData(cellOne, null, null);
      // With annotationMode now false, setCellData with null arguments clears each cell's series
      // and volume and removes that volume's annotations. cellFour never entered volume mode, so
      // it only gets its settings back.
      setCellData(cellTwo, null, null);
      setCellData(cellThree, null, null);
      // Settings are reapplied from the snapshot taken on entry.
      cellOne.applySettings(savedStates.get(cellOne));
      cellTwo.applySettings(savedStates.get(cellTwo));
      cellThree.applySettings(savedStates.get(cellThree));
      cellFour.applySettings(savedStates.get(cellFour));
      // The snapshot is dropped, so a later entry starts from a fresh capture.
      savedImageMap = null;
      savedStates = new HashMap<>();
    }
  }

  public final ImageHolder createImageItem(app.model.Series series, Series destination, ElementColor color) {
    // Only the first slice is read, for its photometric value and label; a null first element
    // returns null without rendering.
    Slice first = destination.slices.get(0);
    if (first == null) return null;
    String photometric = first.photometricInterpretation;
    // Colours are inverted when the upper-cased photometric value ends with "[MONOCHROME1]"; a
    // null value means no inversion.
    boolean invertColors = photometric != null ? photometric.toUpperCase().endsWith("[MONOCHROME1]") : false;
    ImageRenderer renderer = ImageRenderer.getInstance();
    Bitmap bitmap;
    // The render uses the window centre and width of the source series, so all three views start
    // with the same window.
    try {
      bitmap =
          renderer.renderSlice(
              series,
              null,
              destination.windowCenter,
              destination.windowWidth,
              getContext(),
              invertColors);
    } catch (AppException ex) {
      // Render errors are reported and treated as having no image, so the method returns null and
      // no item is added.
      showError(ex);
      bitmap = null;
    }
    if (bitmap == null) return null;
    // The bitmap is rotated by the view's gantryAngle and flipped by its flag before the item is
    // built.
    bitmap = DisplayUtils.applyOrientation(getContext(), series.gantryAngle, series.flipped, bitmap, series);
    ImageHolder cellItem =
        new ImageHolder(bitmap, series.seriesNumber, first.label, color, series.sliceCount, true);
    // The item is appended to the current imageList as a side effect, so call order decides strip
    // order.
    imageList.add(cellItem);
    return cellItem;
  }

  public void exitAnnotationMode() {
    // Undoes enterAnnotationMode: the drawer goes back below the app bar, selected measures get
    // text colour -1 (opaque white as an ARGB int), and the preview strip returns.
    final NavigationFragment viewer = pageBinding;

    View appBar = viewer.rootView.findViewById(R.id.appBarView);
    // -1 is MATCH_PARENT for both width and height.
    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, -1);
    contentParams.addRule(3, R.id.appBarView); // BELOW
    contentParams.addRule(12); // ALIGN_PARENT_BOTTOM
    viewer.drawerLayout.setLayoutParams(contentParams);

    appBar.setVisibility(View.VISIBLE);
    annotationBarVisible = false;
    for (BaseAnnotationView annotation : annotations) {

      if (annotation instanceof DistanceMeasureView) {
        DistanceMeasureView distView = (DistanceMeasureView) annotation;
        distView.setTextColor(-1);
      }
      if (annotation instanceof AngleView) {
        AngleView angleView = (AngleView) annotation;
        angleView.setTextColor(-1);
      }
    }

    // The strip comes back and the annotation bars go away, with the cell container stretched from
    // the top down to the strip.
    previewLayout.setVisibility(View.VISIBLE);
    botAnnotBar.setVisibility(View.GONE);
    topAnnotBar.setVisibility(View.GONE);
    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(-1, -1);
    containerParams.addRule(10); // ALIGN_PARENT_TOP
    containerParams.addRule(2, R.id.constraintLayoutPreview); // ABOVE preview
    containerLayout.setLayoutParams(containerParams);
    // The label is written with the selection size before the list is emptied, so it shows the
    // count at exit time.
    annotSelectText.setText(String.format(getResources().getString(R.string.layout_cell_annot), annotations.size()));
    // Only the selection list is emptied; the measure views stay in their cells.
    annotations = new ArrayList<>();
  }

  public void enterAnnotationMode() {
    // The app bar is hidden and the drawer fills its parent, so the two annotation bars take over
    // the screen edges.
    final NavigationFragment viewer = pageBinding;
    View appBar = viewer.rootView.findViewById(R.id.appBarView);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
    viewer.drawerLayout.setLayoutParams(params);
    appBar.setVisibility(View.GONE);
    annotationBarVisible = true;
    // Both bars take the toolbar's current height, which is 0 if the toolbar has not been laid out
    // yet.
    int annotToolbarHeight = pageBinding.toolbar.getHeight();

    previewLayout.setVisibility(View.GONE);
    botAnnotBar.setVisibility(View.VISIBLE);
    topAnnotBar.setVisibility(View.VISIBLE);
    RelativeLayout.LayoutParams botBarParams = new RelativeLayout.LayoutParams(-1, annotToolbarHeight);
    botBarParams.addRule(12); // ALIGN_PARENT_BOTTOM
    botAnnotBar.setLayoutParams(botBarParams);
    RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(-1, annotToolbarHeight);
    topBarParams.addRule(10); // ALIGN_PARENT_TOP
    topAnnotBar.setLayoutParams(topBarParams);
    // The cell container sits between the two bars while selecting.
    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(-1, -1);
    containerParams.addRule(3, R.id.linearLayoutTopSelectAnnot); // BELOW topbar
    containerParams.addRule(2, R.id.linearLayoutBotSelectAnnot); // ABOVE botbar
    containerLayout.setLayoutParams(containerParams);
    annotSelectText.setText(String.format(getResources().getString(R.string.layout_cell_annot), annotations.size()));
    // A count of 0 or 1 keeps the singular string; more than 1 switches to the plural one.
    if (annotations.size() > 1)
      annotSelectText.setText(String.format(getResources().getString(R.string.layout_cell_annots), annotations.size()));
    // Listeners are set again on every call and replace the earlier ones.
    cancelButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            exitAnnotationMode();
          }
        });
    // total is captured when this method runs, so the checkbox listener compares against the
    // counts at that time, not live ones.
    final int cell1Count = countCellItems(cellOne);
    final int cell2Count = countCellItems(cellTwo);
    final int cell3Count = countCellItems(cellThree);
    final int cell4Count = countCellItems(cellFour);
    final int total = cell1Count + cell2Count + cell3Count + cell4Count;
    // The box starts checked only when every measure in the four cells is already selected.
    selectAllCheck.setChecked(total == annotations.size() ? true : false);
    selectAllCheck.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Unchecking while everything is selected restores the text colour and clears the
            // selection; unchecking a partial selection changes nothing. Example: 3 of 3 selected
            // and unchecked leaves 0 selected.
            if (!checked && total == annotations.size()) {
              for (BaseAnnotationView annotation : annotations) {
                if (annotation instanceof DistanceMeasureView) {
                  DistanceMeasureView distView = (DistanceMeasureView) annotation;
                  distView.setTextColor(-1);
                }
                if (annotation instanceof AngleView) {
                  AngleView angleView = (AngleView) annotation;
                  angleView.setTextColor(-1);
                }
              }
              annotations = new ArrayList<>();
            } else if (checked) {
              // Checking adds every measure from all four cells, skipping ones already selected.
              highlightAnnotations(LayoutFragment.this, cellOne);
              highlightAnnotations(LayoutFragment.this, cellTwo);
              highlightAnnotations(LayoutFragment.this, cellThree);
              highlightAnnotations(LayoutFragment.this, cellFour);
            }
            // Calling enterAnnotationMode again refreshes the label, the box and the listeners to
            // match the new selection.
            enterAnnotationMode();
          }
        });
    deleteAnnotButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Every cell gets the same shared list, so each removes whichever selected views
            // belong to it.
            cellOne.removeAnnotations(annotations);
            cellTwo.removeAnnotations(annotations);
            cellThree.removeAnnotations(annotations);
            cellFour.removeAnnotations(annotations);
            // The list is emptied before exiting, so the exit label reports 0.
            annotations = new ArrayList<>();
            exitAnnotationMode();
          }
        });
  }

  public static void highlightAnnotations(LayoutFragment _this, CellFragment cell) {
    // Adds a cell's measures to the shared selection and colours their text -65536 (opaque red as
    // an ARGB int); the contains checks keep each view in the list once.
    if (cell == null) return;
    // In annotationMode the volume's distance and angle items are added too; the slice's rulers
    // and angles below are added in either mode whenever a slice is present.
    if (_this.annotationMode) {
      if (cell.volume == null) return;
      cell.volume.getAllItems();
      for (BaseAnnotationView view : cell.volume.getAllItems()) {
        if (view instanceof DistanceMeasureView) {
          DistanceMeasureView dv = (DistanceMeasureView) view;
          if (!_this.annotations.contains(dv)) {
            dv.setTextColor(-65536);
            _this.annotations.add(dv);
          }
        }
        if (view instanceof AngleView) {
          AngleView av = (AngleView) view;
          if (!_this.annotations.contains(av)) {
            av.setTextColor(-65536);
            _this.annotations.add(av);
          }
        }
      }
    }
    if (cell.slice != null) {
      for (DistanceMeasureView dv : cell.slice.rulerViews) {
        if (!_this.annotations.contains(dv)) {
          dv.setTextColor(-65536);
          _this.annotations.add(dv);
        }
      }
      for (AngleView av : cell.slice.angleViews) {
        if (!_this.annotations.contains(av)) {
          av.setTextColor(-65536);
          _this.annotations.add(av);
        }
      }
    }
  }

  public void hideAnnotationEditor() {
    // Does nothing when no marker is shown; otherwise the label is cleared before the marker view
    // is removed and the reference dropped.
    if (pageBinding.marker == null) return;
    pageBinding.marker.setLabel(null);
    pageBinding.rootLayout.removeView(pageBinding.marker);
    pageBinding.marker = null;
  }

  public void selectCell(int index) {
    // -1 selects nothing new and only hides the badges further down.
    if (index != -1) {
      // The old active cell gets the plain corner drawable for its colour before the index moves.
      CellFragment previous = findCellById(activeCellIndex);
      if (previous != null && previous.getView() != null) {
        ElementColor color = ElementColor.fromValue(previous.backgroundResource);
        previous.getView().setBackground(getResources().getDrawable(color.cornerRes));
      }
      activeCellIndex = index;
      CellFragment cell = findCellById(activeCellIndex);
      if (cell != null) {
        // loadCellImage draws the active border and decides the MPR button for the newly selected
        // cell.
        loadCellImage(cell);
        // The switch is checked only when invertedSetting is Boolean true; null counts as false.
        boolean crossRefOn = cell.invertedSetting != null && cell.invertedSetting ? true : false;
        // The listener is removed while the switch is set so the programmatic change does not fire
        // it, then a new listener instance is attached.
        pageBinding.invertSwitch.setOnCheckedChangeListener(null);
        pageBinding.invertSwitch.setChecked(crossRefOn);
        pageBinding.invertSwitch.setOnCheckedChangeListener(pageBinding.new InvertCheckListener());
        pageBinding.presenterAdapter.clearSelection();
      }
    }
    // Every cell whose active flag is set has its badge hidden, whatever index was passed.
    if (cellOne != null && cellOne.active) cellOne.hideBadge();
    if (cellTwo != null && cellTwo.active) cellTwo.hideBadge();
    if (cellThree != null && cellThree.active) cellThree.hideBadge();
    if (cellFour != null && cellFour.active) cellFour.hideBadge();
  }

  public void setTitleText(String titleText) {
    // Without a NavigationFragment parent the title is left alone.
    final NavigationFragment parent = (NavigationFragment) getParentFragment();
    if (parent == null) return;
    String defaultTitle = parent.titleCase;

    // The first title stored on the parent wins. Example: a first call with "A" stores and shows
    // "A"; a later call with "B" still shows "A".
    if (defaultTitle != null) {
      parent.toolbar.setTitle(defaultTitle);
    } else {
      parent.titleCase = titleText;
      parent.toolbar.setTitle(titleText);
    }
  }

  public final void showError(AppException error) {
    // Errors are dropped silently when the parent, its activity or the listener is missing.
    if (pageBinding == null) return;
    if (pageBinding.viewerActivity == null) return;
    if (pageBinding.viewerActivity.listener == null) return;
    pageBinding.viewerActivity.listener.onError(error);
  }

  public void setCellSeries(CellFragment cell, int itemIndex, ElementColor itemColor) {
    // With one preview item or none there is nothing to choose between, so the strip is hidden,
    // and this happens before the index check.
    if (imageList.size() <= 1) {
      cellRecycler.setVisibility(View.GONE);
    }
    // An index past the series list returns without touching the cell.
    if (itemIndex >= seriesList.size()) return; // ignore empty items
    Series series = seriesList.get(itemIndex);
    // use middle slice as default
    int middlePosition = series.slices.size() / 2;
    // The starting slice is half the count minus one, kept at 0 when half is 0. Example: 10 slices
    // give 4, 3 give 0, 1 gives 0.
    if (middlePosition != 0) middlePosition -= 1;
    Slice slice = series.slices.get(middlePosition);
    // The item colour overrides the slice colour when given; a slice left with no colour, or with
    // NONE, falls back to BLUE.
    if (itemColor != null) {
      slice.color = itemColor.borderColorRes;
    }
    if (slice.color == null || slice.color == ElementColor.NONE.borderColorRes) {
      slice.color = ElementColor.BLUE.borderColorRes; // default to blue
    }
    // The settings take itemColor as passed, which may be null, not the slice's adjusted colour.
    CellSettings settings =
        new CellSettings(
            selectedUtil,
            series,
            displayCrossRef,
            slice.layerIndex,
            itemColor,
            displayAnnot,
            annotationMode);
    cell.applySettings(settings);
    // The cell maps to the preview item at the same index as its series, relying on the two lists
    // staying parallel.
    cellImageMap.put(cell, imageList.get(itemIndex));
  }

  public void setCellData(CellFragment cell, app.model.Series series, Series parent) {
    if (cell == null) return;
    final boolean annotModeActive = annotationMode;
    final boolean annotEntered = cell.volumeMode;
    // Acts only when the cell's volumeMode differs from annotationMode, so repeated calls in the
    // same mode leave the cell's volume as it is.
    if (annotModeActive != annotEntered) {
      cell.series = parent;
      // When leaving volume mode with no new volume, the old volume's annotations are removed from
      // the cell before it is replaced.
      if (cell.volume != null && series == null && !annotModeActive && annotEntered) {
        cell.removeAnnotations(cell.volume.getAllItems());
      }
      cell.volumeMode = annotModeActive;
      cell.volume = series;
    }
  }

  public void displayLayout(int argCount) {
    // The strip is shown by default; LAYOUT_ONE and setCellSeries may hide it again.
    cellRecycler.setVisibility(View.VISIBLE);
    seriesByIndex = new HashMap<>();
    // prepare layout
    if (cellAdapter != null) cellAdapter.layoutType = argCount;
    // The adapter and layoutId get the new count before any branch runs, so getSelectedSeries in
    // refreshCells uses it.
    layoutId = argCount;
    // Clearing every flipped flag first lets updateCellList mark only the items on screen now.
    if (!annotationMode) {
      for (ImageHolder imageHolder : imageList) {
        imageHolder.flipped = false;
      }
    }
    // The active cell is captured before the branches below may move activeCellIndex, and the swap
    // logic compares against this captured cell.
    final CellFragment activeCell = findCellById(activeCellIndex);
    if (isCellsReady()) {
      if (cellOne.getView() != null && cellTwo.getView() != null && cellThree.getView() != null && cellFour.getView() != null) {
        // New drag listeners replace the old ones on every layout pass.
        cellOne.getView().setOnDragListener(new CellDragListener(cellOne));
        cellTwo.getView().setOnDragListener(new CellDragListener(cellTwo));
        cellThree.getView().setOnDragListener(new CellDragListener(cellThree));
        cellFour.getView().setOnDragListener(new CellDragListener(cellFour));
      }
    }
    // Only without an active cell and outside annotationMode does cellOne decide the MPR offer
    // here: no slices, or fewer than annotationLimit, hide the button; this path never makes it
    // visible.
    previewReady = true;
    if (activeCell == null && !annotationMode) {
      if (cellOne.series == null || cellOne.series.slices == null) {
        pageBinding.mprButton.setVisibility(View.GONE);
        previewReady = false;
      } else if (cellOne.series.slices.size() < annotationLimit) {
        pageBinding.mprButton.setVisibility(View.GONE);
        previewReady = false;
      }
    }
    // assign layout constraints
    if (argCount == LayoutType.LAYOUT_ONE.count) {
      // A single cell needs the strip only when there is more than one item to pick from.
      if (imageList.size() <= 1) {
        cellRecycler.setVisibility(View.GONE);
      }
      if (isCellsReady()) {
        // layout 1 is active
        CellFragment activeFragment = cellOne;
        // The single visible cell is the active one, or cellOne when none is active; the others
        // are hidden.
        if (activeCell != null) activeFragment = activeCell;
        if (activeFragment.getView() != null
            && cellOne.getView() != null
            && cellTwo.getView() != null
            && cellThree.getView() != null
            && cellFour.getView() != null) {
          cellOne.getView().setVisibility(View.GONE);
          cellTwo.getView().setVisibility(View.GONE);
          cellThree.getView().setVisibility(View.GONE);
          cellFour.getView().setVisibility(View.GONE);
          activeFragment.getView().setVisibility(View.VISIBLE);
          // Constraints pin the chosen cell to all four container edges, using its getId(), which
          // is the same container id the other layouts name directly.
          ConstraintSet constraints = new ConstraintSet();
          constraints.clone(containerLayout);
          constraints.connect(activeFragment.getId(), 6, R.id.constraintLayoutContainer, 6); // START
          constraints.connect(activeFragment.getId(), 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints.connect(activeFragment.getId(), 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints.connect(activeFragment.getId(), 7, R.id.constraintLayoutContainer, 7); // END
          constraints.connect(activeFragment.getId(), 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints.connect(activeFragment.getId(), 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints.applyTo(containerLayout);
          // A 1 dp margin on every side frames the single cell.
          int marginPx = DisplayUtils.dpToPx(1, getResources()); // margin = 1dp;
          ViewGroup.MarginLayoutParams lp =
              (ViewGroup.MarginLayoutParams) activeFragment.getView().getLayoutParams();
          lp.setMargins(marginPx, marginPx, marginPx, marginPx);
          activeFragment.applySettings(activeFragment.settings);
          activeFragment.restoreImageMatrix();
          // The shown cell becomes active, so with no prior active cell cellOne takes the role.
          activeCellIndex = activeFragment.getId();
          List<CellFragment> includedCells = new ArrayList<>();
          includedCells.add(activeFragment);
          updateCellList(includedCells, false);
        }
      }
    } else if (argCount == LayoutType.LAYOUT_TWO_H.count) {
      // cellOne sits above cellTwo, each the full width, chained bottom-to-top so they share the
      // height; cells three and four are hidden.
      if (isCellsReady()) {
        // horizontal
        if (cellOne.getView() != null && cellTwo.getView() != null && cellThree.getView() != null && cellFour.getView() != null) {
          cellOne.getView().setVisibility(View.VISIBLE);
          cellTwo.getView().setVisibility(View.VISIBLE);
          cellThree.getView().setVisibility(View.GONE);
          cellFour.getView().setVisibility(View.GONE);
          ConstraintSet constraints = new ConstraintSet();
          constraints.clone(containerLayout);
          constraints.connect(R.id.cellFragment1, 6, R.id.constraintLayoutContainer, 6); // START
          constraints.connect(R.id.cellFragment1, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints.connect(R.id.cellFragment1, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints.connect(R.id.cellFragment1, 7, R.id.constraintLayoutContainer, 7); // END
          constraints.connect(R.id.cellFragment1, 4, R.id.cellFragment2, 3); // BOTTOM
          constraints.connect(R.id.cellFragment1, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints.connect(R.id.cellFragment2, 6, R.id.constraintLayoutContainer, 6); // START
          constraints.connect(R.id.cellFragment2, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints.connect(R.id.cellFragment2, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints.connect(R.id.cellFragment2, 7, R.id.constraintLayoutContainer, 7); // END
          constraints.connect(R.id.cellFragment2, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints.connect(R.id.cellFragment2, 3, R.id.cellFragment1, 4); // TOP
          constraints.applyTo(containerLayout);
          int marginPx = DisplayUtils.dpToPx(1, getResources()); // 1dp margin
          ViewGroup.MarginLayoutParams lp1 =
              (ViewGroup.MarginLayoutParams) cellOne.getView().getLayoutParams();
          lp1.setMargins(marginPx, marginPx, marginPx, marginPx);
          cellOne.getView().setLayoutParams(lp1);
          ViewGroup.MarginLayoutParams lp2 =
              (ViewGroup.MarginLayoutParams) cellTwo.getView().getLayoutParams();
          // cellTwo has no top margin, so the gap between the cells is 1 dp rather than 2.
          lp2.setMargins(marginPx, 0, marginPx, marginPx);
          cellTwo.getView().setLayoutParams(lp2);
          // move a fragment's data if another cell is selected
          boolean keepActive = false;
          // When the active cell is hidden by this layout, its item and settings are swapped with
          // cellOne's so the chosen series stays visible, and cellOne becomes active.
          if (activeCell != null
              && activeCell != cellOne
              && activeCell != cellTwo
              && !annotationMode) {
            ImageHolder cellOneData = cellImageMap.get(cellOne);
            ImageHolder cellTwoData = cellImageMap.get(activeCell);
            if (cellOneData != null) cellImageMap.put(activeCell, cellOneData);
            if (cellTwoData != null) cellImageMap.put(cellOne, cellTwoData);
            CellSettings swap = cellOne.settings;
            cellOne.applySettings(activeCell.settings);
            activeCell.applySettings(swap);
            activeCellIndex = cellOne.getId();
            // The new content in cellOne needs its border and MPR decision refreshed.
            loadCellImage(cellOne);
          } else {
            // keepActive goes to updateCellList as onlyActiveCell: true keeps the cells in order,
            // while false after a swap puts the new active cell's item first in the highlights.
            keepActive = true;
            cellOne.applySettings(cellOne.settings);
          }
          cellTwo.applySettings(cellTwo.settings);
          cellOne.restoreImageMatrix();
          cellTwo.restoreImageMatrix();
          List<CellFragment> includedCells = new ArrayList<>();
          includedCells.add(cellOne);
          includedCells.add(cellTwo);
          updateCellList(includedCells, keepActive);
        }
      }
    } else if (argCount == LayoutType.LAYOUT_TWO_V.count) {
      // cellOne and cellTwo sit side by side, each the full height, chained end-to-start so they
      // share the width.
      if (isCellsReady()) {
        // vertical
        if (cellOne.getView() != null && cellTwo.getView() != null && cellThree.getView() != null && cellFour.getView() != null) {
          cellOne.getView().setVisibility(View.VISIBLE);
          cellTwo.getView().setVisibility(View.VISIBLE);
          cellThree.getView().setVisibility(View.GONE);
          cellFour.getView().setVisibility(View.GONE);
          ConstraintSet constraints2 = new ConstraintSet();
          constraints2.clone(containerLayout);
          constraints2.connect(R.id.cellFragment1, 6, R.id.constraintLayoutContainer, 6); // START
          constraints2.connect(R.id.cellFragment1, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints2.connect(R.id.cellFragment1, 2, R.id.cellFragment2, 1); // RIGHT
          constraints2.connect(R.id.cellFragment1, 7, R.id.cellFragment2, 6); // END
          constraints2.connect(R.id.cellFragment1, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints2.connect(R.id.cellFragment1, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints2.connect(R.id.cellFragment2, 6, R.id.cellFragment1, 7); // START
          constraints2.connect(R.id.cellFragment2, 1, R.id.cellFragment1, 2); // LEFT
          constraints2.connect(R.id.cellFragment2, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints2.connect(R.id.cellFragment2, 7, R.id.constraintLayoutContainer, 7); // END
          constraints2.connect(R.id.cellFragment2, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints2.connect(R.id.cellFragment2, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints2.applyTo(containerLayout);
          int marginPx = DisplayUtils.dpToPx(1, getResources()); // 1dp margin
          ViewGroup.MarginLayoutParams vlp1 =
              (ViewGroup.MarginLayoutParams) cellOne.getView().getLayoutParams();
          vlp1.setMargins(marginPx, marginPx, marginPx, marginPx);
          cellOne.getView().setLayoutParams(vlp1);
          ViewGroup.MarginLayoutParams vlp2 =
              (ViewGroup.MarginLayoutParams) cellTwo.getView().getLayoutParams();
          // cellTwo has no left margin, so the gap between the columns stays at 1 dp.
          vlp2.setMargins(0, marginPx, marginPx, marginPx);
          cellTwo.getView().setLayoutParams(vlp2);
          // move a fragment's data if another cell is selected
          boolean keepActive = false;
          // Same rescue as the stacked two-cell layout: a hidden active cell trades item and
          // settings with cellOne.
          if (activeCell != null
              && activeCell != cellOne
              && activeCell != cellTwo
              && !annotationMode) {
            ImageHolder cellOneData = cellImageMap.get(cellOne);
            ImageHolder cellTwoData = cellImageMap.get(activeCell);
            if (cellOneData != null) cellImageMap.put(activeCell, cellOneData);
            if (cellTwoData != null) cellImageMap.put(cellOne, cellTwoData);
            CellSettings swap = cellOne.settings;
            cellOne.applySettings(activeCell.settings);
            activeCell.applySettings(swap);
            activeCellIndex = cellOne.getId();
            loadCellImage(cellOne);
          } else {
            keepActive = true;
            cellOne.applySettings(cellOne.settings);
          }
          cellTwo.applySettings(cellTwo.settings);
          cellOne.restoreImageMatrix();
          cellTwo.restoreImageMatrix();
          List<CellFragment> includedCells = new ArrayList<>();
          includedCells.add(cellOne);
          includedCells.add(cellTwo);
          updateCellList(includedCells, keepActive);
        }
      }
    } else if (argCount == LayoutType.LAYOUT_THREE_H.count) {
      // Three full-width rows chained top to bottom; cellFour is hidden.
      if (isCellsReady()) {
        // horizontal
        if (cellOne.getView() != null && cellTwo.getView() != null && cellThree.getView() != null && cellFour.getView() != null) {
          cellOne.getView().setVisibility(View.VISIBLE);
          cellTwo.getView().setVisibility(View.VISIBLE);
          cellThree.getView().setVisibility(View.VISIBLE);
          cellFour.getView().setVisibility(View.GONE);
          ConstraintSet constraints3 = new ConstraintSet();
          constraints3.clone(containerLayout);
          constraints3.connect(R.id.cellFragment1, 6, R.id.constraintLayoutContainer, 6); // START
          constraints3.connect(R.id.cellFragment1, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints3.connect(R.id.cellFragment1, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints3.connect(R.id.cellFragment1, 7, R.id.constraintLayoutContainer, 7); // END
          constraints3.connect(R.id.cellFragment1, 4, R.id.cellFragment2, 3); // BOTTOM
          constraints3.connect(R.id.cellFragment1, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints3.connect(R.id.cellFragment2, 6, R.id.constraintLayoutContainer, 6); // START
          constraints3.connect(R.id.cellFragment2, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints3.connect(R.id.cellFragment2, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints3.connect(R.id.cellFragment2, 7, R.id.constraintLayoutContainer, 7); // END
          constraints3.connect(R.id.cellFragment2, 4, R.id.cellFragment3, 3); // BOTTOM
          constraints3.connect(R.id.cellFragment2, 3, R.id.cellFragment1, 4); // TOP
          constraints3.connect(R.id.cellFragment3, 6, R.id.constraintLayoutContainer, 6); // START
          constraints3.connect(R.id.cellFragment3, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints3.connect(R.id.cellFragment3, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints3.connect(R.id.cellFragment3, 7, R.id.constraintLayoutContainer, 7); // END
          constraints3.connect(R.id.cellFragment3, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints3.connect(R.id.cellFragment3, 3, R.id.cellFragment2, 4); // TOP
          constraints3.applyTo(containerLayout);
          int marginPx = DisplayUtils.dpToPx(1, getResources()); // 1dp margin
          ViewGroup.MarginLayoutParams hlp1 =
              (ViewGroup.MarginLayoutParams) cellOne.getView().getLayoutParams();
          hlp1.setMargins(marginPx, marginPx, marginPx, marginPx);
          cellOne.getView().setLayoutParams(hlp1);
          ViewGroup.MarginLayoutParams hlp2 =
              (ViewGroup.MarginLayoutParams) cellTwo.getView().getLayoutParams();
          // Rows two and three have no top margin, so each inner gap is 1 dp.
          hlp2.setMargins(marginPx, 0, marginPx, marginPx);
          cellTwo.getView().setLayoutParams(hlp2);
          ViewGroup.MarginLayoutParams hlp3 =
              (ViewGroup.MarginLayoutParams) cellThree.getView().getLayoutParams();
          hlp3.setMargins(marginPx, 0, marginPx, marginPx);
          cellThree.getView().setLayoutParams(hlp3);
          // move a fragment's data if another cell is selected
          boolean keepActive = false;
          // Only cellFour can be a hidden active cell here, and it trades places with cellOne.
          if (activeCell != null
              && activeCell != cellOne
              && activeCell != cellTwo
              && activeCell != cellThree
              && !annotationMode) {
            ImageHolder cellOneData = cellImageMap.get(cellOne);
            ImageHolder cellTwoData = cellImageMap.get(activeCell);
            if (cellOneData != null) cellImageMap.put(activeCell, cellOneData);
            if (cellTwoData != null) cellImageMap.put(cellOne, cellTwoData);
            CellSettings swap = cellOne.settings;
            cellOne.applySettings(activeCell.settings);
            activeCell.applySettings(swap);
            activeCellIndex = cellOne.getId();
            loadCellImage(cellOne);
          } else {
            keepActive = true;
            cellOne.applySettings(cellOne.settings);
          }
          cellTwo.applySettings(cellTwo.settings);
          cellThree.applySettings(cellThree.settings);
          cellOne.restoreImageMatrix();
          cellTwo.restoreImageMatrix();
          cellThree.restoreImageMatrix();
          List<CellFragment> includedCells = new ArrayList<>();
          includedCells.add(cellOne);
          includedCells.add(cellTwo);
          includedCells.add(cellThree);
          updateCellList(includedCells, keepActive);
        }
      }
    } else if (argCount == LayoutType.LAYOUT_THREE_V.count) {
      // Three full-height columns chained start to end; cellFour is hidden.
      if (isCellsReady()) {
        // vertical
        if (cellOne.getView() != null && cellTwo.getView() != null && cellThree.getView() != null && cellFour.getView() != null) {
          cellOne.getView().setVisibility(View.VISIBLE);
          cellTwo.getView().setVisibility(View.VISIBLE);
          cellThree.getView().setVisibility(View.VISIBLE);
          cellFour.getView().setVisibility(View.GONE);
          ConstraintSet constraints4 = new ConstraintSet();
          constraints4.clone(containerLayout);
          constraints4.connect(R.id.cellFragment1, 6, R.id.constraintLayoutContainer, 6); // START
          constraints4.connect(R.id.cellFragment1, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints4.connect(R.id.cellFragment1, 2, R.id.cellFragment2, 1); // RIGHT
          constraints4.connect(R.id.cellFragment1, 7, R.id.cellFragment2, 6); // END
          constraints4.connect(R.id.cellFragment1, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints4.connect(R.id.cellFragment1, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints4.connect(R.id.cellFragment2, 6, R.id.cellFragment1, 7); // START
          constraints4.connect(R.id.cellFragment2, 1, R.id.cellFragment1, 2); // LEFT
          constraints4.connect(R.id.cellFragment2, 2, R.id.cellFragment3, 1); // RIGHT
          constraints4.connect(R.id.cellFragment2, 7, R.id.cellFragment3, 6); // END
          constraints4.connect(R.id.cellFragment2, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints4.connect(R.id.cellFragment2, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints4.connect(R.id.cellFragment3, 6, R.id.cellFragment2, 7); // START
          constraints4.connect(R.id.cellFragment3, 1, R.id.cellFragment2, 2); // LEFT
          constraints4.connect(R.id.cellFragment3, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints4.connect(R.id.cellFragment3, 7, R.id.constraintLayoutContainer, 7); // END
          constraints4.connect(R.id.cellFragment3, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints4.connect(R.id.cellFragment3, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints4.applyTo(containerLayout);
          int marginPx = DisplayUtils.dpToPx(1, getResources()); // 1dp margin
          ViewGroup.MarginLayoutParams vlp1 =
              (ViewGroup.MarginLayoutParams) cellOne.getView().getLayoutParams();
          vlp1.setMargins(marginPx, marginPx, marginPx, marginPx);
          cellOne.getView().setLayoutParams(vlp1);
          ViewGroup.MarginLayoutParams vlp2 =
              (ViewGroup.MarginLayoutParams) cellTwo.getView().getLayoutParams();
          // Columns two and three have no left margin, so each inner gap is 1 dp.
          vlp2.setMargins(0, marginPx, marginPx, marginPx);
          cellTwo.getView().setLayoutParams(vlp2);
          ViewGroup.MarginLayoutParams vlp3 =
              (ViewGroup.MarginLayoutParams) cellThree.getView().getLayoutParams();
          vlp3.setMargins(0, marginPx, marginPx, marginPx);
          cellThree.getView().setLayoutParams(vlp3);
          // move a fragment's data if another cell is selected
          boolean keepActive = false;
          if (activeCell != null
              && activeCell != cellOne
              && activeCell != cellTwo
              && activeCell != cellThree
              && !annotationMode) {
            ImageHolder cellOneData = cellImageMap.get(cellOne);
            ImageHolder cellTwoData = cellImageMap.get(activeCell);
            if (cellOneData != null) cellImageMap.put(activeCell, cellOneData);
            if (cellTwoData != null) cellImageMap.put(cellOne, cellTwoData);
            CellSettings swap = cellOne.settings;
            cellOne.applySettings(activeCell.settings);
            activeCell.applySettings(swap);
            activeCellIndex = cellOne.getId();
            loadCellImage(cellOne);
          } else {
            keepActive = true;
            cellOne.applySettings(cellOne.settings);
          }
          cellTwo.applySettings(cellTwo.settings);
          cellThree.applySettings(cellThree.settings);
          cellOne.restoreImageMatrix();
          cellTwo.restoreImageMatrix();
          cellThree.restoreImageMatrix();
          List<CellFragment> includedCells = new ArrayList<>();
          includedCells.add(cellOne);
          includedCells.add(cellTwo);
          includedCells.add(cellThree);
          updateCellList(includedCells, keepActive);
        }
      }
    } else if (argCount == LayoutType.LAYOUT_FOUR.count) {
      // A 2 by 2 grid: cellOne top-left, cellTwo top-right, cellThree bottom-left, cellFour
      // bottom-right.
      if (isCellsReady()) {
        if (cellOne.getView() != null && cellTwo.getView() != null && cellThree.getView() != null && cellFour.getView() != null) {
          cellOne.getView().setVisibility(View.VISIBLE);
          cellTwo.getView().setVisibility(View.VISIBLE);
          cellThree.getView().setVisibility(View.VISIBLE);
          cellFour.getView().setVisibility(View.VISIBLE);
          ConstraintSet constraints5 = new ConstraintSet();
          constraints5.clone(containerLayout);
          constraints5.connect(R.id.cellFragment1, 6, R.id.constraintLayoutContainer, 6); // START
          constraints5.connect(R.id.cellFragment1, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints5.connect(R.id.cellFragment1, 2, R.id.cellFragment2, 1); // RIGHT
          constraints5.connect(R.id.cellFragment1, 7, R.id.cellFragment2, 6); // END
          constraints5.connect(R.id.cellFragment1, 4, R.id.cellFragment3, 3); // BOTTOM
          constraints5.connect(R.id.cellFragment1, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints5.connect(R.id.cellFragment2, 6, R.id.cellFragment1, 7); // START
          constraints5.connect(R.id.cellFragment2, 1, R.id.cellFragment1, 2); // LEFT
          constraints5.connect(R.id.cellFragment2, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints5.connect(R.id.cellFragment2, 7, R.id.constraintLayoutContainer, 7); // END
          constraints5.connect(R.id.cellFragment2, 4, R.id.cellFragment4, 3); // BOTTOM
          constraints5.connect(R.id.cellFragment2, 3, R.id.constraintLayoutContainer, 3); // TOP
          constraints5.connect(R.id.cellFragment3, 6, R.id.constraintLayoutContainer, 6); // START
          constraints5.connect(R.id.cellFragment3, 1, R.id.constraintLayoutContainer, 1); // LEFT
          constraints5.connect(R.id.cellFragment3, 2, R.id.cellFragment4, 1); // RIGHT
          constraints5.connect(R.id.cellFragment3, 7, R.id.cellFragment4, 6); // END
          constraints5.connect(R.id.cellFragment3, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints5.connect(R.id.cellFragment3, 3, R.id.cellFragment1, 4); // TOP
          constraints5.connect(R.id.cellFragment4, 6, R.id.cellFragment3, 7); // START
          constraints5.connect(R.id.cellFragment4, 1, R.id.cellFragment3, 2); // LEFT
          constraints5.connect(R.id.cellFragment4, 2, R.id.constraintLayoutContainer, 2); // RIGHT
          constraints5.connect(R.id.cellFragment4, 7, R.id.constraintLayoutContainer, 7); // END
          constraints5.connect(R.id.cellFragment4, 4, R.id.constraintLayoutContainer, 4); // BOTTOM
          constraints5.connect(R.id.cellFragment4, 3, R.id.cellFragment2, 4); // TOP
          constraints5.applyTo(containerLayout);
          int marginPx = DisplayUtils.dpToPx(1, getResources()); // 1dp margin
          ViewGroup.MarginLayoutParams fglp1 =
              (ViewGroup.MarginLayoutParams) cellOne.getView().getLayoutParams();
          fglp1.setMargins(marginPx, marginPx, marginPx, marginPx);
          cellOne.getView().setLayoutParams(fglp1);
          ViewGroup.MarginLayoutParams fglp2 =
              (ViewGroup.MarginLayoutParams) cellTwo.getView().getLayoutParams();
          // Margins are left out on the sides that face a neighbour: cellTwo has no left,
          // cellThree no top, and cellFour neither, so every inner gap is 1 dp.
          fglp2.setMargins(0, marginPx, marginPx, marginPx);
          cellTwo.getView().setLayoutParams(fglp2);
          ViewGroup.MarginLayoutParams fglp3 =
              (ViewGroup.MarginLayoutParams) cellThree.getView().getLayoutParams();
          fglp3.setMargins(marginPx, 0, marginPx, marginPx);
          cellThree.getView().setLayoutParams(fglp3);
          ViewGroup.MarginLayoutParams fglp4 =
              (ViewGroup.MarginLayoutParams) cellFour.getView().getLayoutParams();
          fglp4.setMargins(0, 0, marginPx, marginPx);
          cellFour.getView().setLayoutParams(fglp4);
          // move a fragment's data if another cell is selected
          boolean keepActive = false;
          if (activeCell != null
              && activeCell != cellOne
              && activeCell != cellTwo
              && activeCell != cellThree
              && activeCell != cellFour
              && !annotationMode) {
            ImageHolder cellOneData = cellImageMap.get(cellOne);
            ImageHolder cellTwoData = cellImageMap.get(activeCell);
            if (cellOneData != null) cellImageMap.put(activeCell, cellOneData);
            if (cellTwoData != null) cellImageMap.put(cellOne, cellTwoData);
            CellSettings swap = cellOne.settings;
            cellOne.applySettings(activeCell.settings);
            activeCell.applySettings(swap);
            activeCellIndex = cellOne.getId();
            loadCellImage(cellOne);
          } else {
            keepActive = true;
            cellOne.applySettings(cellOne.settings);
          }
          cellTwo.applySettings(cellTwo.settings);
          cellThree.applySettings(cellThree.settings);
          cellFour.applySettings(cellFour.settings);
          cellOne.restoreImageMatrix();
          cellTwo.restoreImageMatrix();
          cellThree.restoreImageMatrix();
          cellFour.restoreImageMatrix();
          List<CellFragment> includedCells = new ArrayList<>();
          includedCells.add(cellOne);
          includedCells.add(cellTwo);
          includedCells.add(cellThree);
          includedCells.add(cellFour);
          // All four cells are listed for the strip highlights.
          updateCellList(includedCells, keepActive);
        }
      }
    }
    // A non-empty pending map takes the place of the map cleared at the top, as the same object
    // and not a copy.
    if (pendingSeriesMap != null && !pendingSeriesMap.isEmpty()) {
      seriesByIndex = pendingSeriesMap;
    }
    // use active cell to find Series to get image date
    if (activeCell != null) {
      // The active cell captured at the start is reloaded, which refreshes its border and MPR
      // decision.
      loadCellImage(activeCell);
    }

    // The cells get the selected slices for the new layout last, after constraints and assignments
    // are settled.
    refreshCells(null, null);
  }

  public void onCellReady() {
    // Only the first full load after inflation does work; later calls return at once.
    if (!pendingLoad) return;
    // Each call reassigns every series whose cell is ready and skips the rest; if any needed cell
    // is not active, the layout waits for a later call.
    boolean isReady = true;
    // Series beyond the fourth fall to the default branch and are never assigned.
    for (int i = 0; i < seriesList.size(); i++) {
      CellFragment cell = null;
      ElementColor color = ElementColor.NONE;
      // Series 0 to 3 go to cells one to four with fixed colours BLUE, YELLOW, GREEN and RED.
      // Example: two series with only cellOne active assign cellOne and mark the load as not
      // ready.
      switch (i) {
        case 0:
          {
            cell = cellOne;
            if (cell != null && cell.active) {
              color = ElementColor.BLUE;
            } else {
              isReady = false;
              continue;
            }
            break;
          }
        case 1:
          {
            cell = cellTwo;
            if (cell != null && cell.active) {
              color = ElementColor.YELLOW;
            } else {
              isReady = false;
              continue;
            }
            break;
          }
        case 2:
          {
            cell = cellThree;
            if (cell != null && cell.active) {
              color = ElementColor.GREEN;
            } else {
              isReady = false;
              continue;
            }
            break;
          }
        case 3:
          {
            cell = cellFour;
            if (cell != null && cell.active) {
              color = ElementColor.RED;
            } else {
              isReady = false;
              continue;
            }
            break;
          }
        default:
          continue;
      }
      setCellSeries(cell, i, color);
    }
    // Reached when all needed cells are active, including when the series list is empty.
    if (isReady) {
      displayLayout(layoutId);
      // The loading indicator is hidden before the series check, so an error below still clears
      // it.
      pageBinding.viewerActivity.listener.onHideLoading();
      List<Slice> selectedSeries = getSelectedSeries();
      // The image count adds up the slices of every series, not only the visible ones.
      int imageCount = 0;
      for (Series series : seriesList) {
        imageCount += series.slices.size();
      }

      Slice imageSeries = selectedSeries.isEmpty() ? null : selectedSeries.get(0);
      // With no visible slice an error is shown and pendingLoad stays true, so a later call runs
      // the whole pass again.
      if (imageSeries == null && pendingLoad) {
        Resources res = getResources();
        showError(new AppException(res.getString(R.string.error_no_series), AppException.DisplayMode.SHOW_PRODUCTION));
        return;
      }
      // The first visible slice's modality is reported with the total image count.
      if (imageSeries != null) {
        pageBinding.viewerActivity.listener.onExamOpened(imageSeries.modality, imageCount);
      }

      // Clearing the flag here turns later calls into no-ops, and the refresh then pushes the
      // final selection to the cells.
      pendingLoad = false;
      refreshCells(null, null);
    }
  }
}
