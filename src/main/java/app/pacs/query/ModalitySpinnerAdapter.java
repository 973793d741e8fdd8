/*
 * Feeds a Spinner that lets the user tick several modalities. The closed spinner only shows a
 * prompt. Each dropdown row gets a checkbox whose state is read from, and written back to, the
 * shared selectedModalities list through ModalitySpinnerCheckListener. Rows are inflated afresh on
 * each call, so nothing from an earlier row carries into the next.
 */
package app.pacs.query;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrivan.imaiosdicomviewer.R;

import java.util.List;

/**
 * A multi-select spinner. The closed view always shows a fixed prompt, and checkboxes appear only
 * in the dropdown.
 */
public class ModalitySpinnerAdapter extends ArrayAdapter {

    public Context context;
    public List<Modality> modalities;
    /**
     * Read by getDropDownView to restore ticks, and edited by the check listeners, which reach it
     * through this adapter.
     */
    public List<Modality> selectedModalities;

    public ModalitySpinnerAdapter(Context context,
                           int textViewResourceId,  List<Modality> modalities, List<Modality> selectedModalities) {
        super(context, textViewResourceId, modalities);
        this.context = context;
        this.modalities = modalities;
        // The same list instance is kept, not copied, so ModalitySpinnerCheckListener edits the caller's
        // list.
        this.selectedModalities = selectedModalities;
    }

    /**
     * Counts the modalities list directly, so it follows any later change to that list.
     */
    public int getCount(){
        return this.modalities.size();
    }

    @Override
    public Object getItem(int i){
        return this.modalities.get(i);
    }

    @Override
    public long getItemId(int i){
        // The id is the position itself.
        return i;
    }

    @Override
    public View getView(int position, View checkBox, ViewGroup parent) {
        // Ignores both the position and the recycled view, so every closed state looks the same.
        LayoutInflater mInflater = LayoutInflater.from(this.context);
        // The inflate call has no parent, so layout params on the layout's root are not applied.
        View mView = mInflater.inflate(R.layout.modality_spinner_element, null);
        CheckBox check = (CheckBox) mView.findViewById(R.id.checkboxModality);
        TextView title = (TextView) mView.findViewById(R.id.textViewModality);
        // Hidden with GONE, so the prompt text takes the whole row without leaving room for the
        // box.
        check.setVisibility(View.GONE);
        title.setText(context.getResources().getString(R.string.select_modalities));

        return mView;
    }

    @Override
    public View getDropDownView(int position, View checkBox, ViewGroup parent) {

        LayoutInflater mInflater = LayoutInflater.from(this.context);
        // A new view is inflated on every call, so each view starts unchecked. Its state comes
        // only from selectedModalities.
        View mView = mInflater.inflate(R.layout.modality_spinner_element, null);
        //no view recycling
        Modality modality = this.modalities.get(position);
        CheckBox check = (CheckBox) mView.findViewById(R.id.checkboxModality);
        TextView title = (TextView) mView.findViewById(R.id.textViewModality);
        // The row text is the modality's name().
        title.setText(modality.name());

        // The checkbox is checked before its listener is attached, so restoring state does not
        // re-add the modality.
        if(this.selectedModalities.contains(modality)) {
            check.setChecked(true);
        }

        check.setOnCheckedChangeListener(new ModalitySpinnerCheckListener(this, modality));

        // Tapping the title toggles the checkbox, which enlarges the hit area beyond the box
        // itself.
        title.setOnClickListener(new ModalityToggleListener(this, check));

        return mView;
    }
}
