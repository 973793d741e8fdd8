/*
 * A long press outside drag and select modes switches the activity to select mode unless a study
 * is still in progress; the event is never consumed.
 */
package app.screen;

import android.view.View;

public class StudyLongClickListener implements View.OnLongClickListener {

	public final StudyAdapter adapter;

	public StudyLongClickListener(final StudyAdapter adapter) {
		this.adapter=adapter;
	}

	@Override
	public boolean onLongClick(View view) {
		if(!adapter.dragEnabled && !adapter.checkable) {
			if(adapter.hasInProgress()) return false;
			adapter.activity.startSelectMode();
		}
		return false;
	}
}
