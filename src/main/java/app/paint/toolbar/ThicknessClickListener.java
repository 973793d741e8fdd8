/*
 * Handles a tap on one thickness row: highlights the tapped view at once, records the bind-time
 * position as the adapter's selection, reports the thickness to the controller and calls
 * notifyDataSetChanged, which rebinds every row and clears the old highlight.
 */
package app.paint.toolbar;

import android.view.View;

public class ThicknessClickListener implements View.OnClickListener {

    public final ThicknessAdapter owner;

    public final ThicknessAdapter.ThicknessViewHolder holder;

    public final int position;

    public final Thickness thickness;

    @Override
    public void onClick(final View v)
    {
        holder.thicknessView.setSelectView(true);
        owner.selectedIndex = position;

        owner.controller.setThickness(thickness);
        owner.notifyDataSetChanged();
    }

    public ThicknessClickListener(final ThicknessAdapter owner, final ThicknessAdapter.ThicknessViewHolder holder,
                                  final int position, final Thickness thickness) {
        this.owner = owner;
        this.holder = holder;
        this.position = position;
        this.thickness = thickness;
    }
}
