/*
 * Lists every Thickness as a ThicknessRectView and highlights the row at selectedIndex. The
 * constructor picks the starting row by matching defaultValue. A tap goes through
 * ThicknessClickListener, which moves selectedIndex, passes the thickness to PaintFragment and
 * rebinds all rows so only the new row stays highlighted.
 */
package app.paint.toolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.paint.PaintFragment;
import com.ixrivan.imaiosdicomviewer.R;
import fr.ixrivan.imaiospresenterandroid.paint.ThicknessRectView;

public class ThicknessAdapter extends RecyclerView.Adapter<ThicknessAdapter.ThicknessViewHolder> {

    /**
     * Index 1 (T2) remains selected when defaultValue is null or matches no constant.
     */
    public int selectedIndex = 1;

    public Thickness[] thicknesses = Thickness.values();

    public PaintFragment controller;

    @Override
    public ThicknessViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thickness_element, parent, false);
        return new ThicknessViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ThicknessViewHolder holder, final int position)
    {
        final Thickness thickness = thicknesses[position];

        holder.thicknessView.setThicknessPaintTool(thickness);
        // The highlight is set on every bind, true or false, so a recycled view never keeps the
        // state of its previous position.
        holder.thicknessView.setSelectView(selectedIndex == position);

        holder.thicknessView.setOnClickListener(new ThicknessClickListener(this, holder, position, thickness));
    }

    @Override
    public int getItemCount()
    {
        return thicknesses.length;
    }

    public static class ThicknessViewHolder extends RecyclerView.ViewHolder {

        public ThicknessRectView thicknessView;

        public ThicknessViewHolder(View view)
        {
            super(view);

            thicknessView = (ThicknessRectView) view.findViewById(R.id.thicknessRectView);
        }
    }

    public ThicknessAdapter(final PaintFragment controller, final Thickness defaultValue)
    {
        this.controller = controller;
        for (int i = 0; i < thicknesses.length; i++)
            if (thicknesses[i] == defaultValue)
                selectedIndex = i;
    }
}
