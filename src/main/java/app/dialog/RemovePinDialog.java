package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * Confirms removal of the stored PIN. The dialog never touches preferences; the host removes the
 * PIN in onRemovePinConfirmed.
 */
public class RemovePinDialog extends k.n.d.c {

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
    public Dialog u0(Bundle savedInstanceState) {
        LayoutInflater inflater = h0().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_delete_pin, null);
        Button deletePin = view.findViewById(R.id.buttonDeletePinDialog);
        Button cancelDeletePin = view.findViewById(R.id.buttonCancelDeletePin);

        k.b.k.g.a builder = new k.b.k.g.a(d());
        deletePin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host is notified before the dialog is cancelled, the reverse of QuitDialog's
                // order.
                listener.onRemovePinConfirmed();
                i0.cancel();
            }
        });

        cancelDeletePin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling notifies nobody.
                i0.cancel();
            }
        });

        // Set the layout for the dialog
        builder.a.s = view;

        // Create the AlertDialog object and return it
        builder.a.r = 0;
        builder.a.t = false;
        return builder.a();
    }

    @Override
    public void E(Context context) {
        super.E(context);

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
