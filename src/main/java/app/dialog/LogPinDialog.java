package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

import app.util.AppException;
import app.util.DisplayUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Asks for a four-digit PIN and compares its SHA-256 digest with the value stored in the
 * activity's private preferences. The host activity must implement LogPinListener.
 */
public class LogPinDialog extends DialogFragment {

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
        // Also kept in the arguments, which the dialog that a recreation builds with the empty
        // constructor gets back.
        Bundle arguments = new Bundle();
        arguments.putBoolean("reloadOnSuccess", reloadOnSuccess);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) reloadOnSuccess = getArguments().getBoolean("reloadOnSuccess");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_login_pin, null);

        // Get buttons and editText
        Button validateLogPin = view.findViewById(R.id.buttonValidateLogPin);
        this.pinInput = view.findViewById(R.id.editTextLogPin);

        // Hashed password
        String pinPreference = getActivity().getPreferences(Context.MODE_PRIVATE).getString(getResources().getString(R.string.pin_security), null);

        // Cancel the dialog when no PIN is stored
        if (pinPreference == null || pinPreference.isEmpty())
            dismiss();

        // Add action to buttons
        validateLogPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pin = String.valueOf(pinInput.getText());

                // Only exactly four characters that DisplayUtils.isNumeric accepts get hashed;
                // anything else shows an error and leaves the dialog open.
                if (pin.length() != 4 || !DisplayUtils.isNumeric(pin)) {
                    pinInput.setError(getResources().getString(R.string.dialog_error_pin));
                    return;
                }

                // Init Digester
                MessageDigest digest = null;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException nsae) {
                    AppException exception = new AppException(getResources().getString(R.string.error_internal));
                    listener.onPinError(exception);
                }

                byte[] bytes = digest.digest(pin.getBytes());
                // The stored preference must come from the same bytes-to-String conversion, or
                // equals below never matches.
                String hashed = new String(bytes);

                if (hashed.equals(pinPreference)) {
                    listener.onPinValidated(reloadOnSuccess);
                    getDialog().cancel();
                } else {
                    pinInput.setError(getResources().getString(R.string.dialog_error_wrong_pin));
                    // A wrong PIN clears the field so the next attempt starts from an empty input.
                    pinInput.setText("");
                }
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
            // Instantiate the LogPinListener so we can send events to the host
            listener = (LogPinListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement LogPinListener");
        }
    }
}
