/*
 * Hosts a navigation viewer as a child fragment built from its own arguments. On attach it takes
 * the host context as its listener, on create it asks to be retained across configuration changes,
 * and on each fresh view it signals loading, inflates its layout and adds a new NavigationFragment
 * under a fixed tag. With preLoad set, the child receives the study UID and a load flag; otherwise
 * it receives the list of viewer entries.
 */
package app.viewer;

import com.ixrivan.imaiosdicomviewer.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.List;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.navigation.NavigationFragment;
import app.navigation.ToolType;
import app.util.AppException;

public class ViewerFragment extends Fragment {
	public String studyUid;
	public NavigationFragment viewer;
	public FragmentManager fragmentManager;
	public View rootView;
	public String fragmentTag = "NavigationFragmentTag";
	public ViewerListener listener;

	public interface ViewerListener {
		void onError(AppException exception);
		void onToolSelected(ToolType tool, String source);
		void onMprRequested();
		void onHideLoading();
		void onBackRequested();
		void onLoadingProgress(int progress);
		void onLoadRequested();
		void onExamOpened(String modality, int imageCount);
		void onShowLoading();

		void onOpenSettings();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host context must implement ViewerListener; onCreateView calls listener before
			// anything else.
			listener = (ViewerListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement ECaseViewerListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained, rootView and viewer survive a rotation, which lets
		// onCreateView hand back the old view.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The built view is reused only when state is being restored and one already exists; a
		// first creation always takes the full path below.
		if (savedInstanceState != null && rootView != null)
			return rootView;

		// onShowLoading fires only when the view is built fresh.
		listener.onShowLoading();

		rootView = inflater.inflate(R.layout.viewer_fragment, null);
		fragmentManager = getChildFragmentManager();
		// Arguments must be set before the fragment is shown, as each read here dereferences
		// getArguments() directly.
		boolean preLoad = getArguments().getBoolean("preLoad", false);
		boolean hideMenu = getArguments().getBoolean("hideMenu", false);
		boolean hideArrow = getArguments().getBoolean("hideArrow", false);
		String titleCase = getArguments().getString("titleCase");

		studyUid = getArguments().getString("studyInstanceUID", null);
		List viewerEntries = (List) getArguments().getSerializable("viewerEntries");

		// Example: preLoad true passes studyInstanceUID and load=true but no entries; preLoad
		// false passes viewerEntries and no UID.
		if (preLoad) {
			NavigationFragment fragment = new NavigationFragment();
			Bundle arguments = new Bundle();
			arguments.putBoolean("hideMenu", hideMenu);
			arguments.putBoolean("hideArrow", hideArrow);
			arguments.putBoolean("load", true);
			arguments.putSerializable("titleCase", titleCase);
			arguments.putString("studyInstanceUID", studyUid);
			fragment.setArguments(arguments);
			viewer = fragment;
		} else {
			NavigationFragment fragment = new NavigationFragment();
			Bundle arguments = new Bundle();
			arguments.putBoolean("hideMenu", hideMenu);
			arguments.putBoolean("hideArrow", hideArrow);
			arguments.putSerializable("viewerEntries", (Serializable) viewerEntries);
			arguments.putSerializable("titleCase", titleCase);
			fragment.setArguments(arguments);
			viewer = fragment;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Replace removes any child already in the container, so rebuilding the view leaves one
		// NavigationFragment under fragmentTag.
		transaction.replace(R.id.navigationFragmentContainer, viewer , fragmentTag);
		transaction.commit();

		return rootView;
	}
}
