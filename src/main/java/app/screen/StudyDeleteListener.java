/*
 * Removes a study row from the adapter. When a retrieve task for the same study id exists, it also
 * cancels that task, drops it from the retriever's task list and removes the study from the
 * pending list.
 */
package app.screen;

import android.util.Log;
import android.view.View;

import app.pacs.query.StudyRetriever;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

public class StudyDeleteListener implements View.OnClickListener {

	public final StudyItem study;
	public final StudyAdapter adapter;

	public StudyDeleteListener(final StudyAdapter adapter, final StudyItem study) {
		this.adapter=adapter;
		this.study=study;

	}

	@Override
	public void onClick(View view) {
		MainActivity activity = adapter.activity;
		final StudyRetriever retriever = activity.retrieveManager;
		// STOP THE RUNNING TASK FOR THIS ITEM
		StudyRetriever.RetrieveTask found = null;
		// search a task with the same study identifier
		for(StudyRetriever.RetrieveTask task : retriever.retrieveTasks) {
			// If several tasks match, the last one found is the one handled.
			if(task.study.id.equals(study.id)) found = task;
		}
		if(found != null) {
			boolean cancelled = found.cancel(true);
			Log.d("TAGTAG", study.id+" cancel state : "+cancelled);
			if(found.running) retriever.runNextRetrieve();
			retriever.retrieveTasks.remove(found);
			retriever.pendingStudies.remove(study);
		}

		adapter.studies.remove(study);
		// After removal the displayed rows are reset to the full list, so an active search filter
		// is dropped.
		adapter.displayed = adapter.studies;
		adapter.notifyDataSetChanged();
	}
}
