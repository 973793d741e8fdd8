/*
 * Builds a drawing toolbar over a PaintView, with three tool buttons, a close button, a color
 * wheel that opens a color list and a thickness icon that opens a thickness list. The selected
 * tool, color and thickness are taken first from saved instance state, then from fragment
 * arguments, then from fixed defaults. Each change is pushed to the PaintView and reported to the
 * host activity through PresenterListener. refreshPaintTools re-syncs the icon tints and the
 * PaintView from the three selected fields. onAttach must see a host that implements
 * PresenterListener, and restoreState needs the views that onCreateView creates.
 */
package app.ui.paint;

import com.ixrivan.imaiosdicomviewer.R;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.ixrivan.imaiospresenterandroid.paint.ColorWheelView;
import fr.ixrivan.imaiospresenterandroid.paint.PaintView;

import app.util.DisplayUtils;

import app.paint.toolbar.ColorAdapter;
import app.paint.toolbar.PaintColor;
import app.paint.toolbar.Thickness;
import app.paint.toolbar.ThicknessAdapter;
import app.paint.toolbar.ToolType;

public class PaintFragment extends Fragment {

    /**
     * Null until onCreateView or restoreState sets them; refreshPaintTools and onSaveInstanceState
     * dereference all three, so they must be resolved before those run.
     */
    public PaintColor      selectedColor     = null;
    public Thickness       selectedThickness = null;
    public ToolType        selectedTool      = null;
    /**
     * Assigned in onAttach from the host context; every setter and button handler calls it
     * directly.
     */
    public PresenterListener presenterListener;
    /**
     * Point handed to paintView.setTarget whenever the target tool is active; 0 unless arguments
     * or restoreState supply values.
     */
    public Float           centerX = 0f;
    public Float           centerY = 0f;
    /**
     * -1 marks "no height given" and is replaced in onCreateView; with arguments present, a
     * missing "barHeight" key reads as 0 instead, so the fallback does not apply.
     */
    public int             barHeight = -1;
    public int             backgroundColor = Color.BLACK;
    public PaintView       paintView;
    public ThicknessAdapter thicknessAdapter;

    /** UI **/
    public Button buttonClose;
    public ImageView buttonTarget;
    public ImageView buttonEraser;
    public ImageView buttonPencil;
    public ImageView thicknessImage;
    public RecyclerView colorRecyclerView;
    public RecyclerView thicknessRecyclerView;
    public ColorWheelView colorWheel;
    public CardView colorCardView;
    public CardView thicknessCardView;
    public RelativeLayout relativeLayoutBar;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Thickness defaultThickness = Thickness.T2;
        ToolType defaultTool = ToolType.PENCIL;
        PaintColor defaultColor = PaintColor.RED;

        // Saved state is read before arguments, and the later null checks skip fields already set,
        // so saved state wins: a saved ERASER beats a "paintTool" argument of PENCIL.
        if(savedInstanceState != null){
            this.selectedTool      = ToolType.fromCode(savedInstanceState.getInt("selectedPaintTool", defaultTool.code));
            this.selectedColor     = PaintColor.fromCode(savedInstanceState.getInt("selectedColor", defaultColor.code));
            this.selectedThickness = Thickness.fromCode(savedInstanceState.getInt("selectedThickness", defaultThickness.code));
        }

        rootView = inflater.inflate(R.layout.presenter_fragment, null);
        Bundle bundle = getArguments();

        if(bundle != null) {
            centerX = bundle.getFloat("centerX");
            centerY = bundle.getFloat("centerY");
            barHeight = bundle.getInt("barHeight");
            // When arguments exist this key must hold a string Color.parseColor accepts, such as
            // "#RRGGBB", or the call throws.
            backgroundColor = Color.parseColor(bundle.getString("backgroundColor"));
        }

        // Fallback order for each of the three fields is saved state, then the argument, then the
        // default; a missing argument key also yields the default through getInt's default value.
        if(this.selectedColor == null){
            this.selectedColor = defaultColor;
            if(bundle != null){
                this.selectedColor = PaintColor.fromCode(bundle.getInt("colorPaintTool", defaultColor.code));
            }
        }

        if(this.selectedThickness == null){
            this.selectedThickness = defaultThickness;
            if(bundle != null){
                this.selectedThickness = Thickness.fromCode(bundle.getInt("thicknessPaintTool", defaultThickness.code));
            }
        }

        if(this.selectedTool == null){
            this.selectedTool = defaultTool;
            if(bundle != null){
                this.selectedTool = ToolType.fromCode(bundle.getInt("paintTool", defaultTool.code));
            }
        }

        buttonClose     = rootView.findViewById(R.id.buttonClose);
        buttonTarget    = rootView.findViewById(R.id.buttonTarget);
        buttonEraser    = rootView.findViewById(R.id.buttonEraser);
        buttonPencil    = rootView.findViewById(R.id.buttonPencil);
        thicknessImage  = rootView.findViewById(R.id.imageViewThickness);
        // Starts grey; the refreshPaintTools call at the end of this method clears the grey when
        // the tool uses thickness.
        thicknessImage.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
        colorRecyclerView = rootView.findViewById(R.id.recyclerViewColor);
        thicknessRecyclerView = rootView.findViewById(R.id.recyclerViewThickness);
        colorWheel        = rootView.findViewById(R.id.colorWheelView);
        colorCardView     = rootView.findViewById(R.id.cardViewColor);
        thicknessCardView = rootView.findViewById(R.id.cardViewThickness);
        paintView         = rootView.findViewById(R.id.paintView);
        relativeLayoutBar = rootView.findViewById(R.id.relativeLayoutBar);

        // Only reached with -1 when no arguments were given; DisplayUtils converts 56 dp to pixels
        // for this screen.
        if(barHeight == -1){
            barHeight = DisplayUtils.dpToPx(56, getResources());
        }
        // Must follow the findViewById calls, since it reads relativeLayoutBar's layout params.
        applyBarLayout();

        LinearLayoutManager colorlayoutManager = new LinearLayoutManager(getContext());
        colorlayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(colorlayoutManager);
        colorRecyclerView.setHasFixedSize(true);

        ColorAdapter colorAdapter = new ColorAdapter(this);
        colorRecyclerView.setAdapter(colorAdapter);

        LinearLayoutManager thicknesslayoutManager = new LinearLayoutManager(getContext());
        thicknesslayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        thicknessRecyclerView.setLayoutManager(thicknesslayoutManager);
        thicknessRecyclerView.setHasFixedSize(true);

        // Gets the starting thickness; setThickness later keeps the adapter's selectedIndex in
        // step.
        thicknessAdapter = new ThicknessAdapter(this, selectedThickness);
        thicknessRecyclerView.setAdapter(thicknessAdapter);

        // The initial color shown here can be replaced by null in refreshPaintTools for tools that
        // are not freehand.
        colorWheel.setColorPaintTool(selectedColor);
        colorWheel.setOnClickListener(new ColorClickListener());
        thicknessImage.setOnClickListener(new ThicknessClickListener());

        // Each tool handler follows the same order: set selectedTool, close both cards, re-sync
        // through refreshPaintTools, then notify the host.
        buttonTarget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToolType tool = ToolType.TARGET;
                // Toggle PaintTool Target
                selectedTool = tool;
                thicknessCardView.setVisibility(View.GONE);
                colorCardView.setVisibility(View.GONE);
                refreshPaintTools();
                paintView.setTarget(centerX, centerY);
                presenterListener.onToolChanged(tool);
            }
        });

        buttonPencil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToolType tool = ToolType.PENCIL;
                // Toggle PaintTool pencil
                selectedTool = tool;
                thicknessCardView.setVisibility(View.GONE);
                colorCardView.setVisibility(View.GONE);
                // Clear the target
                paintView.targetX = null;
                paintView.targetY = null;
                paintView.invalidate();
                refreshPaintTools();
                presenterListener.onToolChanged(tool);
            }
        });

        buttonEraser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToolType tool = ToolType.ERASER;
                // Toogle to eraser
                selectedTool = tool;
                thicknessCardView.setVisibility(View.GONE);
                colorCardView.setVisibility(View.GONE);
                // Clear the target
                paintView.targetX = null;
                paintView.targetY = null;
                paintView.invalidate();
                refreshPaintTools();
                presenterListener.onToolChanged(tool);
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenterListener.onCloseRequested();
            }
        });

        // Returning true consumes touches on the bar so they stop there, while both cards are
        // closed.
        relativeLayoutBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                thicknessCardView.setVisibility(View.GONE);
                colorCardView.setVisibility(View.GONE);
                return true;
            }
        });
        // Returning false lets the PaintView handle the same touch itself, so drawing still works
        // while any open card is closed.
        paintView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                thicknessCardView.setVisibility(View.GONE);
                colorCardView.setVisibility(View.GONE);
                return false;
            };
        });

        // Applies the resolved tool, color and thickness to the tints and the PaintView before the
        // view is shown.
        refreshPaintTools();
        return rootView;
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones onCreateView reads back, and each code round-trips through the
        // matching fromCode.
        outState.putInt("selectedPaintTool", selectedTool.code);
        outState.putInt("selectedColor", selectedColor.code);
        outState.putInt("selectedThickness", selectedThickness.code);
    }

    /**
     * Needs the views from onCreateView. setColor and setThickness each report to
     * presenterListener, so a restore also sends onColorChanged and onThicknessChanged back to the
     * host; backgroundColor is left as it is.
     */
    public void restoreState(float centerX, float centerY, int barHeight, ToolType tool, PaintColor color, Thickness thickness) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.barHeight = barHeight;
        applyBarLayout();
        this.selectedTool = tool;
        setColor(color);
        setThickness(thickness);
        refreshPaintTools();
    }

    /**
     * Reads only the three selected fields and centerX/centerY, so it can be called again at any
     * time to bring the views back in step.
     */
    public final void refreshPaintTools() {
        // Greys the icon for tools without thickness, and clears the grey for the others.
        if(!selectedTool.usesThickness){
            thicknessImage.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            thicknessImage.clearColorFilter();
        }

        // For tools that are not freehand the wheel is given null, while the PaintView still
        // receives the real selectedColor.
        colorWheel.setColorPaintTool(!selectedTool.isFreehand ? null : selectedColor);
        paintView.setColorPaintTool(selectedColor);
        paintView.setPaintTool(selectedTool);
        paintView.setThicknessPaintTool(selectedThickness);

        // Tints the active tool's button colorPrimary and the other two light grey; any other
        // ToolType value leaves the button tints as they were.
        switch(selectedTool){
            case PENCIL:
                buttonPencil.setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
                buttonTarget.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                buttonEraser.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ERASER:
                buttonEraser.setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
                buttonTarget.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                buttonPencil.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case TARGET:
                buttonTarget.setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
                buttonEraser.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                buttonPencil.setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
                // Re-places the marker at centerX/centerY on every refresh while the target tool
                // is active.
                paintView.setTarget(centerX, centerY);
                break;
        }
    }

    /**
     * Does not check the current tool, so a color set while a non-freehand tool is active still
     * shows on the wheel until the next refreshPaintTools.
     */
    public void setColor(PaintColor color) {
        selectedColor = color;
        colorWheel.setColorPaintTool(selectedColor);
        colorCardView.setVisibility(View.GONE);
        paintView.setColorPaintTool(selectedColor);
        presenterListener.onColorChanged(color);
    }

    public void setThickness(Thickness thickness) {
        selectedThickness = thickness;
        thicknessCardView.setVisibility(View.GONE);
        paintView.setThicknessPaintTool(selectedThickness);
        // Marks the matching position. If no entry matches, selectedIndex keeps its old value.
        for (int i = 0; i < thicknessAdapter.thicknesses.length; i++) {
            if (thicknessAdapter.thicknesses[i] == thickness) {
                thicknessAdapter.selectedIndex = i;
            }
        }
        // Rebinds every row so the old highlight is cleared along with the new one drawn.
        thicknessAdapter.notifyDataSetChanged();
        presenterListener.onThicknessChanged(thickness);
    }

    /**
     * Opens the color card only for freehand tools and closes the thickness card, so at most one
     * card is open.
     */
    public class ColorClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if(!selectedTool.isFreehand){
                return;
            }
            thicknessCardView.setVisibility(View.GONE);
            colorCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the thickness card only for tools whose usesThickness is set, closing the color card
     * first.
     */
    public class ThicknessClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if(!selectedTool.usesThickness){
                return;
            }
            thicknessCardView.setVisibility(View.VISIBLE);
            colorCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host activity; the fragment calls back on every tool, color and thickness
     * change and on the close button.
     */
    public interface PresenterListener {
        void onCloseRequested();
        void onToolChanged(ToolType tool);
        void onColorChanged(PaintColor color);
        void onThicknessChanged(Thickness thickness);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rethrows with a message naming the context so a host missing the interface fails at
        // attach time, not on the first click.
        try {
            presenterListener = (PresenterListener) context;
        }
        catch (ClassCastException e){
            throw new ClassCastException(context + " must implement PresenterFragment.PresenterListener");
        }
    }

    /**
     * Sets the bar's height from barHeight in pixels and paints it with backgroundColor; called
     * from onCreateView and restoreState after either value changes.
     */
    public final void applyBarLayout(){
        ViewGroup.LayoutParams params = relativeLayoutBar.getLayoutParams();
        params.height = barHeight;
        relativeLayoutBar.setLayoutParams(params);
        relativeLayoutBar.setBackgroundColor(backgroundColor);
    }

}
