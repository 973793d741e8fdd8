/*
 * Lets the user choose where to import a study from and reports the choice to the host as an
 * ImportType. Each source button calls importStudy with one fixed constant and then cancels the
 * dialog, while the cancel button only closes it. The listener is the attaching context, cast in
 * onAttach. The buttons here send MULTIPLE, FOLDER, URL, QR and SERVER.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;


import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

public class ImportStudyDialogFragment extends DialogFragment {

    // Callback implemented by the host
    public interface ImportStudyListener {
        /**
         * Called once per chosen source, before the dialog closes.
         */
        void importStudy(ImportType type);
    }

    /**
     * Assigned in onAttach; used by every source button.
     */
    public ImportStudyListener importStudyListener;

    /**
     * Each constant carries a fixed int code and a text label, both public so callers can read
     * them.
     */
    public enum ImportType {
        ZIP(90,"archive"),
        FOLDER(70,"folder"),
        MULTIPLE(77,"files"),
        URL(85,"url"),
        QR(81,"qrcode"),
        EXTERIOR(66,"exterior"),
        PACS(69, "pacs"),
        SERVER(54,"server");

        public final int code;
        public final String label;

        ImportType(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_import, null);

        Button importZipBtn = (Button) view.findViewById(R.id.buttonImportZIP);
        Button importUrlBtn = (Button) view.findViewById(R.id.buttonImportURL);
        Button importQRBtn = (Button) view.findViewById(R.id.buttonImportQR);
        Button importCancelBtn = (Button) view.findViewById(R.id.buttonCancelImport);
        Button importFolderBtn = (Button) view.findViewById(R.id.buttonImportFolder);
        Button importServerBtn = (Button) view.findViewById(R.id.buttonImportServer);

        importZipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ZIP button reports MULTIPLE.
                importStudyListener.importStudy(ImportType.MULTIPLE);
                ImportStudyDialogFragment.this.getDialog().cancel();
            }
        });

        importFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folder import reports FOLDER.
                importStudyListener.importStudy(ImportType.FOLDER);
                ImportStudyDialogFragment.this.getDialog().cancel();
            }
        });

        importUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importStudyListener.importStudy(ImportType.URL);
                ImportStudyDialogFragment.this.getDialog().cancel();
            }
        });

        importQRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importStudyListener.importStudy(ImportType.QR);
                ImportStudyDialogFragment.this.getDialog().cancel();
            }
        });

        importServerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Server import reports SERVER.
                importStudyListener.importStudy(ImportType.SERVER);
                ImportStudyDialogFragment.this.getDialog().cancel();
            }
        });

        importCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without calling the listener.
                ImportStudyDialogFragment.this.getDialog().cancel();
            }
        });

        // Use the custom layout as the dialog's content view
        builder.setView(view);

        // The layout's buttons handle every choice; the builder adds none.
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        // Attaching to a host that does not implement ImportStudyListener throws a
        // ClassCastException, so the dialog can only be shown from a host that does.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            importStudyListener = (ImportStudyListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement ImportStudyListener");
        }
    }

}
