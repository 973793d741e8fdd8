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

/**
 * Confirms quitting. The host must implement QuitDialogListener and hears only about the quit
 * button.
 */
public class QuitDialog extends DialogFragment {

    // QuitDialogListener : Listener Interface for the host activity
    public interface QuitDialogListener {
        void onQuitConfirmed();
    }

    // Attributes
    public QuitDialogListener listener;

    public QuitDialog() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_quit, null);
        Button quitButton = view.findViewById(R.id.buttonQuit);
        Button cancelQuitButton = view.findViewById(R.id.buttonCancelQuit);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Add action to buttons
        cancelQuitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling only closes the dialog; the host is not notified.
                getDialog().cancel();
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is cancelled before the host is told, so the host's quit handling
                // runs after it closes.
                getDialog().cancel();
                listener.onQuitConfirmed();
            }
        });

        // Set the layout for the dialog
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the QuitDialogListener so we can send events to the host
            listener = (QuitDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement QuitDialogListener");
        }
    }
}
