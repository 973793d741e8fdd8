/*
 * Starts an ItemTouchHelper drag of its row as soon as a finger goes down on the view, in any
 * adapter mode, and returns false so the view's own touch handling still runs.
 */
package app.screen;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

public class StudyDragTouchListener implements View.OnTouchListener {

	public final StudyAdapter adapter;
	public final StudyAdapter.StudyViewHolder holder;

	public StudyDragTouchListener(final StudyAdapter adapter, final StudyAdapter.StudyViewHolder holder) {
		this.adapter=adapter;
		this.holder=holder;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			ItemTouchHelper touchHelper = adapter.touchHelper;
			// No drag starts until the fragment has set touchHelper.
			if(touchHelper != null) {
				touchHelper.startDrag(holder);
			}
		}
		return false;
	}
}
