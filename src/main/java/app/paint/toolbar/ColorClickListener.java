/*
 * Forwards one fixed PaintColor to adapter.controller on click; the controller is looked up when
 * the click happens, so a later change to that field is honored.
 */
package app.paint.toolbar;

import android.view.View;

public class ColorClickListener implements View.OnClickListener {

    public final ColorAdapter adapter;

    public final PaintColor color;

    @Override
    public void onClick(final View v)
    {
        adapter.controller.setColor(color);
    }

    public ColorClickListener(final ColorAdapter adapter, final PaintColor color) {
        this.adapter = adapter;

        this.color = color;
    }
}
