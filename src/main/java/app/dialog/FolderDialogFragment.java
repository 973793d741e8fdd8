/*
 * Creates an album or edits an existing one's name and description, then reports the result to the
 * host's FolderDialogListener, cast from the context in onAttach. The albumType argument chooses
 * the mode: 0 creates and 1 edits, with the current values pre-filled. OK checks that the name is
 * not empty, shows an error and keeps the dialog open otherwise, and only then calls the listener
 * and closes. Cancel just closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

public class FolderDialogFragment extends DialogFragment {

    /**
     * Set in onAttach. The OK button calls one of its two methods depending on albumType.
     */
    public FolderDialogListener folderListener;

    public interface FolderDialogListener {
        void createFolder(String name, String description);
        /**
         * When the user left the name equal to the original, name arrives as null, as the OK
         * handler shows.
         */
        void updateFolder(String uuid, String name, String description);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_folder, null);

        // 0 means create and 1 means edit. Any other value leaves the title as in the layout, and
        // OK then closes the dialog without calling the listener.
        final int albumType = getArguments().getInt("albumType",0);
        // Each string defaults to an empty string when its key is absent.
        final String albumUUID = getArguments().getString("albumUUID","");
        final String albumName = getArguments().getString("albumName","");
        final String albumDesc = getArguments().getString("albumDesc","");

        TextView title = view.findViewById(R.id.textViewAlbumDialogTitle);
        EditText name = view.findViewById(R.id.editTextFolderName);
        EditText description = view.findViewById(R.id.editTextFolderDesc);
        Button cancelBtn = view.findViewById(R.id.buttonCancelFolderDialog);
        Button okBtn = view.findViewById(R.id.buttonValidateFolder);

        // Only edit mode pre-fills the fields with the current name and description.
        if (albumType == 0) {
            title.setText(getResources().getString(R.string.menu_folder));
        } else if (albumType == 1) { // Edit album
            title.setText(getResources().getString(R.string.dialog_edit_album_title));
            name.setText(albumName);
            description.setText(albumDesc);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderDialogFragment.this.getDialog().cancel();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An absent name and an empty name show the same error and keep the dialog open.
                if (name.getText() != null) {
                    String nameTxt = String.valueOf(name.getText());
                    // This is an exact empty check, so a name made only of spaces passes.
                    if (!nameTxt.equals("")) {
                        String descTxt = String.valueOf(description.getText());
                        if (albumType == 0) { // Create
                            folderListener.createFolder(nameTxt, descTxt);
                        } else if (albumType == 1) { // Edit album
                            if (albumUUID != null) {
                                // An unchanged name is sent as null. For example, original "Chest"
                                // kept as "Chest" gives updateFolder(uuid, null, desc). The
                                // description is always sent.
                                if (nameTxt.equals(albumName)) nameTxt = null;
                                folderListener.updateFolder(albumUUID, nameTxt, descTxt);
                            }
                        }
                        // Reached only with a valid name; the error paths leave the dialog open
                        // for correction.
                        FolderDialogFragment.this.getDialog().cancel();
                    } else {
                        name.setError(getResources().getString(R.string.dialog_album_error_name));
                    }
                } else {
                    name.setError(getResources().getString(R.string.dialog_album_error_name));
                }
            }
        });

        // Use the custom layout as the dialog's content view
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            folderListener = (FolderDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement FolderDialogListener");
        }
    }

}
