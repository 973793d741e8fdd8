package app.screen;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

public class ItemUpdater implements Runnable {

	public final StudyItem item;
	public final MainActivity activity;

	@Override
	public void run() {
		StudyAdapter adapter = activity.studiesTab.studyAdapter;
		// Resets displayed to the full study list, which drops any filter, then gives every entry
		// with a matching id the new progress.
		adapter.displayed = adapter.studies;
		for(int position = 0; position < adapter.displayed.size(); position++) {
			StudyItem element = adapter.displayed.get(position);
			if(element.id.equals(this.item.id)) {
				element.progress = this.item.progress;
				adapter.notifyItemChanged(position);
			}
		}
	}

	public ItemUpdater(final MainActivity activity, final StudyItem item) {this.activity=activity;this.item = item;}
}
