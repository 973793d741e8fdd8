/*
 * Shows a checkbox list of modality names and tracks which ones are ticked. Each bound row gets a
 * ModalityCheckListener that edits selectedModalities. That list, not the checkbox views, holds
 * the selection across row recycling.
 */
package app.pacs.query;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.R;

import java.util.ArrayList;
import java.util.List;

public class ModalityAdapter extends RecyclerView.Adapter {

    public class ModalityViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;

        public ModalityViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkBoxModalityElement);
        }
    }

    /**
     * Used as passed in, without copying; getItemCount follows its size.
     */
    public List<String> modalities;
    /**
     * Shared with ModalityCheckListener, which adds and removes names in it directly.
     */
    public List<String> selectedModalities = new ArrayList<String>();

    public ModalityAdapter(final StudyQueryFragment fragment, final List<String> modalities) {
        this.modalities = modalities;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.modality_element, parent, false);
        return new ModalityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ModalityViewHolder viewHolder = (ModalityViewHolder) holder;
        String modality = modalities.get(position);
        // A null entry returns early, so the row keeps whatever its holder last showed.
        if (modality == null) {
            return;
        }
        viewHolder.checkBox.setText(modality);
        // A reused holder still has the previous modality's listener and state: detach it first.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(selectedModalities.contains(modality));

        // Attached after setChecked so restoring the state above does not add the name to the
        // selection again.
        viewHolder.checkBox.setOnCheckedChangeListener(new ModalityCheckListener(this, modality));
    }

    @Override
    public int getItemCount() {
        return modalities.size();
    }
}
