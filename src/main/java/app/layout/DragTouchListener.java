/*
 * Starts a drag-and-drop of one list cell when its gesture detector reports a handled gesture. It
 * records the dragged position on the shared adapter and builds the drag shadow from that item's
 * bitmap.
 */
package app.layout;

import androidx.core.view.GestureDetectorCompat;
import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import app.util.DragShadow;

public class DragTouchListener implements View.OnTouchListener{
    public final ElementAdapter adapter;
    public final GestureDetectorCompat gestureDetector;
    public final int position;

    public DragTouchListener(ElementAdapter adapter, GestureDetectorCompat gestureDetector, int position) {
        this.adapter = adapter;
        this.gestureDetector = gestureDetector;
        this.position = position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any event the detector does not report as handled, such as the down event or a mostly
        // horizontal scroll, is passed on unconsumed.
        if (!gestureDetector.onTouchEvent(event))
            return false;

        adapter.dragPosition = position;

        // The view's tag must be a CharSequence or null, since it becomes both the clip label and
        // the plain-text clip item.
        ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());

        ClipData dragData = new ClipData((CharSequence) v.getTag(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
        DragShadow shadow = new DragShadow(v,  adapter.items.get(position).bitmap);

        // The position is passed as the drag's local state. The global flag lets the drag cross
        // window boundaries, and platforms before N use the older startDrag call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            v.startDragAndDrop(dragData, shadow, position, View.DRAG_FLAG_GLOBAL);
        } else {
            v.startDrag(dragData, shadow, position, View.DRAG_FLAG_GLOBAL);
        }

        return true;
    }
}
