package app.pacs.query;

import android.view.MotionEvent;
import android.view.View;

public class DragHandleTouchListener implements View.OnTouchListener {
    public final ServerListAdapter adapter;
    public final ServerListAdapter.ServerViewHolder holder;

    public DragHandleTouchListener(ServerListAdapter adapter, ServerListAdapter.ServerViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // No reorder-mode check is needed: onBindViewHolder sets the handle to GONE outside reorder mode, and a
        // GONE view gets no touches.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (adapter.dragCallback != null) {
                adapter.dragCallback.startDrag(this.holder);
            }
        }
        // Returning false lets the handle's normal touch handling go on.
        return false;
    }
}
