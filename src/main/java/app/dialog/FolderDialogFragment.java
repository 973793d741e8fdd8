package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * Dialog that creates an album (albumType 0) or edits one (albumType 1), and reports the result to
 * the host activity.
 */
public class FolderDialogFragment extends k.n.d.c {

    public FolderDialogListener folderListener;

    public interface FolderDialogListener {
        void createFolder(String name, String description);
        void updateFolder(String uuid, String name, String description);
    }

    @Override
    public Dialog u0(Bundle savedInstanceState) {
        k.b.k.g.a builder = new k.b.k.g.a(d());

        LayoutInflater inflater = h0().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_folder, null);

        // Any albumType other than 0 or 1 keeps the layout's default title, and OK then only
        // closes the dialog.
        final int albumType = j_3.getInt("albumType",0);
        final String albumUUID = j_3.getString("albumUUID","");
        final String albumName = j_3.getString("albumName","");
        final String albumDesc = j_3.getString("albumDesc","");

        TextView title = view.findViewById(R.id.textViewAlbumDialogTitle);
        EditText name = view.findViewById(R.id.editTextFolderName);
        EditText description = view.findViewById(R.id.editTextFolderDesc);
        Button cancelBtn = view.findViewById(R.id.buttonCancelFolderDialog);
        Button okBtn = view.findViewById(R.id.buttonValidateFolder);

        if (albumType == 0) {
            title.setText(q().getString(R.string.menu_folder));
        } else if (albumType == 1) { // Edit album
            title.setText(q().getString(R.string.dialog_edit_album_title));
            name.setText(albumName);
            description.setText(albumDesc);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderDialogFragment.this.i0.cancel();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open and shows an error on the field; the
                // listener is not called.
                if (name.getText() != null) {
                    String nameTxt = String.valueOf(name.getText());
                    if (!nameTxt.equals("")) {
                        String descTxt = String.valueOf(description.getText());
                        if (albumType == 0) { // Create
                            folderListener.createFolder(nameTxt, descTxt);
                        } else if (albumType == 1) { // Edit album
                            if (albumUUID != null) {
                                // An unchanged name is sent as null to mark it as not edited. The
                                // description is always sent, even when unchanged.
                                if (nameTxt.equals(albumName)) nameTxt = null;
                                folderListener.updateFolder(albumUUID, nameTxt, descTxt);
                            }
                        }
                        // Closes only after a non-empty name has been handed to the listener.
                        FolderDialogFragment.this.i0.cancel();
                    } else {
                        name.setError(q().getString(R.string.dialog_album_error_name));
                    }
                } else {
                    name.setError(q().getString(R.string.dialog_album_error_name));
                }
            }
        });

        // Use the custom layout as the dialog's content view
        AlertController.b params = builder.a;
        params.s = view;
        params.r = 0;
        params.t = false;

        return builder.a();
    }

    /**
     * folderListener stays null until this runs, and the button handlers rely on it being set.
     */
    @Override
    public void E(Context context) {
        super.E(context);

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
