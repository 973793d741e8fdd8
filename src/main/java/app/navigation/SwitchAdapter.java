/*
 * RecyclerView adapter for a segmented row of SwitchItem toggles owned by a NavigationFragment.
 * selectedIndex and defaultIndex store item positions from getPosition, which the shape choice
 * treats as running from 1 to items.length; they are not array indexes. The selected item is drawn
 * on a blue shape with its on icon, and the others on white with icon and tint chosen by
 * isChecked. Only checked items get a click listener. SwitchClickListener and toggleItem change
 * the state, rebind the rows, and pass the position and label to host.selectOption.
 */
package app.navigation;

import com.ixrivan.imaiosdicomviewer.R;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DisplayUtils;

public class SwitchAdapter extends RecyclerView.Adapter<SwitchAdapter.SwitchViewHolder> {

    public NavigationFragment host;
    /**
     * Holds a SwitchItem position, not an index into items.
     */
    public int selectedIndex;
    public SwitchItem[] items;
    /**
     * The position that selection returns to when toggleItem switches off the selected item.
     */
    public int defaultIndex;

    /**
     * Passed with every selection to host.selectOption.
     */
    public String       label;

    public SwitchAdapter(SwitchItem[] items, int selected, NavigationFragment host, String label) {
        this.items = items;
        this.selectedIndex = selected;
        this.defaultIndex = selected;
        this.host = host;
        this.label = label;
    }

    @Override
    public SwitchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.switch_element, viewGroup, false);
        return new SwitchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SwitchViewHolder switchViewHolder, final int i) {

        boolean checked = items[i].isChecked();
        int icon = items[i].getOnIcon();

        // The selected item always shows its on icon with no tint, whether or not it is checked.
        if (items[i].getPosition() == selectedIndex) {
            // Before Lollipop the icon is decoded into a bitmap instead of being loaded as a
            // drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                switchViewHolder.icon.setImageDrawable(host.getActivity().getResources().getDrawable(icon));
            } else {
                Bitmap bm = BitmapFactory.decodeResource(host.getActivity().getResources(), icon);
                switchViewHolder.icon.setImageBitmap(bm);
            }
            // The edge shape depends on position: 1 gets the left-rounded shape and items.length
            // the right-rounded one. With three items, positions 1 and 3 are rounded and position
            // 2 is square.
            if (selectedIndex == 1)
                switchViewHolder.container.setBackground(host.getResources().getDrawable(R.drawable.left_rounded_blue_shape));
            else if (selectedIndex == items.length)
                switchViewHolder.container.setBackground(host.getResources().getDrawable(R.drawable.right_rounded_blue_shape));
            else
                switchViewHolder.container.setBackground(host.getResources().getDrawable(R.drawable.blue_shape));
            // Both branches set the row height to 37 dp converted to pixels.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(37, host.getResources()));
            params.setMargins(0, 0, 0, 0);
            switchViewHolder.container.setLayoutParams(params);

            ImageViewCompat.setImageTintList(switchViewHolder.icon, null);

        } else {
            // Unselected checked items show the on icon tinted in the primary colour; unchecked
            // items show the off icon tinted light grey.
            if (!checked)
                icon = items[i].getOffIcon();
            switchViewHolder.icon.setImageDrawable(host.getActivity().getResources().getDrawable(icon));
            if (checked)
                ImageViewCompat.setImageTintList(switchViewHolder.icon, ColorStateList.valueOf(host.getResources().getColor(R.color.colorPrimary)));
            else
                ImageViewCompat.setImageTintList(switchViewHolder.icon, ColorStateList.valueOf(host.getResources().getColor(R.color.colorLightGray)));
            // The white shape chosen just below replaces this background colour.
            switchViewHolder.container.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(37, host.getResources()));

            if (items[i].getPosition() == 1)
                switchViewHolder.container.setBackground(host.getResources().getDrawable(R.drawable.left_rounded_white_shape));
            else if (items[i].getPosition() == items.length)
                switchViewHolder.container.setBackground(host.getResources().getDrawable(R.drawable.right_rounded_white_shape));
            else
                switchViewHolder.container.setBackground(host.getResources().getDrawable(R.drawable.white_shape));
            switchViewHolder.container.setLayoutParams(params);

        }

        // Only checked items respond to taps; unchecked items are made not clickable, so they
        // cannot be selected.
        if (items[i].isChecked()) {
            switchViewHolder.container.setClickable(true);
            switchViewHolder.container.setOnClickListener(new SwitchClickListener(this,i));
        }
        else {
            switchViewHolder.container.setClickable(false);
        }

    }

    @Override
    public int getItemCount() {
        return this.items.length;
    }

    static public class SwitchViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public View container;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageViewSwitchIcon);
            container = itemView.findViewById(R.id.relativeView);
        }

    }

    /**
     * index is an array index into items, unlike selectedIndex. Switching off the selected item
     * moves the selection back to defaultIndex and reports it to the host with its suppressLayout
     * flag; in every other case the rows are only redrawn.
     */
    public void toggleItem(int index, boolean on) {
        SwitchItem item = items[index];
        item.setChecked(on);
        if (!on && selectedIndex == item.getPosition()) {
            selectedIndex = defaultIndex;
            this.notifyDataSetChanged();
            host.selectOption(selectedIndex, label, host.suppressLayout, "disable annotations");
        } else {
            notifyDataSetChanged();
        }
    }

}
