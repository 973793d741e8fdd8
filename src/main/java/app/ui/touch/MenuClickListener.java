/*
 * Opens viewer dialogs from one view: a tap clears the cell's views and shows a window width/level
 * dialog seeded with the current slice's windowing, and a long press shows the preset dialog. Both
 * handlers use the same viewer reference and do nothing if it or its fragment manager is missing.
 */
package app.ui.touch;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.layout.CellFragment;
import app.viewer.dialog.PresetDialog;
import app.viewer.dialog.WindowLevelDialog;

public class MenuClickListener implements View.OnClickListener, View.OnLongClickListener {
    public CellFragment viewer;

    /* Constructors */
    public MenuClickListener(CellFragment viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onClick(View v) {
        if (viewer == null) return;
        FragmentManager fm = viewer.getFragmentManager();
        if (fm == null) return;
        viewer.clearViews();

        WindowLevelDialog dialog = new WindowLevelDialog();
        Bundle args = new Bundle();
        if (viewer.slice != null) {
            args.putInt("ww", viewer.slice.windowWidth);
            args.putInt("wl", viewer.slice.windowCenter);
        }
        else {
            // With no slice loaded, -1 is passed for both values instead of real windowing.
            args.putInt("ww", -1);
            args.putInt("wl", -1);
        }
        dialog.setArguments(args);
        dialog.viewer = viewer;
        dialog.show(fm, "DialogChangeWLWW");
    }

    @Override
    public boolean onLongClick(View v) {
        if (viewer == null) return false;
        FragmentManager fm = viewer.getFragmentManager();
        if (fm == null) return false;

        PresetDialog dialog = new PresetDialog();
        dialog.viewer = viewer;
        dialog.show(fm, "DialogPreset");
        // Returning true consumes the long press, so the tap handler does not also run.
        return true;
    }
}
