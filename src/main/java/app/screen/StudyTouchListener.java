/*
 * Acts like a drag handle but only in drag mode: a finger going down on the row starts an
 * ItemTouchHelper drag of its holder, and returning false lets the view still process clicks and
 * long clicks.
 */
package app.screen;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

public class StudyTouchListener implements View.OnTouchListener {

	public final StudyAdapter adapter;
	public final StudyAdapter.StudyViewHolder holder;

	public StudyTouchListener(final StudyAdapter adapter, final StudyAdapter.StudyViewHolder holder) {
		this.adapter=adapter;
		this.holder=holder;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if(adapter.dragEnabled) {
			if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
				ItemTouchHelper touchHelper = adapter.touchHelper;
				// No drag starts until the fragment has set touchHelper.
				if(touchHelper != null) {
					touchHelper.startDrag(holder);
				}
			}
		}
		return false;
	}
}
