package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * Download dialog with a two-step cancel: Cancel only reveals a confirmation row, and only
 * confirming it reports to the host.
 */
public class DownloadProgressDialogFragment extends DialogFragment {

    // Callback implemented by the host
    public interface DownloadProgressListener {
        void cancelDownload(String fileUrl);
    }

    public DownloadProgressListener downloadProgressListener;

    /**
     * Public and assigned in onCreateDialog, so these stay null until the dialog is built.
     */
    public ProgressBar progressBar;
    public Button cancelButton;
    public TextView progressText;

    /**
     * Never assigned in this class; whatever was stored here is passed to cancelDownload, null
     * if nothing was.
     */
    public String pendingUrl;
    public LinearLayout confirmLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_progress, null);

        progressBar = view.findViewById(R.id.progressBarDownload);
        cancelButton = view.findViewById(R.id.buttonCancelDownload);
        Button cancelCancelButton = view.findViewById(R.id.buttonCancelCDownload);
        Button validCancelButton = view.findViewById(R.id.buttonValidCDownload);
        confirmLayout = view.findViewById(R.id.linearLayoutC);
        progressText = view.findViewById(R.id.textViewTextDialogProgress);

        // The confirmation row and its text start hidden. The handlers below swap them with
        // cancelButton, so only one of the two is shown.
        confirmLayout.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
            }
        });

        cancelCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backs out of the confirmation and restores the initial state.
                confirmLayout.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        });

        validCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmed cancel is reported through cancelDownload with pendingUrl,
                // before the dialog closes.
                downloadProgressListener.cancelDownload(pendingUrl);
                Dialog d = DownloadProgressDialogFragment.this.getDialog();
                if (d != null) d.cancel();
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
            downloadProgressListener = (DownloadProgressListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DownloadProgressListener");
        }
    }

}
