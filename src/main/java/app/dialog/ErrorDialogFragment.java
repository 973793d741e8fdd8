/*
 * Shows an error with a title, a body and an optional extra detail line, and tells the host when
 * the user dismisses it. The title and message arguments fall back to string resources, and more
 * is shown only when it is given. The OK button calls onErrorDismissed on the listener taken from
 * the context in onAttach, then cancels the dialog.
 */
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

public class ErrorDialogFragment extends DialogFragment {

    /**
     * Assigned in onAttach; called only by the OK button.
     */
    public ErrorDialogListener errorListener;

    public interface ErrorDialogListener {
        void onErrorDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        // A missing arguments bundle is replaced by an empty one, so the defaults below apply
        // instead of a null dereference.
        if (args == null) args = new Bundle();

        // The default is used when the key is absent or holds null.
        String title = args.getString("title", getResources().getString(R.string.error));
        String body = args.getString("message", getResources().getString(R.string.error_basic));
        // No default here, so more stays null unless the caller set it.
        String more = args.getString("more");

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_error, null);

        TextView textView = (TextView) view.findViewById(R.id.textViewTextDialogError);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTextDialogTitleError);

        TextView textViewMore = view.findViewById(R.id.textViewTextDialogMore);

        Button okBtn = (Button) view.findViewById(R.id.buttonValidError);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host learns of the dismissal before the dialog closes.
                ErrorDialogFragment.this.errorListener.onErrorDismissed();
                ErrorDialogFragment.this.getDialog().cancel();
            }
        });

        // The extra text view is made visible only when text was given; otherwise it keeps the
        // layout's own visibility.
        if (more != null) {
            textViewMore.setVisibility(View.VISIBLE);
            textViewMore.setText(more);
        }

        textView.setText(body);
        textViewTitle.setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
            errorListener = (ErrorDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement ErrorDialogListener");
        }
    }

}
