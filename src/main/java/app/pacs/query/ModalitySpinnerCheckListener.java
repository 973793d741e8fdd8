/*
 * Keeps the adapter's selectedModalities list in step with one dropdown checkbox: ticking adds the
 * row's modality once, and unticking removes it.
 */
package app.pacs.query;

import android.widget.CompoundButton;

/**
 * One listener is made per dropdown row, holding the adapter and that row's modality.
 */
public class ModalitySpinnerCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ModalitySpinnerAdapter adapter;
    public final Modality modality;

    public ModalitySpinnerCheckListener(ModalitySpinnerAdapter adapter, Modality modality) {
        this.adapter = adapter;
        this.modality = modality;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked){
            // The guard stops duplicates when the same modality is checked again from a fresh
            // dropdown view.
            if(!adapter.selectedModalities.contains(this.modality)){
                this.adapter.selectedModalities.add(this.modality);
            }
        }else{
            // Removing an absent modality is a no-op.
            this.adapter.selectedModalities.remove(this.modality);
        }
    }
}
