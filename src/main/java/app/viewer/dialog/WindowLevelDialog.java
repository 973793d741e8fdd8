/*
 * Shows two fields for window level and window width, then applies the entered pair to one cell
 * and, through the layout fragment, with that cell's id. Optional "ww" and "wl" arguments prefill
 * the fields. On confirm, each field is parsed on its own, so one bad field does not affect the
 * other. The viewer field must be set before the dialog is created.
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

public class WindowLevelDialog extends DialogFragment {

    public CellFragment viewer;

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after the dialog is shown, so both buttons exist by now.
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_wlww, null);

        final EditText wlEdit = dialogView.findViewById(R.id.editTextWL);
        final EditText wwEdit = dialogView.findViewById(R.id.editTextWW);

        // -1 marks a value as absent, whether the arguments or the key are missing, so a real
        // value of -1 is never prefilled.
        int wl = -1;
        int ww = -1;
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            ww = arguments.getInt("ww", -1);
            wl = arguments.getInt("wl", -1);
        }

        if (ww != -1) {
            wwEdit.setText(String.format("%d", ww));
        }

        if (wl != -1) {
            wlEdit.setText(String.format("%d", wl));
        }

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        );

        // Custom content view
        builder.setView(dialogView);

        // Positive button
        builder.setPositiveButton(R.string.dialog_valid, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String wlStr = wlEdit.getText().toString();
                        String wwStr = wwEdit.getText().toString();

                        // An empty or unparsable width becomes -1 and an unparsable level becomes
                        // 0; for example, width 400 and level abc give updateWindowLevel(400, 0).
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

                        if (viewer != null) {
                            viewer.updateWindowLevel(ww, wl);
                            // The same pair goes to the layout fragment, with the cell's id and
                            // two zeros before it.
                            viewer.layoutFragment.zoomCells(viewer.getId(), 0, 0, ww, wl);
                        }
                    }
                });

        // Negative button
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowLevelDialog.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }
}
