/*
 * Draws one round radial-menu button at a fixed centre and radius: a white disc, a 1 dp outline in
 * the given color, then the item's icon in a square inside the circle, tinted by the item's
 * toggled state. The centre and radius getters feed the hit test in RadialMenuView.
 */
package app.radialmenu;

import com.ixrivan.imaiosdicomviewer.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class RadialButtonView extends View {

    public RadialItem item;

    public RadialItem pressedItem;

    public float centerX;

    public float centerY;

    public float radius;

    public int color;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while a pressed item is set and not toggled.
        if (pressedItem != null && !pressedItem.toggled)
            return;
        Paint fillPaint = new Paint();

        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextSize(30);

        canvas.drawCircle(centerX, centerY, radius, fillPaint);

        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.STROKE);
        final Resources res = getResources();
        // One dp rounded to whole pixels, e.g. density 2.625 gives (int) 3.125 = 3; without
        // resources the width is 0.
        fillPaint.setStrokeWidth(res == null ? 0 : (int) (1 * res.getDisplayMetrics().density + 0.5f));
        canvas.drawCircle(centerX, centerY, radius, fillPaint);

        if (item.icon == null)
            return;

        // Copying through the constant state and mutating keeps setTint from changing the drawable
        // that other views share.
        Drawable icon = item.icon.getConstantState().newDrawable().mutate();
        // When toggled with a toggled icon, that icon is drawn dark gray; when toggled without
        // one, the normal icon takes the radial_blue_ixrivan color; when untoggled, it is dark
        // gray. Below Lollipop, setTint is never called.
        if (item.toggled && item.toggledIcon != null)
        {
            icon = item.toggledIcon.getConstantState().newDrawable().mutate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                icon.setTint(getResources().getColor(android.R.color.darker_gray));
        }
        else if (item.toggled)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                icon.setTint(getResources().getColor(R.color.radial_blue_ixrivan));
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                icon.setTint(getResources().getColor(android.R.color.darker_gray));
        }
        // Icon bounds span 0.7 radius on each side of the centre, e.g. centre (100, 100) and
        // radius 20 give (86, 86) to (114, 114).
        icon.setBounds((int) (centerX - 0.7f * radius), (int) (centerY - 0.7f * radius), (int) (centerX + 0.7f * radius), (int) (centerY + 0.7f * radius));

        icon.draw(canvas);
    }

    public RadialButtonView(final Context context,
                            final RadialItem item,
                            final RadialItem pressedItem,
                            final float centerX,
                            final float centerY,
                            final float radius,
                            final int color) {
        super(context);

        this.item = item;

        this.pressedItem = null;

        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;

        this.color = color;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadius() {
        return radius;
    }
}
