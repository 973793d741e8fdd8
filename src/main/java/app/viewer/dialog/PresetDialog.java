/*
 * Builds a dialog that lists presets for a cell in a recycler view. The list starts as the
 * selectable presets for the cell's mode. If the cell has a series and the lowercased modality of
 * the layout's first series' first slice equals the preset_ct string, the list is replaced by the
 * visible presets for that mode. The cell's views are cleared while the dialog is built.
 */
package app.viewer.dialog;

import com.ixrivan.imaiosdicomviewer.R;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.layout.CellFragment;
import app.navigation.Preset;
import app.navigation.PresetAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class PresetDialog extends DialogFragment {

    public CellFragment viewer;
    public PresetAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_preset, null);

        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerViewDialogPreset);

        CellFragment viewer = this.viewer;
        List<Preset> presets = Preset.getSelectablePresets(viewer.volumeMode);

        // The adapter is given this dialog and kept in a public field.
        this.adapter = new PresetAdapter(this, presets);

        viewer.clearViews();

        if (viewer.series != null) {
            // Only the first slice of the first series in the layout is checked, not the cell's
            // own series.
            if (viewer.layoutFragment.seriesList.get(0).slices.get(0).modality.toLowerCase().equals(getResources().getString(R.string.preset_ct))) {
                adapter.presets = Preset.getVisiblePresets(viewer.volumeMode);
                // Refresh the list
                adapter.notifyDataSetChanged();
            }
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Custom content view
        builder.setView(dialogView);

        return builder.create();
    }
}
