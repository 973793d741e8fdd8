package app.screen;

import androidx.appcompat.widget.SearchView;

import com.ixrivan.imaiosdicomviewer.study.MainActivity;

/**
 * Keeps the activity so query callbacks can reach its state.
 */
public class SearchQueryListener implements SearchView.l_2 {
	public final MainActivity activity;

	public SearchQueryListener(MainActivity activity) {this.activity=activity;}
}
