/*
 * Builds one list page (studies, albums or servers), chosen by the tab id in its arguments, and
 * shows it in a grid whose column count follows the measured width. onCreateView picks the adapter
 * and drag callback for that tab, loads rows from the shared database, applies the sort order
 * stored in the activity's preferences and toggles the empty label. onResume re-applies any stored
 * sort order that changed since, tracked by the three sort fields. The getters can create adapters
 * before the view exists, and onCreateView reuses them. The host activity must implement
 * ScreenSlideListener and is told the tab after each view is built.
 */
package app.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosdicomviewer.ApplicationInstance;
import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.study.MainActivity;

import java.util.ArrayList;
import java.util.List;

import app.album.list.Album;
import app.album.list.AlbumAdapter;
import app.album.list.AlbumDragCallback;
import app.json.ServerReorderCallback;
import app.json.SortOrder;
import app.json.Tab;
import app.pacs.query.Server;
import app.pacs.query.ServerListAdapter;
import app.util.AppException;
import app.util.DisplayUtils;

import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import app.util.Utils;

/**
 * The central content view of the Application
 */
public class ScreenSlideFragment extends Fragment {

	/**
	 * Must be implemented by the host activity; onAttach checks this.
	 */
	public interface ScreenSlideListener {
		/**
		 * Called at the end of every onCreateView with the tab this page resolved to.
		 */
		void onTabChanged(Tab tab);
	}

	/**
	 * Stay -1 until a stored code is read; onResume re-sorts an adapter whenever the stored preference
	 * differs from the value here.
	 */
	public int studySortOrder = -1;
	/**
	 * Same role as studySortOrder for albums; set by loadAlbums and onResume.
	 */
	public int albumSortOrder = -1;
	/**
	 * Same role for servers; set in the SERVER branch of onCreateView and in onResume.
	 */
	public int serverSortOrder = -1;

	/**
	 * Shared by all three tabs; only the adapter for this fragment's tab is attached to it.
	 */
	public RecyclerView recyclerView;
	public StudyAdapter studyAdapter;
	public AlbumAdapter albumAdapter;
	public ServerListAdapter serverAdapter;
	/**
	 * Only the callback matching the tab kind is created; the other two stay null.
	 */
	public StudyReorderCallback studyTouchCallback;
	public AlbumDragCallback albumTouchCallback;
	public ServerReorderCallback serverTouchCallback;
	/**
	 * Attached to recyclerView in onCreateView and handed to the adapter so its rows can start
	 * drags.
	 */
	public ItemTouchHelper itemTouchHelper;
	/**
	 * Activity-level preferences holding the demo flag and the three stored sort codes.
	 */
	public SharedPreferences preferences;

	// This event fires 1st, before creation of fragment or any views
	// The onAttach method is called when the Fragment instance is associated with an Activity.
	// This does not mean the Activity is fully initialized.
	@Override public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The cast throws here, with a message naming the context, before any view is built.
			listener = (ScreenSlideListener) context;
		} catch(ClassCastException e) {
			throw new ClassCastException( context + " must implement ScreenSlideListener" );
		}
	}

	// This method is called to do initial creation of the fragment.
	@Override public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Taken from the application-wide helper; every load call below reads this database.
		database = ApplicationInstance.setupHelper.database;
	}

	// 3rd - This event is triggered soon after onCreate
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance) {

		// Fallbacks for a tab id that yields no tab and for a stored sort code that
		// SortOrder.fromCode returns null for.
		final Tab defaultTab = Tab.STUDIES;
		final SortOrder defaultSort = SortOrder.CUSTOM;
		// Inflate the layout for the fragment
		final View rootView = inflater.inflate( R.layout.fragment_screen_slide, container, false );
		recyclerView = rootView.findViewById(R.id.recyclerViewStudy);
		emptyView = rootView.findViewById(R.id.textViewEmptyList);
		// The width is only known after layout, so the span count is set in a one-shot layout
		// listener; until it runs the grid uses the single column given below.
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int width = recyclerView.getMeasuredWidth();
				final float maxColumnWidth = DisplayUtils.dpToPx(300, getResources());
				// Example: a 1000 px wide list where 300dp equals 750 px gives floor(1.33) = 1
				// column; at 1600 px it gives floor(2.13) = 2.
				int numberOfColumns = (int) Math.floor(width / maxColumnWidth);
				// A list narrower than 300dp still gets one column: a span count of 0 throws.
				numberOfColumns = Math.max(1, numberOfColumns);
				layoutManager.setSpanCount(numberOfColumns);
				layoutManager.requestLayout();
			}
		});
		// Created after the listener is registered, which works because the listener only reads
		// this field on a later layout pass.
		layoutManager = new GridLayoutManager(getContext(), 1);
		recyclerView.setLayoutManager(layoutManager);
		RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
		if(animator instanceof SimpleItemAnimator) {
			SimpleItemAnimator itemAnimator = (SimpleItemAnimator) animator;
			// With change animations off, notifyItemChanged redraws a row in place instead of
			// cross-fading it, which matters for frequent progress updates.
			itemAnimator.setSupportsChangeAnimations(false);
		}
		// Without an activity, preferences stays null, yet the branches below and onResume read it
		// directly, so they need an attached activity.
		if(getActivity() != null) {
			preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		}
		tab = defaultTab;
		if(this.getArguments() != null) {
			tab = Tab.fromId(this.getArguments().getInt(PARAM_TAB, 0));
		}
		// Covers an id that Tab.fromId does not map to a tab.
		if(tab == null) {
			tab = defaultTab;
		}
		// Adapters already made through the getters are kept, not replaced, so references handed
		// out earlier stay live.
		if(studyAdapter == null) {
			studyAdapter = new StudyAdapter((MainActivity) getActivity(), new ArrayList<>());
		}
		if(albumAdapter == null) {
			albumAdapter = new AlbumAdapter((MainActivity) getActivity(), new ArrayList<>());
		}
		if(serverAdapter == null) {
			serverAdapter = new ServerListAdapter((MainActivity) getActivity(), new ArrayList<>());
		}

		// Each branch wires its own touch callback to a fresh ItemTouchHelper, fills its adapter,
		// applies the stored sort and sets the empty label.
		switch(tab.kind) {
			case STUDY:
				studyTouchCallback = new StudyReorderCallback((MainActivity) getActivity());
				itemTouchHelper = new ItemTouchHelper(studyTouchCallback);
				itemTouchHelper.attachToRecyclerView(recyclerView);

				// Setup startup demo dialog
				View v = getActivity().getWindow().getDecorView();
				// The flag is written by DemoDialogLayoutListener; until then studies stays empty
				// and the demo dialog is queued for the window's next layout.
				boolean askedDemo = preferences.getBoolean(getResources().getString(R.string.asked_demo), false);
				List<StudyItem> studies = new ArrayList<>();
				if(!askedDemo) {
					v.getViewTreeObserver().addOnGlobalLayoutListener(new DemoDialogLayoutListener(this, v));

				} else {
					if(getContext() != null) {
						try {
							// On failure the error is shown and studies stays the empty list.
							studies = Utils.loadStudies(getContext(), database);
						} catch(AppException e) {
							((MainActivity) getActivity()).showError(e);
						}
					}
				}

				studyAdapter.setStudies(studies);
				recyclerView.setAdapter(studyAdapter);
				// The callback reaches the adapter through this field, and the adapter starts
				// drags through touchHelper, so both must be set before a drag can begin.
				studyTouchCallback.adapter = studyAdapter;
				studyTouchCallback.adapter.touchHelper = itemTouchHelper;
				// The code read here is remembered so onResume re-sorts only when the preference
				// later differs.
				studySortOrder = preferences.getInt(getString(R.string.stored_sort_studies), defaultSort.code);
				SortOrder order = SortOrder.fromCode(studySortOrder);
				MainActivity activity = (MainActivity) getActivity();
				if(activity != null) {
					try {
						// Example: a stored code that SortOrder.fromCode returns null for sorts by
						// CUSTOM.
						Utils.sortStudies(null, (order != null ? order : defaultSort), studyAdapter);
					} catch(AppException e) {
						activity.showError(e);
					}
				}

				String emptyLabelText = getResources().getString(tab.kind.emptyResId);
				// Judged on the list loaded here, so on a first launch with the demo dialog
				// pending the empty label shows.
				setEmptyState(studies.isEmpty(), emptyLabelText);
				break;
			case FOLDER:
				albumTouchCallback = new AlbumDragCallback((MainActivity) getActivity());
				itemTouchHelper = new ItemTouchHelper(albumTouchCallback);
				itemTouchHelper.attachToRecyclerView(recyclerView);

				// loadAlbums relies on albumTouchCallback and itemTouchHelper being set first,
				// since it wires them to the adapter.
				loadAlbums();
				break;
			case SERVER:
				serverTouchCallback = new ServerReorderCallback((MainActivity) getActivity());
				itemTouchHelper = new ItemTouchHelper(serverTouchCallback);
				itemTouchHelper.attachToRecyclerView(recyclerView);

				List<Server> nextServers = Utils.loadServers(database);
				// servers and filteredServers share one list instance.
				serverAdapter.servers = nextServers;
				serverAdapter.filteredServers = nextServers;
				serverAdapter.notifyDataSetChanged();
				recyclerView.setAdapter(serverAdapter);
				serverTouchCallback.adapter = serverAdapter;
				// The server adapter names its helper field dragCallback; it receives the same
				// ItemTouchHelper.
				serverTouchCallback.adapter.dragCallback = itemTouchHelper;
				serverSortOrder = preferences.getInt(getString(R.string.stored_sort_server), defaultSort.code);
				order = SortOrder.fromCode(serverSortOrder);
				activity = (MainActivity) getActivity();
				if(activity != null) {
					try {
						Utils.sortServers((order != null ? order : defaultSort), serverAdapter);
					} catch(AppException e) {
						activity.showError(e);
					}
				}

				emptyLabelText = getResources().getString(tab.kind.emptyResId);
				setEmptyState(nextServers.isEmpty(), emptyLabelText);
				break;
		}
		// Runs for every tab, after the adapter and empty label are in place.
		listener.onTabChanged(tab);

		return rootView;
	}

	/**
	 * Refreshes the empty label, then re-sorts only the adapters whose stored order changed since
	 * it was last applied. Relies on onCreateView having set tab and preferences.
	 */
	@Override public void onResume() {
		super.onResume();
		final SortOrder defaultSort = SortOrder.CUSTOM;
		String emptyLabelText = getResources().getString(tab.kind.emptyResId);
		boolean emptyState;

		// Emptiness is judged on the full lists (studies, servers, allAlbums), not on any filtered
		// subset.
		switch(tab.kind) {
			case STUDY:
				emptyState = studyAdapter.studies.isEmpty();
				break;
			case SERVER:
				emptyState = serverAdapter.servers.isEmpty();
				break;
			case FOLDER:
				emptyState = albumAdapter.allAlbums.isEmpty();
				break;
			// Keeps emptyState definitely assigned for any kind outside the three cases.
			default:
				emptyState = false;
				break;
		}
		setEmptyState(emptyState, emptyLabelText);

		// All three codes are read and checked although only one adapter is attached, so a hidden
		// adapter is also re-sorted when its preference changed. Example: studySortOrder holds 2
		// from onCreateView and the settings now store 3; the studies are sorted by code 3 and 3
		// is remembered, so the next resume with 3 does nothing.
		int values = preferences.getInt(getString(R.string.stored_sort_studies), defaultSort.code);
		int valuesAlbum = preferences.getInt(getString(R.string.stored_sort_album), defaultSort.code);
		int valuesServer = preferences.getInt(getString(R.string.stored_sort_server), defaultSort.code);
		if(studyAdapter != null) {
			if(studySortOrder != values) {
				studySortOrder = values;
				SortOrder order = SortOrder.fromCode(this.studySortOrder);
				MainActivity activity = (MainActivity) getActivity();
				if(activity != null) {
					try {
						Utils.sortStudies(null, (order != null ? order : defaultSort), studyAdapter);
					} catch(AppException e) {
						activity.showError(e);
					}
				}
			}
		}
		if(albumAdapter != null) {
			// On a study or server page albumSortOrder is still -1, so the first resume there
			// sorts the album adapter whenever the stored code differs from -1.
			if(albumSortOrder != valuesAlbum) {
				albumSortOrder = valuesAlbum;
				SortOrder order = SortOrder.fromCode(this.albumSortOrder);
				MainActivity activity = (MainActivity) getActivity();
				if(activity != null) {
					try {
						Utils.sortAlbums((order != null ? order : defaultSort), albumAdapter);
					} catch(AppException e) {
						activity.showError(e);
					}
				}
			}
		}
		if(serverAdapter != null) {
			if(serverSortOrder != valuesServer) {
				serverSortOrder = valuesServer;
				SortOrder order = SortOrder.fromCode(this.serverSortOrder);
				MainActivity activity = (MainActivity) getActivity();
				if(activity != null) {
					try {
						Utils.sortServers((order != null ? order : defaultSort), serverAdapter);
					} catch(AppException e) {
						activity.showError(e);
					}
				}
			}
		}
	}

	/**
	 * Re-measures after a configuration change: the same one-shot listener as in onCreateView
	 * recomputes the span count from the new width.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int width = recyclerView.getMeasuredWidth();
				final float maxColumnWidth = DisplayUtils.dpToPx( 300, getResources() );
				int numberOfColumns = ( int ) Math.floor( width / maxColumnWidth );
				numberOfColumns = Math.max( 1, numberOfColumns );
				layoutManager.setSpanCount( numberOfColumns );
				layoutManager.requestLayout();
			}
		});
	}

	public TextView emptyView;
	public GridLayoutManager layoutManager;
	// this listener must be implemented by the activity in order to communicate with fragment
	public ScreenSlideListener listener;
	public SQLiteDatabase database;
	/**
	 * Resolved in onCreateView from the arguments; read by onResume and loadAlbums for the empty
	 * label.
	 */
	public Tab tab;

	// This method displays the Album list
	public final void loadAlbums() {
		// Must run after albumTouchCallback and itemTouchHelper exist, as in the FOLDER branch of
		// onCreateView. A load failure with no activity returns before the adapter is touched;
		// with an activity the error is shown and an empty list is used.
		final SortOrder defaultSort = SortOrder.CUSTOM;
		List<Album> nextAlbums = new ArrayList<>();
		if(getContext() != null) {
			try {
				nextAlbums = Utils.loadAlbums(getContext(), database);
			} catch(AppException e) {
				MainActivity activity = (MainActivity) getActivity();
				if(activity == null) {
					e.printStackTrace();
					return;
				}
				activity.showError(e);
			}
		}

		// Like the server lists, both album fields share one list instance, so the visible set
		// starts identical to the full set.
		albumAdapter.allAlbums = nextAlbums;
		albumAdapter.visibleAlbums = nextAlbums;
		albumAdapter.notifyDataSetChanged();
		recyclerView.setAdapter(albumAdapter);
		albumTouchCallback.adapter = albumAdapter;
		albumTouchCallback.adapter.touchHelper = itemTouchHelper;
		// Remembered for the change check in onResume.
		albumSortOrder = preferences.getInt(getString(R.string.stored_sort_album), defaultSort.code);
		SortOrder order = SortOrder.fromCode(albumSortOrder);
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			try {
				Utils.sortAlbums((order != null ? order : defaultSort), albumAdapter);
			} catch(AppException e) {
				activity.showError(e);
			}
		}
		// Emptiness is judged on the loaded list.
		String text = getResources().getString(tab.kind.emptyResId);
		setEmptyState(nextAlbums.isEmpty(), text);
	}

	/**
	 * Creates the adapter on first request so one made before the view exists is reused by onCreateView.
	 */
	public AlbumAdapter getAlbumAdapter(MainActivity activity) {
		if(albumAdapter == null) {
			albumAdapter = new AlbumAdapter(activity, new ArrayList<>());
		}
		return albumAdapter;
	}

	/**
	 * Same lazy creation as getAlbumAdapter; only the first call's activity reaches the
	 * constructor, and later arguments are ignored.
	 */
	public StudyAdapter getStudyAdapter(MainActivity activity) {
		if(studyAdapter == null) {
			studyAdapter = new StudyAdapter(activity, new ArrayList<>());
		}
		return studyAdapter;
	}

	/**
	 * Same rule as getStudyAdapter, for the server list.
	 */
	public ServerListAdapter getServerAdapter(MainActivity activity) {
		if(serverAdapter == null) {
			serverAdapter = new ServerListAdapter(activity, new ArrayList<>());
		}
		return serverAdapter;
	}

	public void setEmptyState(final boolean emptyState, final String text) {
		// Before onCreateView emptyView is null and the call does nothing.
		if(emptyView == null) return;
		emptyView.setVisibility(emptyState ? View.VISIBLE : View.GONE);
		// A null text changes only the visibility and keeps the previous label.
		if(text == null) return;
		emptyView.setText(text);
	}

	/**
	 * Bundle key shared by newInstance and onCreateView.
	 */
	public static final String PARAM_TAB = "tabChoiceId";

	/**
	 * The tab id goes into the arguments and is read back in onCreateView. tab must not be null.
	 */
	public static ScreenSlideFragment newInstance(final Tab tab) {
		ScreenSlideFragment fragment = new ScreenSlideFragment();
		Bundle args = new Bundle();
		args.putInt(PARAM_TAB, tab.id);
		fragment.setArguments(args);
		return fragment;
	}
}
