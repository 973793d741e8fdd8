package app.screen;

import android.widget.Filterable;

import androidx.appcompat.widget.SearchView;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

/**
 * Keeps the activity so query callbacks can reach its state.
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {
	public final MainActivity activity;

	public SearchQueryListener(MainActivity activity) {this.activity=activity;}

	@Override
	public boolean onQueryTextSubmit(String query) { return onQueryTextChange(query); }

	/**
	 * Filters the list of the tab shown; its filter tells the activity whether nothing matched.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		((Filterable) activity.currentTab.recyclerView.getAdapter()).getFilter().filter(query);
		return true;
	}
}
