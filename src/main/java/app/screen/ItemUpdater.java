package app.screen;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.util.List;

public class ItemUpdater implements Runnable {

	public final StudyItem item;
	public final MainActivity activity;

	@Override
	public void run() {
		StudyAdapter adapter = activity.studiesTab.studyAdapter;
		// Gives every entry of the full study list with a matching id the new progress, and redraws
		// its row where displayed, which may be a search's result, shows it.
		List<StudyItem> studies = adapter.studies;
		for(int position = 0; position < studies.size(); position++) {
			StudyItem element = studies.get(position);
			if(element.id.equals(this.item.id)) {
				element.progress = this.item.progress;
				int shown = adapter.displayed.indexOf(element);
				if(shown != -1) adapter.notifyItemChanged(shown);
			}
		}
	}

	public ItemUpdater(final MainActivity activity, final StudyItem item) {this.activity=activity;this.item = item;}
}
