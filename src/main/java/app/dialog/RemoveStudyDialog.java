package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * Confirms removal of one or more studies. The "studiesCount" and "albumName" arguments tailor the
 * message, and the checkbox choice goes to the host.
 */
public class RemoveStudyDialog extends DialogFragment {

    // RemoveStudyDialogListener : Listener Interface for the host activity
    public interface RemoveStudyDialogListener {
        void onRemoveConfirmed(boolean deleteStudies);
        void onRemoveCancelled();
    }

    // Attributes
    public RemoveStudyDialogListener listener;

    // Public Constructor
    public RemoveStudyDialog() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view becauseits going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_remove, null);
        final Button validateRemove = view.findViewById(R.id.buttonValidateDialogRemove);
        Button cancelValidateRemove = view.findViewById(R.id.buttonCancelDialogRemove);
        final AppCompatCheckBox checkBoxRemove = view.findViewById(R.id.checkboxDialogRemove);
        final TextView textViewRemove = view.findViewById(R.id.textViewTextDialogRemove);

        // Get parameters to adapt text message
        int count = this.getArguments().getInt("studiesCount", 1);
        String folder = this.getArguments().getString("albumName", "this");
        String singleText = String.format(getResources().getString(R.string.dialog_remove_study_text), folder);
        // Only a count above 1 uses the plural text, e.g. 3 and "Knee" fill both placeholders. A
        // count of 0 or less falls back to the single text.
        String text = count > 1
                ? String.format(getResources().getString(R.string.dialog_remove_studies_text), count, folder)
                : singleText;
        textViewRemove.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Add action to buttons
        cancelValidateRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the other dialogs here, cancelling is reported to the host.
                listener.onRemoveCancelled();
                getDialog().cancel();
            }
        });

        validateRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = checkBoxRemove.isChecked();
                // The checkbox state is passed as deleteStudies; the host decides what it means.
                listener.onRemoveConfirmed(checked);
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
            // Instantiate the RemoveStudyDialogListener so we can send events to the host
            listener = (RemoveStudyDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement RemoveStudyDialogListener");
        }
    }
}
