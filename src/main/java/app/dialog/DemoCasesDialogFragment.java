/*
 * Offers to install demo cases, using install and skip buttons from a custom layout. Install calls
 * the host's installDemo, obtained by casting the context in onAttach, and then cancels the
 * dialog. Skip only cancels, so the host is not told when the user declines.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;


import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

public class DemoCasesDialogFragment extends DialogFragment {

    /**
     * Set in onAttach; only the install button uses it.
     */
    public DemoCasesDialogListener demoCasesListener;

    public interface DemoCasesDialogListener {
        void installDemo();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_demo, null);

        Button installBtn = (Button) view.findViewById(R.id.buttonInstallDemo);
        Button skipBtn = (Button) view.findViewById(R.id.buttonSkipDemo);

        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before the dialog is cancelled.
                demoCasesListener.installDemo();
                DemoCasesDialogFragment.this.getDialog().cancel();
            }
        });

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping has no effect other than closing the dialog.
                DemoCasesDialogFragment.this.getDialog().cancel();
            }
        });

        // Use the custom layout as the dialog's content view
        builder.setView(view);

        // The builder has no buttons of its own, so closing happens only through the layout's
        // buttons or by cancelling the dialog.
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement DemoCasesDialogListener, or attaching fails with a
        // ClassCastException.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            demoCasesListener = (DemoCasesDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DemoCasesDialogFragment");
        }
    }

}
