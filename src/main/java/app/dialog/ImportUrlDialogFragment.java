/*
 * Collects a URL typed by the user and passes it to the host's importFromUrl. The download button
 * sends the field's text as it is, even when empty, then cancels the dialog; the cancel button
 * just closes it. The listener is cast from the context in onAttach.
 */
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

public class ImportUrlDialogFragment extends DialogFragment {

    public interface ImportUrlListener {
        void importFromUrl(String address);
    }

    /**
     * Assigned in onAttach; only the download button uses it.
     */
    public ImportUrlListener importUrlListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_import_url, null);

        Button downloadUrlBtn = (Button) view.findViewById(R.id.buttonDownloadUrl);
        Button cancelUrlBtn = (Button) view.findViewById(R.id.buttonCancelUrlDialog);
        // Declared final so the click handler can read the field at click time.
        final EditText urlEditText = (EditText) view.findViewById(R.id.editTextUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        downloadUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed on without trimming or checks, so an empty field sends an
                // empty string.
                String text = urlEditText.getText().toString();
                importUrlListener.importFromUrl(text);
                // The listener runs before the dialog is cancelled.
                ImportUrlDialogFragment.this.getDialog().cancel();
            }
        });

        cancelUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling does not notify the host.
                ImportUrlDialogFragment.this.getDialog().cancel();
            }
        });

        // Use the custom layout as the dialog's content view
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        // super.onAttach runs before the cast. A host that lacks ImportUrlListener makes the
        // attach fail with a ClassCastException.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            importUrlListener = (ImportUrlListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement ImportUrlListener");
        }
    }

}
