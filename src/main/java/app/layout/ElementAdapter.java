/*
 * Binds a list of image holders into RecyclerView cells. Each cell shows its thumbnail, and a
 * series icon when the holder has more than one image. Flipped items that are among the selected
 * positions also get a small colored dot in one corner of the cell. The corner depends on
 * layoutType and on the item's place in selectedPositions. Each bound cell gets a
 * DragTouchListener, which writes dragPosition back to this adapter when a mostly vertical swipe
 * starts a drag.
 */
package app.layout;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.GestureDetectorCompat;
import com.ixrivan.imaiosdicomviewer.R;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageHolder;
import common.constraint.ConstraintSetBuilder;

import java.util.ArrayList;
import java.util.List;

public class ElementAdapter extends RecyclerView.Adapter {

    public Activity activity;
    /**
     * Holds ImageHolder index values in selection order, not adapter positions; that order picks
     * the corner each dot goes to.
     */
    public List<Integer> selectedPositions = new ArrayList<>();

    /**
     * Holds a LayoutType count id and is compared with those ints, not with enum constants.
     */
    public int layoutType;
    /**
     * DragTouchListener sets this to the adapter position of the cell whose drag just started.
     */
    public int dragPosition;

    public List<ImageHolder> items;

    public ElementAdapter(List<ImageHolder> itemList, int layoutType, Activity activity) {
        items = itemList;
        this.layoutType = layoutType;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Drops the items when the layout fragment is destroyed. */
    public void release() {
        // Swaps in a new empty list rather than clearing the shared one, so the caller's list
        // keeps its contents while getItemCount becomes zero.
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_element, parent, false);
        return new ElementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ElementViewHolder holder = (ElementViewHolder) viewHolder;

        // Each bind makes a new detector feeding the vertical-swipe listener and hands it to the
        // touch listener below.
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new VerticalScrollListener());
        ElementColor color = items.get(position).color;

        // Reset on every bind because holders are recycled, so a dot shown for an earlier item
        // must not stay visible.
        holder.circleView.setVisibility(View.GONE);

        // NONE carries -1 as its circle resource, so it is never applied as a background.
        if (color != ElementColor.NONE){
            holder.circleView.setBackgroundResource(color.circleRes);
        }

        int layer = color.layer;

        // Only flipped items whose index is selected can get a dot; for all others it stays
        // hidden.
        if (items.get(position).flipped){
            // In the single-cell layout the dot is positioned at the top left, but its visibility
            // is never switched on here, so it stays hidden.
            if (layoutType == LayoutType.LAYOUT_ONE.count){
                if (selectedPositions.contains(items.get(position).index))
                    constrainLeftTop(holder);
            } else if (layoutType == LayoutType.LAYOUT_TWO_H.count){
                if (selectedPositions.contains(items.get(position).index)){
                    holder.circleView.setVisibility(View.VISIBLE);
                    // The dot is made visible before placement. A third or later selection keeps
                    // whatever constraints the dot already had.
                    int index = indexOfSelected(items.get(position).index);

                    // With two stacked cells, the first selection goes top left and the second
                    // bottom left.
                    if (index == 0) constrainLeftTop(holder);
                    if (index == 1) constrainLeftBottom(holder);
                }
            } else if (layoutType == LayoutType.LAYOUT_TWO_V.count){
                if (selectedPositions.contains(items.get(position).index)){
                    holder.circleView.setVisibility(View.VISIBLE);
                    int index = indexOfSelected(items.get(position).index);

                    // With two side-by-side cells, the first selection goes top left and the
                    // second top right.
                    if (index == 0) constrainLeftTop(holder);
                    if (index == 1) constrainRightTop(holder);
                }
            } else if (layoutType == LayoutType.LAYOUT_THREE_H.count){
                if (selectedPositions.contains(items.get(position).index)){
                    holder.circleView.setVisibility(View.VISIBLE);
                    int index = indexOfSelected(items.get(position).index);

                    if (index == 0) constrainLeftTop(holder);
                    // The middle slot is pinned to the left, top and bottom with equal margins,
                    // which centers the dot vertically on the left edge.
                    if (index == 1){
                        ConstraintSet set7 = ConstraintSetBuilder.constraintsFor(holder.circleView, 0);
                        set7.constrainHeight(holder.circleView.getId(), dpToPx(8));
                        set7.constrainWidth(holder.circleView.getId(), dpToPx(8));

                        set7.connect(holder.circleView.getId(), 1, holder.cellLayout.getId(), 1, dpToPx(3));
                        set7.connect(holder.circleView.getId(), 3, holder.cellLayout.getId(), 3, dpToPx(3));
                        set7.connect(holder.circleView.getId(), 4, holder.cellLayout.getId(), 4, dpToPx(3));

                        set7.applyTo(holder.cellLayout);
                    }
                    if (index == 2) constrainLeftBottom(holder);
                }
            } else if (layoutType == LayoutType.LAYOUT_THREE_V.count){
                if (selectedPositions.contains(items.get(position).index)){
                    holder.circleView.setVisibility(View.VISIBLE);
                    int index = indexOfSelected(items.get(position).index);

                    if (index == 0) constrainLeftTop(holder);
                    // The middle slot is pinned to the left, right and top, which centers the dot
                    // horizontally along the top edge.
                    if (index == 1){
                        ConstraintSet set7 = ConstraintSetBuilder.constraintsFor(holder.circleView, 0);
                        set7.constrainHeight(holder.circleView.getId(), dpToPx(8));
                        set7.constrainWidth(holder.circleView.getId(), dpToPx(8));

                        set7.connect(holder.circleView.getId(), 1, holder.cellLayout.getId(), 1, dpToPx(3));
                        set7.connect(holder.circleView.getId(), 2, holder.cellLayout.getId(), 2, dpToPx(3));
                        set7.connect(holder.circleView.getId(), 3, holder.cellLayout.getId(), 3, dpToPx(3));

                        set7.applyTo(holder.cellLayout);
                    }
                    if (index == 2) constrainRightTop(holder);
                }

            } else if (layoutType == LayoutType.LAYOUT_FOUR.count){
                if (selectedPositions.contains(items.get(position).index)){
                    holder.circleView.setVisibility(View.VISIBLE);
                    int index = indexOfSelected(items.get(position).index);

                    // Four cells take the corners in reading order: top left, top right, bottom
                    // left, then bottom right.
                    if (index == 0) constrainLeftTop(holder);

                    if (index == 1) constrainRightTop(holder);

                    if (index == 2) constrainLeftBottom(holder);

                    if (index == 3){
                        ConstraintSet set7 = ConstraintSetBuilder.constraintsFor(holder.circleView, 0);
                        set7.constrainHeight(holder.circleView.getId(), dpToPx(8));
                        set7.constrainWidth(holder.circleView.getId(), dpToPx(8));

                        set7.connect(holder.circleView.getId(), 2, holder.cellLayout.getId(), 2, dpToPx(3));
                        set7.connect(holder.circleView.getId(), 4, holder.cellLayout.getId(), 4, dpToPx(3));
                        set7.applyTo(holder.cellLayout);
                    }
                }
            }
        }

        // Both branches set visibility because holders are reused.
        if(items.get(position).size > 1){
            holder.serieIcon.setVisibility(View.VISIBLE);
        }else {
            holder.serieIcon.setVisibility(View.GONE);
        }

        Bitmap bitmapCorner = items.get(position).bitmap;
        holder.iconImage.setImageBitmap(bitmapCorner);

        // The listener captures this bind's position, so a drag reports the position from the most
        // recent bind of this holder.
        holder.cellLayout.setOnTouchListener(new DragTouchListener(this, gestureDetector, position));

    }

    /**
     * Looks up the thumbnail, dot, series icon and root constraint layout of the cell layout once
     * per holder.
     */
    public static class ElementViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImage, serieIcon;
        public ConstraintLayout cellLayout;
        public View circleView;

        public ElementViewHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.imageViewIconCell);
            circleView = itemView.findViewById(R.id.viewCircle);
            serieIcon = itemView.findViewById(R.id.imageViewIconSerie);
            cellLayout = itemView.findViewById(R.id.constraintLayoutCellElement);
        }
    }

    /**
     * Converts dp to whole pixels by screen density, adding 0.5 before the int cast to round to
     * nearest. At density 2.625, 8 dp gives 21.5, cast to 21, and 3 dp gives 8.375, cast to 8.
     */
    public final int dpToPx(int dp) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5F);
        return px;
    }

    /**
     * Linear search for an item index within selectedPositions, returning -1 when it is absent;
     * with [7, 2, 5], index 5 gives 2. The Integer is unboxed, so values are compared, not
     * references.
     */
    public final int indexOfSelected(int index){
        for (int i=0; i<selectedPositions.size(); i++){
            if (selectedPositions.get(i) == index)
                return i;
        }
        return -1;
    }

    // side ids: 1 left, 2 right, 3 top, 4 bottom
    public final void constrainLeftBottom(ElementViewHolder holder){
        // Pins an 8 dp square dot to the cell's left and bottom edges with 3 dp margins, then
        // applies the set to the cell's own constraint layout.
        ConstraintSet set7 = ConstraintSetBuilder.constraintsFor(holder.circleView, 0);
        set7.constrainHeight(holder.circleView.getId(), dpToPx(8));
        set7.constrainWidth(holder.circleView.getId(), dpToPx(8));

        set7.connect(holder.circleView.getId(), 1, holder.cellLayout.getId(), 1, dpToPx(3));
        set7.connect(holder.circleView.getId(), 4, holder.cellLayout.getId(), 4, dpToPx(3));

        set7.applyTo(holder.cellLayout);
    }

    public final void constrainRightTop(ElementViewHolder holder){
        // Same size and margins, pinned to the right and top edges.
        ConstraintSet set7 = ConstraintSetBuilder.constraintsFor(holder.circleView, 0);
        set7.constrainHeight(holder.circleView.getId(), dpToPx(8));
        set7.constrainWidth(holder.circleView.getId(), dpToPx(8));

        set7.connect(holder.circleView.getId(), 2, holder.cellLayout.getId(), 2, dpToPx(3));
        set7.connect(holder.circleView.getId(), 3, holder.cellLayout.getId(), 3, dpToPx(3));

        set7.applyTo(holder.cellLayout);
    }

    public final void constrainLeftTop(ElementViewHolder holder) {
        // Same size and margins, pinned to the left and top edges.
        ConstraintSet set7 = ConstraintSetBuilder.constraintsFor(holder.circleView, 0);
        set7.constrainHeight(holder.circleView.getId(), dpToPx(8));
        set7.constrainWidth(holder.circleView.getId(), dpToPx(8));

        set7.connect(holder.circleView.getId(), 1, holder.cellLayout.getId(), 1, dpToPx(3));
        set7.connect(holder.circleView.getId(), 3, holder.cellLayout.getId(), 3, dpToPx(3));

        set7.applyTo(holder.cellLayout);
    }

    /**
     * Non-static, so each instance belongs to this adapter; every bind creates a new one.
     */
    public class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning false means the down event alone is never reported as handled, so it cannot
         * start a drag.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * The distances are the scroll since the previous move event, so the test is repeated on
         * every move.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Compares the magnitudes, so only a mostly vertical swipe starts a drag.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

}
