package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * Confirms deleting one or more studies and reports the result to the host through
 * DeleteStudyDialogListener, cast from the context in onAttach. The studiesCount argument selects
 * singular or plural text. The delete button calls deleteStudy and the cancel button calls
 * cancelStudyDeletion, each before cancelling the dialog.
 */
public class DeleteStudyDialogFragment extends DialogFragment {

    /**
     * Set when the fragment attaches; read by both click handlers.
     */
    public DeleteStudyDialogListener deleteStudyListener;

    public interface DeleteStudyDialogListener {
        /**
         * Has no parameters, so the host decides which studies are deleted.
         */
        void deleteStudy();
        void cancelStudyDeletion();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Missing key gives 1. A missing arguments bundle would make getArguments return null
        // here, so callers must supply one.
        int studiesCount = getArguments().getInt("studiesCount",1);
        int s = R.string.dialog_del_studies_text;
        // Singular text only for exactly 1; for example 0, 2 and 10 all show the plural message.
        if (studiesCount == 1) s = R.string.dialog_del_study_text;

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_delete_study, null);

        TextView textView = (TextView) view.findViewById(R.id.textViewTextDialogDelete);
        textView.setText(s);

        Button deleteButton = (Button) view.findViewById(R.id.buttonDeleteStudyDialog);
        Button cancelButton = (Button) view.findViewById(R.id.buttonCancelDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog closes.
                DeleteStudyDialogFragment.this.deleteStudyListener.deleteStudy();
                DeleteStudyDialogFragment.this.getDialog().cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is notified even when the user backs out.
                DeleteStudyDialogFragment.this.deleteStudyListener.cancelStudyDeletion();
                DeleteStudyDialogFragment.this.getDialog().cancel();
            }
        });

        // Use the custom layout as the dialog's content view
        builder.setView(view);

        // The custom layout supplies both buttons; the builder adds none.
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            deleteStudyListener = (DeleteStudyDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DeleteStudyDialogListener");
        }
    }

}
