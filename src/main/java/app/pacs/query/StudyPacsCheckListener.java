/*
 * Updates a StudyPacsAdapter's selection when one study's checkbox changes and reports the whole
 * selection through the fragment's listener. The selection list is created on first use, and every
 * change, checked or unchecked, sends the current list.
 */
package app.pacs.query;

import android.widget.CompoundButton;

import app.screen.StudyItem;

import java.util.ArrayList;

public class StudyPacsCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final StudyPacsAdapter adapter;
    public final StudyItem study;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (adapter.selectedStudies == null) {
            adapter.selectedStudies = new ArrayList<>();
        }
        if (isChecked) {
            adapter.selectedStudies.add(study);
        } else if (adapter.selectedStudies.contains(study)) {
            adapter.selectedStudies.remove(study);
        }
        // Passes the adapter's own list rather than a copy, so the receiver holds the same list
        // that later changes modify.
        adapter.listener.listener.onStudiesFound(adapter.selectedStudies);
    }

    public StudyPacsCheckListener(final StudyPacsAdapter adapter, final StudyItem study) {
        this.adapter = adapter;
        this.study = study;
    }
}
