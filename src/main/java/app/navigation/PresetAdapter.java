/*
 * RecyclerView adapter that shows presets as labelled rows and highlights the one held in
 * selectedPreset. Each constructor sets only one host, a PresetDialog in imageTask or a
 * NavigationFragment in toolHost, and binding takes its Context from whichever is set. Every bound
 * row gets a PresetClickListener for its position, which updates selectedPreset and applies the
 * preset. clearSelection removes the highlight and rebinds all rows.
 */
package app.navigation;

import com.ixrivan.imaiosdicomviewer.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.viewer.dialog.PresetDialog;

import java.util.List;

public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetViewHolder> {

    public List<Preset>     presets;
    public NavigationFragment toolHost;
    public  PresetDialog imageTask;

    /**
     * Compared by identity while binding; null means no row is highlighted.
     */
    public Preset selectedPreset = null;

    public PresetAdapter(PresetDialog imageTask, List<Preset> presets) {
        this.imageTask = imageTask;
        this.presets = presets;
    }

    public PresetAdapter(NavigationFragment toolHost, List<Preset> presets) {
        this.toolHost = toolHost;
        this.presets = presets;
    }

    @Override
    public PresetViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.preset_element, viewGroup, false);
        return new PresetViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PresetViewHolder presetViewHolder, int i) {
        // Prefers toolHost and falls back to imageTask, so getContext is called on whichever host
        // this adapter was built with.
        Fragment            fragment = (toolHost == null) ? imageTask : toolHost;
        Context             context  = fragment.getContext();
        // The selected row gets white text on a filled blue shape; every other row gets
        // primary-colour text on an outlined blue shape.
        if (presets.get(i) == selectedPreset) {
            presetViewHolder.label.setTextColor(context.getResources().getColor(R.color.white));
            presetViewHolder.container.setBackground(context.getResources().getDrawable(R.drawable.rounded_blue_shape));
        } else {
            presetViewHolder.label.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            presetViewHolder.container.setBackground(context.getResources().getDrawable(R.drawable.rounded_blue_corner));
        }
        presetViewHolder.label.setText(context.getResources().getString(presets.get(i).labelRes));

        // A new listener is attached on every bind and captures position i, which it uses to look
        // up the preset when tapped.
        presetViewHolder.container.setOnClickListener(new PresetClickListener(this, i));
    }

    @Override
    public int getItemCount() {
        return presets.size();
    }

    static public class PresetViewHolder extends RecyclerView.ViewHolder {

        public TextView label;
        public ConstraintLayout container;

        public PresetViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.textViewPreset);
            container = itemView.findViewById(R.id.constraintLayoutPreset);
        }

    }

    public void clearSelection() {
        selectedPreset = null;
        // Rebinds every row so that no row keeps the highlighted style.
        notifyDataSetChanged();
    }

}
