/*
 * Fills a RecyclerView with one ColorRectView per PaintColor constant, in declaration order. A tap
 * on any of them becomes a setColor call on the owning PaintFragment through ColorClickListener.
 * The adapter tracks no selection, so a tap redraws nothing here.
 */
package app.paint.toolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.paint.PaintFragment;
import com.ixrivan.imaiosdicomviewer.R;
import fr.ixrivan.imaiospresenterandroid.paint.ColorRectView;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

    public PaintColor[] colors = PaintColor.values();

    public PaintFragment controller;

    @Override
    public ColorViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_element, parent, false);
        return new ColorViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, final int position)
    {
        final PaintColor color = colors[position];

        holder.colorView.setColorPaintTool(color);

        // A new listener is attached on every bind because recycled holders are rebound to other
        // positions, and each listener must carry the color of its current position.
        holder.colorView.setOnClickListener(new ColorClickListener(this, color));
    }

    @Override
    public int getItemCount()
    {
        return colors.length;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {

        public ColorRectView colorView;

        public ColorViewHolder(View view)
        {
            super(view);

            colorView = (ColorRectView) view.findViewById(R.id.colorRectView);
        }
    }

    public ColorAdapter(final PaintFragment controller)
    {
        this.controller = controller;
    }
}
