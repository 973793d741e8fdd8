package app.pacs.query;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.R;

import java.util.ArrayList;
import java.util.List;

public class ModalityAdapter extends RecyclerView.e {

    public class ModalityViewHolder extends RecyclerView.b0 {
        public final CheckBox checkBox;

        public ModalityViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkBoxModalityElement);
            // Each holder creation replaces selectedModalities with a new empty list. The list is
            // therefore never null once a checkbox can fire, but earlier selections are dropped
            // each time a holder is created.
            selectedModalities = new ArrayList<String>();
        }
    }

    public List<String> modalities;
    public List<String> selectedModalities;

    public ModalityAdapter(final StudyQueryFragment fragment, final List<String> modalities) {
        this.modalities = modalities;
    }

    @Override
    public RecyclerView.b0 i(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.modality_element, parent, false);
        return new ModalityViewHolder(view);
    }

    @Override
    public void h(RecyclerView.b0 holder, int position) {
        ModalityViewHolder viewHolder = (ModalityViewHolder) holder;
        String modality = modalities.get(position);
        // A null entry skips binding, so the holder keeps its earlier text and listener.
        if (modality == null) {
            return;
        }
        viewHolder.checkBox.setText(modality);

        viewHolder.checkBox.setOnCheckedChangeListener(new ModalityCheckListener(this, modality));
    }

    @Override
    public int c() {
        return modalities.size();
    }
}
