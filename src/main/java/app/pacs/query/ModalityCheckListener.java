/*
 * Keeps a ModalityAdapter's selectedModalities in step with one row's checkbox, with one listener
 * per bound row.
 */
package app.pacs.query;

import android.widget.CompoundButton;

public class ModalityCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final ModalityAdapter adapter;
    public final String modality;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Checking appends without looking for an existing entry; unchecking removes one
        // occurrence, and only if it is present.
        if (isChecked) {
            adapter.selectedModalities.add(modality);
        } else if (adapter.selectedModalities.contains(modality)) {
            adapter.selectedModalities.remove(modality);
        }
    }

    public ModalityCheckListener(final ModalityAdapter adapter, final String modality) {
        this.adapter = adapter;
        this.modality = modality;
    }
}
