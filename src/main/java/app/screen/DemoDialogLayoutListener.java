/*
 * Shows the demo-cases dialog once the given view has been laid out, then records in the
 * fragment's preferences that the demo was offered, which makes ScreenSlideFragment load stored
 * studies on later views instead.
 */
package app.screen;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosdicomviewer.R;

import app.dialog.DemoCasesDialogFragment;

public class DemoDialogLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final View view;
	public final ScreenSlideFragment fragment;

	@Override
	public void onGlobalLayout() {
		// Unregistered before anything else so later layout passes cannot show a second dialog.
		view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		DialogFragment newDialog = new DemoCasesDialogFragment();
		newDialog.setCancelable(false);
		newDialog.showNow(fragment.getParentFragmentManager(), "DEMO_FRAGMENT");
		SharedPreferences.Editor editor = fragment.preferences.edit();
		editor.putBoolean(fragment.getString(R.string.asked_demo), true);
		editor.apply();
	}

	public DemoDialogLayoutListener(ScreenSlideFragment fragment, View view) {this.fragment=fragment;this.view=view;}
}
