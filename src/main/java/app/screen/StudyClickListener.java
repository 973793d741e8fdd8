package app.screen;

import android.view.View;

public class StudyClickListener implements View.OnClickListener {

	public final StudyItem study;
	public final StudyAdapter adapter;
	public final StudyAdapter.StudyViewHolder holder;

	public StudyClickListener(final StudyAdapter adapter, final StudyAdapter.StudyViewHolder holder, final StudyItem study) {
		this.adapter=adapter;
		this.holder=holder;
		this.study=study;
	}

	@Override
	public void onClick(View view) {
		// In select mode a tap toggles the checkbox, which triggers StudyCheckListener. Otherwise,
		// only a saved study with zipFiles opens, and only while nothing is in progress.
		if(adapter.dragEnabled) return;
		if(adapter.checkable) holder.checkBox.setChecked(!holder.checkBox.isChecked());
		else if(study.zipFiles != null && !study.zipFiles.isEmpty()) {
			if(study.state == StudyItem.StudyState.SAVED) {
				if(adapter.hasInProgress()) return;
				adapter.activity.openViewer(study, true);
			}
		}
	}
}
