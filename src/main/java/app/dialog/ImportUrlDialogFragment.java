package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * Asks for a URL and hands the typed text to the host.
 */
public class ImportUrlDialogFragment extends k.n.d.c {

    public interface ImportUrlListener {
        void importFromUrl(String address);
    }

    public ImportUrlListener importUrlListener;

    @Override
    public Dialog u0(Bundle savedInstanceState) {


        LayoutInflater inflater = h0().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_import_url, null);

        Button downloadUrlBtn = (Button) view.findViewById(R.id.buttonDownloadUrl);
        Button cancelUrlBtn = (Button) view.findViewById(R.id.buttonCancelUrlDialog);
        final EditText urlEditText = (EditText) view.findViewById(R.id.editTextUrl);

        k.b.k.g.a builder = new k.b.k.g.a(d());

        downloadUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, with no trimming or validation; an empty field is
                // passed too.
                String text = urlEditText.getText().toString();
                importUrlListener.importFromUrl(text);
                // Closes only after the host has received the text.
                ImportUrlDialogFragment.this.i0.cancel();
            }
        });

        cancelUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without notifying the host.
                ImportUrlDialogFragment.this.i0.cancel();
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
     * importUrlListener stays null until this runs, and the download handler relies on it.
     */
    @Override
    public void E(Context context) {
        super.E(context);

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
