package app.screen;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixrivan.imaiosdicomviewer.R;

import app.dialog.DemoCasesDialogFragment;

/**
 * Shows the demo dialog once, after layout, and records the asked flag so later launches load
 * studies instead.
 */
public class DemoDialogLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final View view;
	public final ScreenSlideFragment fragment;

	@Override
	public void onGlobalLayout() {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		k.n.d.c newDialog = new DemoCasesDialogFragment();
		newDialog.w0(false);
		// Removing the listener first keeps later layout passes from opening a second dialog.
		newDialog.y0(fragment.v, "DEMO_FRAGMENT");
		SharedPreferences.Editor editor = fragment.preferences.edit();
		editor.putBoolean(fragment.t(R.string.asked_demo), true);
		editor.apply();
	}

	public DemoDialogLayoutListener(ScreenSlideFragment demoDialog, View view) {fragment=demoDialog;this.view=view;}
}
