/*
 * Filter for StudyAdapter that keeps studies whose title or description contains the query,
 * ignoring case, then swaps the adapter's displayed list and tells the activity whether anything
 * matched.
 */
package app.screen;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class StudyFilter extends Filter {

    public final StudyAdapter adapter;

    public StudyFilter(StudyAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        List<StudyItem> filtered = new ArrayList<>();

        // An empty query returns adapter.studies itself, not a copy, so displayed becomes the same
        // list as studies again.
        if (constraint.length() == 0) {
            filtered = adapter.studies;
        } else {
            for (StudyItem item : adapter.studies) {
                if (item.title != null && item.title.toLowerCase().contains(constraint.toString().toLowerCase())) {
                    // These contains checks stop an item matching on both fields from being added
                    // twice; for example, query "ct" against title "CT Head" and description "CT
                    // scan" adds the item once.
                    if (!filtered.contains(item)) {
                        filtered.add(item);
                    }
                }

                if (item.description != null && item.description.toLowerCase().contains(constraint.toString().toLowerCase())) {
                    if (!filtered.contains(item)) {
                        filtered.add(item);
                    }
                }
            }
        }

        FilterResults results = new FilterResults();
        results.values = filtered;
        results.count = filtered.size();
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        adapter.displayed = (List<StudyItem>) results.values;
        adapter.notifyDataSetChanged();
        // Passes true when the list just published is empty, so the activity can show its
        // no-result state.
        adapter.activity.showNoResult(adapter.displayed.isEmpty());
    }
}
