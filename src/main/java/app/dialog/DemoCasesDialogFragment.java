package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertController;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * Offers to install the demo cases; only Install reaches the host.
 */
public class DemoCasesDialogFragment extends k.n.d.c {

    public DemoCasesDialogListener demoCasesListener;

    public interface DemoCasesDialogListener {
        void installDemo();
    }


    @Override
    public Dialog u0(Bundle savedInstanceState) {

        k.b.k.g.a builder = new k.b.k.g.a(d());

        LayoutInflater inflater = h0().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_demo, null);

        Button installBtn = (Button) view.findViewById(R.id.buttonInstallDemo);
        Button skipBtn = (Button) view.findViewById(R.id.buttonSkipDemo);

        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told before the dialog closes.
                demoCasesListener.installDemo();
                DemoCasesDialogFragment.this.i0.cancel();
            }
        });

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip closes without telling the host.
                DemoCasesDialogFragment.this.i0.cancel();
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
     * demoCasesListener stays null until this runs, and the Install handler relies on it.
     */
    @Override
    public void E(Context context) {
        super.E(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            demoCasesListener = (DemoCasesDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DemoCasesDialogFragment");
        }
    }

}
