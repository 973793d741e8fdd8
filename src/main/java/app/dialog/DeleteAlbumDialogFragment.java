/*
 * Asks the user to confirm deleting one or more albums and reports the answer to the host
 * activity. onAttach casts the attaching context to DeleteAlbumDialogListener. onCreateDialog
 * reads the albumsCount argument to choose singular or plural wording. The delete button passes
 * the sub-studies checkbox state to deleteAlbumsWithStudies and the cancel button calls
 * cancelAlbumDeletion; each notifies the host and then cancels the dialog.
 */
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

public class DeleteAlbumDialogFragment extends DialogFragment {

    /**
     * Set in onAttach from the host context; both buttons call it.
     */
    public DeleteAlbumDialogListener deleteAlbumListener;

    public interface DeleteAlbumDialogListener {
        void cancelAlbumDeletion();
        /**
         * withStudies is true when the sub-studies checkbox was ticked at the moment delete was
         * pressed.
         */
        void deleteAlbumsWithStudies(boolean withStudies);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_delete_album, null);

        Button deleteButton = (Button) view.findViewById(R.id.buttonValidateDialogDeleteAlbum);
        Button cancelButton = (Button) view.findViewById(R.id.buttonCancelDialogDeleteAlbum);
        // Declared final so the delete click handler can read it when the button is pressed.
        final AppCompatCheckBox checkboxSubStudies = (AppCompatCheckBox) view.findViewById(R.id.checkboxDialogDeleteSubStudies);
        TextView textView = (TextView) view.findViewById(R.id.textViewTextDialogDeleteAlbum);

        // Defaults to 1 when the key is absent. getArguments must not be null, so the caller has
        // to set an arguments bundle before showing the dialog.
        int albumsCount = getArguments().getInt("albumsCount",1);

        String text = getResources().getString(R.string.dialog_delete_album_text);
        // Only counts above 1 use the plural format string. For example, albumsCount 3 is
        // formatted into its placeholder, while 0 or 1 keep the singular text.
        if (albumsCount > 1) {
            text = String.format(getResources().getString(R.string.dialog_delete_albums_text), albumsCount);
        }
        textView.setText(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteAlbumDialogFragment.this.deleteAlbumListener.cancelAlbumDeletion();
                // The host is notified before the dialog closes.
                DeleteAlbumDialogFragment.this.getDialog().cancel();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is read at click time, not when the dialog was built.
                boolean checked = checkboxSubStudies.isChecked();
                DeleteAlbumDialogFragment.this.deleteAlbumListener.deleteAlbumsWithStudies(checked);
                DeleteAlbumDialogFragment.this.getDialog().cancel();
            }
        });

        // Use the custom layout as the dialog's content view
        builder.setView(view);

        // No builder buttons are added; the layout's own buttons do all the closing.
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            deleteAlbumListener = (DeleteAlbumDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DeleteAlbumDialogListener");
        }
    }

}
