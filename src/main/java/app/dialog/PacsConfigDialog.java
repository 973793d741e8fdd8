/*
 * Shows the device's own network identity, read-only MAC, IPv4 and IPv6 addresses, and edits the
 * local AE title, listening port, date format and queried modalities, all kept in the activity's
 * private preferences. onCreateDialog reads the stored values, fills the inputs and spinners, and
 * wires the buttons; validation checks every input before writing all four values in one editor
 * and closing. Modalities are stored as a comma-separated list of Modality ordinals, so the enum's
 * order must stay stable for saved lists to keep their meaning. The two fields let the click
 * listener read the spinner's latest position and the adapter's current selection.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.Utils;

import app.util.DisplayUtils;

import app.pacs.query.DateFormatType;
import app.pacs.query.Modality;
import app.pacs.query.ModalitySpinnerAdapter;
import app.pacs.query.TextArrayAdapter;

public class PacsConfigDialog extends DialogFragment {

    // Attributes
    public int dateFormatIndex;
    /**
     * Its selectedModalities list is what validation turns into the stored ordinal string.
     */
    public ModalitySpinnerAdapter modalityAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_pacs_configuration, null);

        // Get inputs and buttons
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        final EditText aeTitleInput = view.findViewById(R.id.editTextDeviceAETitle);
        final EditText portInput = view.findViewById(R.id.editTextDevicePort);
        TextView macTextView = view.findViewById(R.id.textViewDeviceMAC);
        TextView ipv4TextView = view.findViewById(R.id.textViewDeviceIPV4);
        TextView ipv6TextView = view.findViewById(R.id.textViewDeviceIPV6);

        // Get the MAC address
        String macAddress = "";
        // Only the interface named wlan0 is used; each hardware byte becomes two uppercase hex
        // digits and a colon, e.g. bytes 0x0A, 0x1B give "0A:1B:" and then "0A:1B". A null
        // hardware address ends the search, and any exception is printed, so in both cases the MAC
        // text stays empty.
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null)
                    break;

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    // Drops the colon left after the last byte; the length check avoids deleting
                    // from an empty builder when the address has no bytes.
                    res1.deleteCharAt(res1.length() - 1);
                }

                macAddress = res1.toString();
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        macTextView.setText(macAddress);
        ipv4TextView.setText(Utils.ipAddress(true));
        ipv6TextView.setText(Utils.ipAddress(false));

        Button cancelPacsConfig = view.findViewById(R.id.buttonCancelPacsConfig);
        Button validatePacsConfig = view.findViewById(R.id.buttonValidatePacsConfig);

        // Get modality preference
        ArrayList<Modality> modalityArrayList = new ArrayList<>();

        String modalitiesPref = preferences.getString(getResources().getString(R.string.modalities), null);
        // With no stored list, seven modalities are preselected; otherwise each comma-separated
        // item is parsed and used as an index into Modality.values(), e.g. "0,2" selects the first
        // and third constants, so stored numbers must stay inside that array's range.
        if (modalitiesPref == null) {
            modalityArrayList = new ArrayList<>();
            modalityArrayList.add(Modality.CR);
            modalityArrayList.add(Modality.CT);
            modalityArrayList.add(Modality.MR);
            modalityArrayList.add(Modality.NM);
            modalityArrayList.add(Modality.US);
            modalityArrayList.add(Modality.PT);
            modalityArrayList.add(Modality.XA);
        } else {
            String[] modalities = modalitiesPref.split(",");
            for (String modality : modalities) {
                int index = DisplayUtils.parseInt(modality);
                modalityArrayList.add(Modality.values()[index]);
            }
        }

        // Modalities spinner
        Spinner spinnerModality = view.findViewById(R.id.spinnerModalities);
        // The adapter gets every Modality as choices plus the preselected list, whose changes
        // validation reads back.
        modalityAdapter = new ModalitySpinnerAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item, Arrays.asList(Modality.values()), modalityArrayList);
        spinnerModality.setAdapter(modalityAdapter);

        // Date format spinner
        Spinner spinnerDateFormat = view.findViewById(R.id.spinnerDateFormat);
        TextArrayAdapter dateFormatArrayAdapter = new TextArrayAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item, Arrays.asList(DateFormatType.values()));
        spinnerDateFormat.setAdapter(dateFormatArrayAdapter);
        // Assigning inside the call seeds dateFormatIndex from the stored value (0 when absent),
        // so saving without touching the spinner writes the same index back.
        spinnerDateFormat.setSelection(dateFormatIndex = preferences.getInt(getResources().getString(R.string.date_format), 0));
        spinnerDateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // Since the adapter is built from DateFormatType.values() in order, the position
                // equals that constant's ordinal.
                dateFormatIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Get stored preferences
        String aeTitlePreference = preferences.getString(getResources().getString(R.string.pacs_ae_title), "IDV-Android");
        // Defaults used when nothing is stored yet; both values are put into the inputs after the
        // listeners are attached.
        int portPreference = preferences.getInt(getResources().getString(R.string.pacs_port), 11112);

        validatePacsConfig.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Every field is checked before returning, so all faulty inputs show their errors
                // at once.
                boolean inputError = false;

                // AETitle
                String aeTitle = aeTitleInput.getText().toString();
                if (aeTitle.isEmpty()) {
                    aeTitleInput.setError("AE Title should not be null");
                    inputError = true;
                }

                // Port
                int port = 0;
                String portValue = String.valueOf(portInput.getText());

                if (portValue.isEmpty()) {
                    portInput.setError("Port required");
                    inputError = true;
                }

                // Parsing runs even for an empty field, whose NumberFormatException message then
                // replaces "Port required". Accepted ports are 0 to 65535 inclusive, e.g. "70000"
                // is refused as out of range.
                try {
                    port = Integer.parseInt(portValue);

                    if (port < 0 || port > 65535) {
                        portInput.setError("Port is out of range");
                        inputError = true;
                    }
                } catch (NumberFormatException nfe) {
                    portInput.setError("Port should be a numeric value");
                    inputError = true;
                }

                if (inputError)
                    return;

                // Modalities
                List<Modality> modalitiesObject = PacsConfigDialog.this.modalityAdapter.selectedModalities;
                // Joins ordinals with commas, adding a comma only after the first, e.g. modalities
                // with ordinals 1 and 3 give "1,3"; an empty selection stores an empty string.
                StringBuilder modalityBuilder = new StringBuilder();
                for (Modality modality : modalitiesObject) {

                    if (modalityBuilder.length() != 0) {
                        modalityBuilder.append(",");
                    }

                    modalityBuilder.append(modality.ordinal());
                }

                // Store values into Preferences
                SharedPreferences.Editor prefEditor = preferences.edit();
                prefEditor.putString(getResources().getString(R.string.pacs_ae_title), aeTitle);
                prefEditor.putInt(getResources().getString(R.string.pacs_port), port);
                prefEditor.putInt(getResources().getString(R.string.date_format), dateFormatIndex);
                prefEditor.putString(getResources().getString(R.string.modalities), modalityBuilder.toString());
                // apply writes all four values in one batch without blocking the click handler.
                prefEditor.apply();

                // Closing notifies no listener; other code picks up the new values from the
                // preferences.
                getDialog().cancel();
            }
        });

        cancelPacsConfig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        // Restore preferences
        aeTitleInput.setText(aeTitlePreference);
        portInput.setText(String.format("%d", portPreference));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the layout for the dialog
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
