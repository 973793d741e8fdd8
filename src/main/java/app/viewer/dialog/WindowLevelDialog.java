package app.viewer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;

import app.viewer.ColorRes;
import app.viewer.IdRes;
import app.viewer.LayoutRes;
import app.viewer.StringIds;
import app.layout.CellFragment;

import k.b.k.g;

/**
 * Dialog for typing a window width and level. The positive button applies both values to the cell
 * held in viewer.
 */
public class WindowLevelDialog extends k.n.d.c {

    public CellFragment viewer;

    @Override
    public void Z() {
        super.Z();

        g dialog = (g) i0;
        dialog.c(DialogInterface.BUTTON_POSITIVE).setTextColor(q().getColor(ColorRes.colorPrimary));
        dialog.c(DialogInterface.BUTTON_NEGATIVE).setTextColor(q().getColor(ColorRes.colorPrimary));
    }

    @Override
    public Dialog u0(Bundle savedInstanceState) {
        g.a builder = new g.a(d());

        View dialogView = h0().getLayoutInflater().inflate(LayoutRes.dialog_wlww, null);

        final EditText wlEdit = dialogView.findViewById(IdRes.editTextWL);
        final EditText wwEdit = dialogView.findViewById(IdRes.editTextWW);

        // -1 marks a value that was not passed, so its field stays empty. A real -1 argument is
        // therefore also shown as empty.
        int wl = -1;
        int ww = -1;
        Bundle arguments = this.j_3;
        if (arguments != null) {
            // The keys "ww" and "wl" must match the ones the caller puts into the arguments.
            ww = arguments.getInt("ww", -1);
            wl = arguments.getInt("wl", -1);
        }

        if (ww != -1) {
            wwEdit.setText(String.format("%d", ww));
        }

        if (wl != -1) {
            wlEdit.setText(String.format("%d", wl));
        }

        // SOFT_INPUT_ADJUST_NOTHING stops the keyboard from resizing or panning the window.
        d().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        );

        // Custom content view
        AlertController.b params = builder.a;
        params.s = dialogView;
        params.r = 0;
        params.t = false;

        // Positive button
        params.h = params.a.getText(StringIds.dialog_valid);
        params.i = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String wlStr = wlEdit.getText().toString();
                        String wwStr = wwEdit.getText().toString();

                        // Fallbacks when a field is empty, not numeric or outside the int range:
                        // width -1 and level 0. For example, "" and "40" give ww -1 and wl 40.
                        Integer ww = -1;
                        Integer wl = 0;

                        try {
                            ww = Integer.parseInt(wwStr);
                        } catch (NumberFormatException e) {
                            ww = -1;
                        }

                        try {
                            wl = Integer.parseInt(wlStr);
                        } catch (NumberFormatException e) {
                            wl = 0;
                        }

                        // With no viewer nothing is applied. The typed values are then dropped.
                        if (viewer != null) {
                            viewer.updateWindowLevel(ww, wl);
                            // The same width and level go to zoomCells along with this cell's
                            // index.
                            viewer.layoutFragment.zoomCells(viewer.cellIndex, 0, 0, ww, wl);
                        }
                    }
                };

        // Negative button
        params.j = params.a.getText(StringIds.dialog_cancel);
        params.k = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowLevelDialog.this.i0.cancel();
                    }
                };

        return builder.a();
    }
}
