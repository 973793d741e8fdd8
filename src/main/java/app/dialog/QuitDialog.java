package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * Confirms quitting. The host must implement QuitDialogListener and hears only about the quit
 * button.
 */
public class QuitDialog extends k.n.d.c {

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
    public Dialog u0(Bundle savedInstanceState) {
        LayoutInflater inflater = h0().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_quit, null);
        Button quitButton = view.findViewById(R.id.buttonQuit);
        Button cancelQuitButton = view.findViewById(R.id.buttonCancelQuit);
        k.b.k.g.a builder = new k.b.k.g.a(d());

        // Add action to buttons
        cancelQuitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling only closes the dialog; the host is not notified.
                i0.cancel();
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is cancelled before the host is told, so the host's quit handling
                // runs after it closes.
                i0.cancel();
                listener.onQuitConfirmed();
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
            // Instantiate the QuitDialogListener so we can send events to the host
            listener = (QuitDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement QuitDialogListener");
        }
    }
}
