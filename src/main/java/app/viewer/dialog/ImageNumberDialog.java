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
 * Dialog that jumps to an image by its 1-based number. The hint shows the current number.
 */
public class ImageNumberDialog extends k.n.d.c {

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

        View dialogView = h0().getLayoutInflater().inflate(LayoutRes.dialog_img_number, null);

        final EditText editText = dialogView.findViewById(IdRes.editTextImgNumber);

        d().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        );

        // Indexes are 0-based and numbers are 1-based, so index 4 shows as 5. In MPR mode with no
        // current series, the hint stays 0.
        Integer placeholder = 0;

        // viewer is used here without a null check, so it must be set before the dialog is shown.
        if (viewer.mprMode) {
            if (viewer.currentSeries != null) {
                placeholder = viewer.currentSeries.currentIndex + 1;
            }
        } else {
            placeholder = viewer.sliceState.position + 1;
        }

        editText.setHint(String.format("%d", placeholder));

        // Custom content view
        AlertController.b params = builder.a;
        params.s = dialogView;
        params.r = 0;
        params.t = false;

        // Positive button
        params.h = params.a.getText(StringIds.dialog_valid);
        params.i = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String text = editText.getText().toString();
                        Integer nb = null;

                        // Empty text cancels. Text that is not numeric or is outside the int range
                        // becomes 0, which maps to index -1 below.
                        if (!text.isEmpty()) {
                            try {
                                nb = Integer.parseInt(text);
                            } catch (NumberFormatException e) {
                                nb = 0;
                            }
                        }

                        if (nb == null) {
                            ImageNumberDialog.this.i0.cancel();
                        } else {
                            if (viewer != null) {
                                // Converts back to 0-based: typed 1 gives index 0, and typed 12
                                // gives 11.
                                int ix = nb - 1;

                                viewer.setSliceIndex(ix);
                                // The same index is passed to applyCellZoomAll with this cell's
                                // index.
                                viewer.layoutFragment.applyCellZoomAll(viewer.cellIndex, 0, ix);
                            }
                        }
                    }
                };

        // Negative button
        params.j = params.a.getText(StringIds.dialog_cancel);
        params.k = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ImageNumberDialog.this.i0.cancel();
                    }
                };

        return builder.a();
    }
}
