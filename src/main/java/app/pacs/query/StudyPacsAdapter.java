/*
 * Lists PACS query results as checkable cards, with a text filter over title and description.
 * allStudies keeps the full result, visibleStudies holds the filtered view that drives binding and
 * item count, and selectedStudies holds the ticked items. StudyPacsCheckListener creates
 * selectedStudies on first use. Each bind wires the card to ToggleClickListener and the checkbox
 * to StudyPacsCheckListener, and the filter swaps visibleStudies before refreshing the list.
 */
package app.pacs.query;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.StudyItem;

import com.ixrivan.imaiosdicomviewer.ApplicationInstance;
import com.ixrivan.imaiosdicomviewer.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class StudyPacsAdapter extends RecyclerView.Adapter implements Filterable {

    public class StudyPacsViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView descriptionText;
        public final TextView dateText;
        public final TextView modalityText;
        public final CheckBox checkBox;
        public final CardView cardView;

        public StudyPacsViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.textViewStudyPacsName);
            descriptionText = itemView.findViewById(R.id.textViewStudyPacsDescription);
            dateText = itemView.findViewById(R.id.textViewStudyPacsDate);
            modalityText = itemView.findViewById(R.id.textViewStudyPacsModality);
            checkBox = itemView.findViewById(R.id.checkBoxStudyPacs);
            cardView = itemView.findViewById(R.id.cardViewPacsStudy);
        }
    }

    public List<StudyItem> allStudies;
    /**
     * Starts as the very same list as allStudies; publishResults later replaces it with allStudies
     * again or with a new filtered list.
     */
    public List<StudyItem> visibleStudies;
    /**
     * Null until the first checkbox change, so binding treats null as nothing selected.
     */
    public List<StudyItem> selectedStudies;
    public PacsQueryFragment listener;

    public StudyPacsAdapter(final PacsQueryFragment listener, final List<StudyItem> studies) {
        this.listener = listener;
        this.allStudies = studies;
        this.visibleStudies = allStudies;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.study_pacs_element, parent, false);
        return new StudyPacsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StudyPacsViewHolder viewHolder = (StudyPacsViewHolder) holder;
        StudyItem element = visibleStudies.get(position);
        if (element == null) {
            return;
        }

        // Cleared before setChecked so that restoring a recycled row's state doesn't fire the
        // previous item's listener and alter the selection.
        viewHolder.checkBox.setOnCheckedChangeListener(null);

        if (selectedStudies != null && selectedStudies.contains(element)) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        String description = element.description;
        String name = element.title;
        // A null or empty description or title is shown as a placeholder string from resources.
        if (description == null || description.isEmpty()) {
            description = ApplicationInstance.instance.getString(R.string.description_unknown);
        }
        if (name == null || name.isEmpty()) {
            name = ApplicationInstance.instance.getString(R.string.unknown);
        }
        viewHolder.nameText.setText(name);
        viewHolder.descriptionText.setText(description);
        // Formats with the default locale's date style; a missing date blanks the field so a
        // recycled row doesn't keep the old date.
        if (element.date != null) {
            String date = DateFormat.getDateInstance().format(element.date);
            viewHolder.dateText.setText(date);
        } else {
            viewHolder.dateText.setText("");
        }
        viewHolder.modalityText.setText(element.modality);

        // Both listeners are created anew on each bind, so they refer to this holder and this
        // element.
        viewHolder.cardView.setOnClickListener(new ToggleClickListener(this, viewHolder));
        viewHolder.checkBox.setOnCheckedChangeListener(new StudyPacsCheckListener(this, element));
    }

    @Override
    public int getItemCount() {
        return visibleStudies.size();
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter on each call, and every one writes to this same adapter.
        return new StudyPacsFilter(this);
    }

    public static class StudyPacsFilter extends Filter {
        public final StudyPacsAdapter adapter;

        public StudyPacsFilter(final StudyPacsAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<StudyItem> filteredList;
            // A zero-length constraint restores the full list. Otherwise matching is a
            // case-insensitive substring test on title or description, and the contains checks
            // stop an item that matches both from being added twice. For example, "ct" adds title
            // "CT chest" once.
            if (constraint.length() == 0) {
                filteredList = adapter.allStudies;
            } else {
                filteredList = new ArrayList<>();
                for (StudyItem element : adapter.allStudies) {
                    if (element.title != null && element.title.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        if (!filteredList.contains(element)) {
                            filteredList.add(element);
                        }
                    }
                    if (element.description != null && element.description.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        if (!filteredList.contains(element)) {
                            filteredList.add(element);
                        }
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs this on the UI thread after performFiltering; the selection survives
            // because selectedStudies is kept apart from the visible list.
            adapter.visibleStudies = (List<StudyItem>) results.values;
            adapter.notifyDataSetChanged();
        }
    }
}
