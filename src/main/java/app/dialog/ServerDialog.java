/*
 * Collects a PACS server's name, host, port, AE title and C-GET/C-MOVE flags, either to create a
 * new server or to edit an existing one. newInstance packs the mode ordinal and, when a server is
 * given, its fields into the arguments, and onCreateDialog reads them back, prefilling the inputs
 * only in edit mode. onCreate takes the database from ApplicationInstance.setupHelper, which
 * creation uses to count stored servers. Results reach the host activity through
 * ServerDialogListener, which onAttach casts from the context, throwing ClassCastException when
 * the host does not implement it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.ApplicationInstance;
import com.ixrivan.imaiosdicomviewer.R;

import java.util.List;

import app.util.Utils;

import app.pacs.query.Server;

public class ServerDialog extends DialogFragment {

    // Types
    public enum ServerDialogMode {
        /**
         * Only the ordinal is stored in the arguments and onCreateDialog compares it with 0 and 1,
         * so CREATE must stay first and EDIT second.
         */
        CREATE, EDIT
    }

    // Listener Interface to implement into Activity
    public interface ServerDialogListener {
        /**
         * Also receives null when the user cancels, in either mode.
         */
        void onServerCreated(Server server);
        /**
         * Edits are reported as the server's UUID string plus the new field values, not as a
         * Server object.
         */
        void onServerEdited(String uuid, String name, String aeTitle, String host, Integer port, Boolean cget, Boolean cmove);
    }

    // Attributes
    public ServerDialogListener listener;
    /**
     * Set in onCreate, which runs before onCreateDialog, so it is ready when the validate button
     * is clicked.
     */
    public SQLiteDatabase database;

    // Factory method
    public static ServerDialog newInstance(ServerDialogMode type, Server server) {
        ServerDialog dialogFragment = new ServerDialog();
        Bundle bundle = new Bundle();

        bundle.putInt("serverType", type.ordinal());

        if (server != null) {
            // The UUID travels as a string and comes back as the string passed to onServerEdited.
            bundle.putString("serverUUID", server.uuid.toString());
            bundle.putString("serverName", server.name);
            bundle.putString("serverAeTitle", server.aeTitle);
            bundle.putString("serverHost", server.host);
            bundle.putInt("serverPort", server.port);
            bundle.putBoolean("serverIsCmove", server.cmove);
            bundle.putBoolean("serverIsCget", server.cget);
        }

        // Set Args
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Get the application database
        this.database = ApplicationInstance.setupHelper.database;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_server, null);

        // Get dialog components
        final EditText nameServer = view.findViewById(R.id.editTextNameServer);
        final EditText serverHost = view.findViewById(R.id.editTextServerHost);
        final EditText portServer = view.findViewById(R.id.editTextPortServer);
        final EditText serverAETitle = view.findViewById(R.id.editTextServerAETitle);
        Button cancelServerDialog = view.findViewById(R.id.buttonCancelServerDialog);
        Button validateServerDialog = view.findViewById(R.id.buttonValidateServerDialog);
        final CheckBox checkBoxCMOVE = view.findViewById(R.id.checkBoxCMOVE);
        final CheckBox checkBoxCGET = view.findViewById(R.id.checkBoxCGET);
        TextView dialogTitle = view.findViewById(R.id.textViewServerDialogTitle);

        // Set dialog values
        int type = this.getArguments().getInt("serverType", 0);
        // Without a server in the arguments the fallbacks apply: empty strings, C-GET checked and
        // C-MOVE unchecked.
        final String serverUUID = this.getArguments().getString("serverUUID", "");
        String serverName = this.getArguments().getString("serverName", "");
        String serverAeTitle = this.getArguments().getString("serverAeTitle", "");
        String serverAddress = this.getArguments().getString("serverHost", "");
        // getInt without a default yields 0 when no port was stored.
        Integer serverPort = this.getArguments().getInt("serverPort");
        boolean isCmove = this.getArguments().getBoolean("serverIsCmove", false);
        boolean isCget = this.getArguments().getBoolean("serverIsCget", true);

        // Only edit mode prefills the fields and swaps the title; create mode keeps the layout's
        // own values.
        if (type == 1) {
            nameServer.setText(serverName);
            serverAETitle.setText(serverAeTitle);
            serverHost.setText(serverAddress);
            portServer.setText(String.format("%d", serverPort));
            checkBoxCMOVE.setChecked(isCmove);
            checkBoxCGET.setChecked(isCget);
            dialogTitle.setText(getResources().getString(R.string.dialog_edit_server_title));
        }

        // Add action to buttons
        checkBoxCGET.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Together with the C-MOVE listener this keeps at least one of the two boxes
                // checked: unchecking one while the other is unchecked rechecks the other. That
                // recheck fires the other listener with isChecked true, which changes nothing, so
                // there is no loop.
                if (!isChecked && !checkBoxCMOVE.isChecked())
                    checkBoxCMOVE.setChecked(true);
            }
        });

        checkBoxCMOVE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && !checkBoxCGET.isChecked())
                    checkBoxCGET.setChecked(true);
            }
        });

        validateServerDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All fields are checked before returning, so every faulty input shows its error
                // in the same click.
                boolean inputError = false;

                // Name
                String name = String.valueOf(nameServer.getText());
                if (name.isEmpty()) {
                    nameServer.setError("Server name required");
                    inputError = true;
                }

                // Host
                String host = String.valueOf(serverHost.getText());
                if (host.isEmpty()) {
                    serverHost.setError("Server address required");
                    inputError = true;
                }

                // Port
                int port = 0;
                String portValue = String.valueOf(portServer.getText());
                if (portValue.isEmpty()) {
                    portServer.setError("Server port required");
                    inputError = true;
                }

                // Parsing also runs after an empty-field error, and its NumberFormatException
                // replaces that error. Accepted ports parse as int and are from 0 to 65535.
                try {
                    port = Integer.parseInt(portValue);

                    if (port < 0 || port > 65535) {
                        portServer.setError("Server port is out of range");
                        inputError = true;
                    }
                } catch (NumberFormatException nfe) {
                    portServer.setError("Server port should be a numeric value");
                    inputError = true;
                }

                // AETitle
                String aeTitle = String.valueOf(serverAETitle.getText());
                if (aeTitle.isEmpty()) {
                    serverAETitle.setError("Server AETitle required");
                    inputError = true;
                }

                // CGET
                boolean cget = checkBoxCGET.isChecked();

                // CMOVE
                boolean cmove = checkBoxCMOVE.isChecked();

                if (inputError)
                    return;

                // Fire the creation or edition event
                if (type == 0) {
                    // Servers are reloaded on each click and their count becomes the new server's
                    // last argument, e.g. three stored servers give 3.
                    List<Server> servers = Utils.loadServers(database);
                    Server server = new Server(name, aeTitle, host, port, cget, cmove, servers.size());

                    listener.onServerCreated(server);
                } else {
                    // Uses the UUID from the arguments, an empty string when none was given.
                    listener.onServerEdited(serverUUID, name, aeTitle, host, port, cget, cmove);
                }

                getDialog().cancel();
            }
        });

        cancelServerDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancelling reports a null server through the creation callback, even when the
                // dialog was opened to edit.
                listener.onServerCreated(null);

                getDialog().cancel();
            }
        });

        // Set the layout for the dialog
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ServerDialogListener so we can send events to the host
            listener = (ServerDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement ServerDialogListener");
        }
    }
}
