package app.viewer.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertController;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.viewer.IdRes;
import app.viewer.LayoutRes;
import app.viewer.StringIds;
import app.layout.CellFragment;
import app.navigation.Preset;
import app.navigation.PresetAdapter;

import k.b.k.g;

/**
 * Lists presets in a RecyclerView. The mode and the first series' modality choose which list is
 * shown.
 */
public class PresetDialog extends k.n.d.c {

    public CellFragment viewer;
    public PresetAdapter adapter;

    @Override
    public void Z() {
        super.Z();
    }

    @Override
    public Dialog u0(Bundle savedInstanceState) {
        g.a builder = new g.a(d());

        View dialogView = h0().getLayoutInflater().inflate(LayoutRes.dialog_preset, null);

        RecyclerView recyclerView = dialogView.findViewById(IdRes.recyclerViewDialogPreset);

        // viewer is used without a null check and must be set before the dialog is created.
        CellFragment viewer = this.viewer;
        // The default list is the selectable presets for the current mode.
        List<Preset> presets = Preset.getSelectablePresets(viewer.mprMode);

        this.adapter = new PresetAdapter(this, presets);

        viewer.clearViews();

        if (viewer.seriesCache != null) {
            // For CT, the visible presets replace the default list. The modality is lowercased
            // before it is compared with the preset_ct string. Only the first series decides, so
            // seriesList must not be empty here.
            if (viewer.layoutFragment.seriesList.get(0).modality.toLowerCase().equals(q().getString(StringIds.preset_ct))) {
                adapter.presets = Preset.getVisiblePresets(viewer.mprMode);
                // Refresh the list
                adapter.e_2.b();
            }
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(g()));

        // Custom content view
        AlertController.b params = builder.a;
        params.s = dialogView;
        params.r = 0;
        params.t = false;

        return builder.a();
    }
}
