/*
 * Shows a dialog where the host activity's user enters a four-character PIN to set, change or
 * remove it, with an optional biometric-unlock switch. onAttach stores the host as the listener
 * before onCreateDialog runs, so the button handlers can call back into it. onCreateDialog reads
 * the stored PIN from the activity's private preferences to choose between set and change mode. It
 * then hides the biometric section unless the device reports a usable sensor. Each button reports
 * its outcome to the listener where there is one, then cancels the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.DisplayUtils;

import com.ixrivan.imaiosdicomviewer.R;

import androidx.fragment.app.DialogFragment;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.appcompat.app.AlertDialog;

public class PinDialog extends DialogFragment {
    /**
     * Callbacks the host activity must provide: onPinSet gets the accepted PIN and the biometric
     * switch state, and onPinRemoved carries no data.
     */
    public interface PinDialogListener {
        void onPinSet(String pin, boolean bioAuth);

        void onPinRemoved();
    }

    /**
     * Assigned in onAttach by casting the host context; the click handlers dereference it without
     * a null check.
     */
    public PinDialogListener listener;
    /**
     * Kept as fields so the listeners built in onCreateDialog read the text and switch state at
     * tap time rather than at creation.
     */
    public EditText pinEditText;
    public SwitchCompat biometricSwitch;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_pin, null);

        Button checkPinButton = view.findViewById(R.id.buttonValidatePin);
        Button cancelPinButton = view.findViewById(R.id.buttonCancelPinDialog);
        Button removePinButton = view.findViewById(R.id.buttonRemovePin);
        ConstraintLayout removePinLayout = view.findViewById(R.id.constraintLayoutRemovePin);
        pinEditText = view.findViewById(R.id.editTextPin);
        biometricSwitch = view.findViewById(R.id.switchBio);
        TextView title = view.findViewById(R.id.textViewDialogPinTitle);

        // Reads the activity's own private preferences under the key held in the pin_security
        // string resource; a missing key yields the null default.
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String pin = pref.getString(getResources().getString(R.string.pin_security), null);
        // A null or empty stored PIN counts as no PIN: the default title stays and the remove
        // section keeps the visibility the layout gives it. Only a non-empty PIN switches the
        // title to change mode and shows Remove.
        if (pin != null && !pin.isEmpty()) {
            title.setText(getResources().getString(R.string.dialog_pin_title_change));
            removePinLayout.setVisibility(View.VISIBLE);
        }

        ConstraintLayout biometricLayout = view.findViewById(R.id.constraintLayoutPinBio);

        // Biometric unlock is offered only from API 28 (P); on older versions the else branch
        // always hides the biometric section.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Context context = getContext();
            BiometricManager biometricManager = null;
            FingerprintManagerCompat fingerprintManager = null;
            // BiometricManager is fetched as a system service only from Q. On P the check goes
            // through fingerprintManager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                biometricManager = context.getSystemService(BiometricManager.class);
            } else {
                fingerprintManager = FingerprintManagerCompat.from(context);
            }
            // Starts true and is cleared by any result other than BIOMETRIC_SUCCESS. For example,
            // a device with a sensor but no enrolled fingerprints yields NONE_ENROLLED and hides
            // the section.
            boolean isBioAvailable = true;
            int canAuthenticate;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                canAuthenticate = biometricManager.canAuthenticate();
            } else {
                // Maps the P results onto BiometricManager codes so that one comparison below
                // serves both paths. A failing isHardwareDetected() maps to no-hardware and a failing
                // hasEnrolledFingerprints() maps to none-enrolled.
                if (!fingerprintManager.isHardwareDetected()) {
                    canAuthenticate = BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    canAuthenticate = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
                } else {
                    canAuthenticate = BiometricManager.BIOMETRIC_SUCCESS;
                }
            }
            if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
                isBioAvailable = false;
            }
            if (!isBioAvailable) {
                biometricLayout.setVisibility(View.GONE);
            }
        } else {
            biometricLayout.setVisibility(View.GONE);
        }

        checkPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String pin = String.valueOf(pinEditText.getText());
                // Acceptance needs exactly four characters that DisplayUtils.isNumeric accepts.
                // For example, "123" fails the length check, so an error is set on the field and
                // the dialog stays open for another try.
                if (pin.length() == 4 && DisplayUtils.isNumeric(pin)) {
                    // The listener runs before getDialog().cancel(). It receives the switch state even when
                    // the biometric layout was hidden.
                    listener.onPinSet(pin, biometricSwitch.isChecked());
                    getDialog().cancel();
                } else {
                    pinEditText.setError(getResources().getString(R.string.dialog_error_pin));
                }
            }
        });

        // Removal is reported straight away with no confirmation step, then the dialog closes.
        removePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onPinRemoved();
                getDialog().cancel();
            }
        });

        // Cancel only closes the dialog; the listener is not called.
        cancelPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getDialog().cancel();
            }
        });

        builder.setView(view);

        return builder.create();
    }

    /**
     * Attaches an empty arguments Bundle; onCreateDialog reads no arguments.
     */
    public static PinDialog newInstance() {
        PinDialog frag = new PinDialog();
        Bundle bundle = new Bundle();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Runs before onCreateDialog in the fragment lifecycle, so listener is in place before any
     * button can be tapped.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PinDialogListener so we can send events to the host
            listener = (PinDialog.PinDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement SetPinListener");
        }
    }
}
