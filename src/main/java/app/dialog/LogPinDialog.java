package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixrivan.imaiosdicomviewer.R;

import app.viewer.AppException;
import app.viewer.DisplayUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Asks for a four-digit PIN and compares its SHA-256 digest with the value stored in the
 * activity's private preferences. The host activity must implement LogPinListener.
 */
public class LogPinDialog extends k.n.d.c {

    // LogPinListener : Listener Interface for Activity
    public interface LogPinListener {
        void onPinValidated(boolean reloadOnSuccess);
        void onPinError(AppException e);
    }

    // Attributes
    public LogPinListener listener;
    public EditText pinInput;
    public boolean reloadOnSuccess;

    public LogPinDialog() {
        // Required empty public constructor
    }

    /**
     * reloadOnSuccess is only handed back through onPinValidated; the dialog never acts on it
     * itself.
     */
    public LogPinDialog(boolean reloadOnSuccess) {
        this.reloadOnSuccess = reloadOnSuccess;
    }

    @Override
    public Dialog u0(Bundle savedInstanceState) {
        k.b.k.g.a builder = new k.b.k.g.a(d());

        // Get the layout inflater
        LayoutInflater inflater = h0().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_login_pin, null);

        // Get buttons and editText
        Button validateLogPin = view.findViewById(R.id.buttonValidateLogPin);
        this.pinInput = view.findViewById(R.id.editTextLogPin);

        // Hashed password
        String pinPreference = d().getPreferences(Context.MODE_PRIVATE).getString(q().getString(R.string.pin_security), null);

        // Cancel the dialog when no PIN is stored
        if (pinPreference == null || pinPreference.isEmpty())
            this.i0.cancel();

        // Add action to buttons
        validateLogPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pin = String.valueOf(pinInput.getText());

                // Only exactly four characters that DisplayUtils.isNumeric accepts get hashed;
                // anything else shows an error and leaves the dialog open.
                if (pin.length() != 4 || !DisplayUtils.isNumeric(pin)) {
                    pinInput.setError(q().getString(R.string.dialog_error_pin));
                    return;
                }

                // Init Digester
                MessageDigest digest = null;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException nsae) {
                    AppException exception = new AppException(q().getString(R.string.error_internal));
                    listener.onPinError(exception);
                }

                byte[] bytes = digest.digest(pin.getBytes());
                // The stored preference must come from the same bytes-to-String conversion, or
                // equals below never matches.
                String hashed = new String(bytes);

                if (hashed.equals(pinPreference)) {
                    listener.onPinValidated(reloadOnSuccess);
                    i0.cancel();
                } else {
                    pinInput.setError(q().getString(R.string.dialog_error_wrong_pin));
                    // A wrong PIN clears the field so the next attempt starts from an empty input.
                    pinInput.setText("");
                }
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
            // Instantiate the LogPinListener so we can send events to the host
            listener = (LogPinListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement LogPinListener");
        }
    }
}
