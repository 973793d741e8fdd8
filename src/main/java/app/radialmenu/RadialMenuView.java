/*
 * Builds a ring of RadialButtonViews around a touch point, draws the menu's shadow ring, outline
 * and translucent disc itself, and turns a tap on a button into a navigation action. The buttons
 * are not drawn here; they are kept in a list that getButtons exposes. A hit closes the menu held
 * by the LayoutFragment reached through the listener. It then maps the item's label to a
 * MenuAction and drives the NavigationFragment's tools and switches.
 */
package app.radialmenu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.layout.LayoutFragment;
import app.navigation.NavigationFragment;
import app.navigation.SwitchAdapter;
import app.navigation.ToolType;
import app.util.MenuAction;

public class RadialMenuView extends View {

    /**
     * Declares no methods; a hit on a button requires the listener to be a
     * LayoutFragment.RadialHandler.RadialCallback, since the touch listener casts it to one.
     */
    public interface RadialMenuCallback {}

    public Paint fillPaint;

    public Paint strokePaint;

    public Paint shadowPaint;

    public List<RadialButtonView> buttons;

    public RadialMenuCallback listener;

    public float centerX;

    public float centerY;

    /**
     * Field initializers run after super(context), so resources are available; at density 2 this
     * is 80 px and buttonSize below is 36 px.
     */
    public float menuRadius = dpToPx(40, getResources());

    public float buttonSize = dpToPx(18, getResources());

    /**
     * Rounds to the nearest pixel, e.g. 18 dp at density 2.625 is (int) (47.25 + 0.5) = 47;
     * returns 0 when no resources exist.
     */
    public final int dpToPx(final int dp, final Resources res) {
        if (res == null) return 0;
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }

    public RadialMenuView(final Context context,
                          List<RadialItem> items,
                          final float centerX,
                          final float centerY,
                          final int color,
                          final RadialMenuCallback listener) {
        super(context);

        dpToPx(10, getResources());

        // An empty list returns before buttons and paints are created, so getButtons returns null
        // for such a menu.
        if (items.isEmpty()) return;

        this.centerX = centerX;
        // Moves the menu centre up by half the button ring radius, e.g. (80 + 36) / 2 = 58 px at
        // density 2.
        this.centerY = centerY - (menuRadius + buttonSize) / 2f;

        this.listener = listener;

        buttons = new ArrayList<>();

        final int size = items.size();

        int index = 0;
        // The index advances before the null check, so a null item leaves its slot empty instead
        // of shifting the others.
        for (final RadialItem item : items) {

            ++index;

            if (item == null)
                continue;

            // Item k sits at angle 2πk/size on a circle of radius menuRadius + buttonSize. Because
            // screen y grows downward, four items land below, left, above and right of the centre.
            RadialButtonView button = new RadialButtonView(context, item, null,
                (float) (this.centerX + (menuRadius + buttonSize) * Math.cos((index * 2 * Math.PI) / size)),
                (float) (this.centerY + (menuRadius + buttonSize) * Math.sin((index * 2 * Math.PI) / size)),
                buttonSize,
                color);

            buttons.add(button);
        }

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        fillPaint.setColor(color);
        // Alpha is set after setColor because setColor replaces the alpha too.
        fillPaint.setAlpha(200);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(dpToPx(2, getResources()));

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        shadowPaint.setColor(Color.DKGRAY);
        shadowPaint.setAlpha(150);
        // At density 2 this is 80 - 36 - 4 = 40 px; drawn on radius menuRadius + buttonSize / 2 =
        // 98, the shadow spans 78 to 118 px.
        float strokeWidth = menuRadius - buttonSize - dpToPx(2, getResources());
        shadowPaint.setStrokeWidth(strokeWidth);

        setOnTouchListener(new RadialTouchListener());
    }

    public List<RadialButtonView> getButtons() {
        return buttons;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A menu built with no items has no paints, so it draws nothing.
        if (fillPaint == null) return;

        // The shadow goes first, then the outline on the circle through the button centres, then
        // the translucent disc on top.
        canvas.drawCircle(centerX, centerY, menuRadius + buttonSize / 2f, shadowPaint);
        canvas.drawCircle(centerX, centerY, menuRadius + buttonSize, strokePaint);
        canvas.drawCircle(centerX, centerY, menuRadius, fillPaint);
    }

    public class RadialTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the down event is handled; returning false for the rest leaves them unconsumed.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }

            float x1 = event.getX();
            float y1 = event.getY();

            for (RadialButtonView button : getButtons()) {

                // The hit test uses each button's bounding square with edges cast to int and
                // inclusive, so corners outside the circle count. For example, centre x 100.7 and
                // radius 36 accept x from 64 to 136.
                boolean hChecked = !(x1 < (int) (button.getCenterX() - button.getRadius())) &&
                        !(x1 > (int) (button.getCenterX() + button.getRadius()));
                boolean vChecked = !(y1 < (int) (button.getCenterY() - button.getRadius())) &&
                        !(y1 > (int) (button.getCenterY() + button.getRadius()));
                
                // The first button in list order that contains the point wins.
                if (hChecked && vChecked) {
                    final RadialItem item = button.item;

                    final LayoutFragment fragment = ((LayoutFragment.RadialHandler.RadialCallback) listener).outer.fragment;

                    // Close the open radial menu before running the chosen action
                    if (fragment.radialMenu != null) {
                        // Pivots are the last touch position as a fraction of the container size,
                        // and the animations use zero duration.
                        float pivotX = fragment.touchX / fragment.radialContainer.getWidth();
                        float pivotY = fragment.touchY / fragment.radialContainer.getHeight();
                        fragment.animateOut(fragment.radialMenu, pivotX, pivotY, 0L);
                        for (RadialButtonView radialButton : fragment.radialMenu.getButtons()) {
                            fragment.animateOut(radialButton, pivotX, pivotY, 0L);
                        }
                        fragment.radialContainer.removeAllViews();
                        fragment.radialMenu = null;
                    }

                    // Once the menu is closed, the touch is consumed even if the item is null or
                    // its label maps to no MenuAction.
                    if (item != null) {
                        final MenuAction action = MenuAction.fromLabel(item.label);
                        if (action != null) {
                            NavigationFragment navFragment = fragment.pageBinding;
                            if (navFragment == null) return true;
                            SwitchAdapter utilsAdapter = navFragment.utilsAdapter;
                            if (utilsAdapter == null) return true;
                            ToolType tool;
                            // Actions 0-3 select a utility tool; the others trigger a control directly
                            switch (action.ordinal()) {
                                case 0: {
                                    navFragment.selectOption(ToolType.LIST.code, "UTILS", navFragment.suppressLayout, "radial menu");
                                    tool = ToolType.LIST;
                                } break;
                                case 1: {
                                    navFragment.selectOption(ToolType.RULER.code, "UTILS", navFragment.suppressLayout, "radial menu");
                                    tool = ToolType.RULER;
                                } break;
                                case 2: {
                                    navFragment.selectOption(ToolType.PROTRACTOR.code, "UTILS", navFragment.suppressLayout, "radial menu");
                                    tool = ToolType.PROTRACTOR;
                                } break;
                                case 3: {
                                    navFragment.selectOption(ToolType.CONTRAST_LUMINOSITY.code, "UTILS", navFragment.suppressLayout, "radial menu");
                                    tool = ToolType.CONTRAST_LUMINOSITY;
                                } break;
                                case 4: {
                                    navFragment.annotationSwitch.performClick();
                                    return true;
                                }
                                case 5: {
                                    navFragment.reset();
                                    return true;
                                }
                                case 6: {
                                    navFragment.crossRefSwitch.performClick();
                                    return true;
                                }
                                case 7: {
                                    navFragment.mprButton.performClick();
                                    return true;
                                }
                                case 8: {
                                    navFragment.linkCellSwitch.performClick();
                                    return true;
                                }
                                default:
                                    return true;
                            }
                            // The utils adapter's selectedIndex receives the tool's code, then
                            // every row is rebound to show it.
                            utilsAdapter.selectedIndex = tool.code;
                            utilsAdapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
            }
            // A touch outside every button is not consumed and leaves the menu open.
            return false;
        }
    }
}
