/*
 * Keeps a study adapter's selection in step with a row checkbox, then refreshes the activity's
 * selection bar. The count label and the primary, secondary and optional action buttons are
 * enabled while anything is selected and turned off when nothing is.
 */
package app.screen;

import android.content.res.Resources;
import android.view.View;
import android.widget.CompoundButton;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.util.List;

public class StudyCheckListener implements CompoundButton.OnCheckedChangeListener {

	public final StudyItem study;
	public final StudyAdapter adapter;

	public StudyCheckListener(final StudyAdapter adapter, final StudyItem study) {
		this.adapter=adapter;
		this.study=study;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		// Ignored in drag mode or outside select mode, which leaves the selection as it was.
		if(adapter.dragEnabled || !adapter.checkable) return;
		if(checked) adapter.selected.add(study);
		else if(adapter.selected.contains(study)) adapter.selected.remove(study);

		// Refresh the selection actions of the activity
		MainActivity activity = adapter.activity;
		List<StudyItem> selected = adapter.selected;
		if(selected != null && !selected.isEmpty()) {
			activity.secondaryActionButton.setEnabled(true);
			// The activity receives the adapter's own list, so later toggles show up there too.
			activity.selectedStudies = selected;
			activity.selectionCountText.setText("");
			activity.selectionCountText.setVisibility(View.VISIBLE);
			Resources resources;
			int formatId;
			// Example: two selected studies use text_multiple_select with 2, and one uses
			// text_single_select with 1.
			if(selected.size() > 1) {
				resources = activity.getResources();
				formatId = R.string.text_multiple_select;
			} else {
				resources = activity.getResources();
				formatId = R.string.text_single_select;
			}
			String format = resources.getString(formatId);
			activity.selectionCountText.setText(String.format(format, Integer.valueOf(selected.size())));
			activity.primaryActionButton.setEnabled(true);
			// The optional button is only touched when the activity has a target for it.
			if(activity.optionalActionTarget != null) {
				activity.optionalActionButton.setEnabled(true);
			}
		} else {
			// INVISIBLE rather than GONE keeps the label's space in the layout.
			activity.selectionCountText.setVisibility(View.INVISIBLE);
			activity.primaryActionButton.setEnabled(false);
			activity.secondaryActionButton.setEnabled(false);
			if(activity.optionalActionTarget != null) {
				activity.optionalActionButton.setEnabled(false);
			}
		}
	}
}
