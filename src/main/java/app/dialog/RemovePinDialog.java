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
 * Confirms removal of the stored PIN. The dialog never touches preferences; the host removes the
 * PIN in onRemovePinConfirmed.
 */
public class RemovePinDialog extends DialogFragment {

    // RemovePinListener : Listener Interface for the host activity
    public interface RemovePinListener {
        void onRemovePinConfirmed();
    }

    // Attributes
    public RemovePinListener listener;

    // Public Constructor
    public RemovePinDialog() {
        // Required empty public constructor
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_delete_pin, null);
        Button deletePin = view.findViewById(R.id.buttonDeletePinDialog);
        Button cancelDeletePin = view.findViewById(R.id.buttonCancelDeletePin);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        deletePin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host is notified before the dialog is cancelled, the reverse of QuitDialog's
                // order.
                listener.onRemovePinConfirmed();
                getDialog().cancel();
            }
        });

        cancelDeletePin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling notifies nobody.
                getDialog().cancel();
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
            // Instantiate the RemovePinListener so we can send events to the host
            listener = (RemovePinListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement RemovePinListener");
        }
    }
}
