/*
 * Asks for a 1-based image number for one cell and moves that cell to the matching slice. The hint
 * shows the current position plus one, taken from the volume in volume mode and from the series
 * otherwise. On confirm, the number minus one becomes the cell's slice index and is passed to the
 * layout fragment with the cell's id. Empty input cancels the dialog. The viewer field must be set
 * before the dialog is created.
 */
package app.viewer.dialog;

import com.ixrivan.imaiosdicomviewer.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;


import app.layout.CellFragment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ImageNumberDialog extends DialogFragment {

    public CellFragment viewer;

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after the dialog is shown, so the buttons made by builder.create() exist by
        // now.
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_img_number, null);

        final EditText editText = dialogView.findViewById(R.id.editTextImgNumber);

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        );

        // In volume mode with no volume this stays 0, so the hint reads 0.
        Integer placeholder = 0;

        if (viewer.volumeMode) {
            if (viewer.volume != null) {
                placeholder = viewer.volume.currentIndex + 1;
            }
        } else {
            placeholder = viewer.series.currentIndex + 1;
        }

        editText.setHint(String.format("%d", placeholder));

        // Custom content view
        builder.setView(dialogView);

        // Positive button
        builder.setPositiveButton(R.string.dialog_valid, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String text = editText.getText().toString();
                        Integer nb = null;

                        // Text that does not parse, such as letters or a number beyond int range,
                        // becomes 0 and gives index -1; a typed 12 gives index 11.
                        if (!text.isEmpty()) {
                            try {
                                nb = Integer.parseInt(text);
                            } catch (NumberFormatException e) {
                                nb = 0;
                            }
                        }

                        if (nb == null) {
                            ImageNumberDialog.this.getDialog().cancel();
                        } else {
                            if (viewer != null) {
                                int ix = nb - 1;

                                viewer.setSliceIndex(ix);
                                viewer.layoutFragment.applyCellZoomAll(viewer.getId(), 0, ix);
                            }
                        }
                    }
                });

        // Negative button
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ImageNumberDialog.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }
}
