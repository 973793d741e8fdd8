/*
 * Holds one radial-menu entry's label, icon, optional toggled icon and toggled flag;
 * RadialMenuView maps the label to a MenuAction. The constructor keeps only these four values, not
 * the sub-item list or type.
 */
package app.radialmenu;

import android.graphics.drawable.Drawable;

import java.util.List;

public class RadialItem {

    public Drawable icon;

    public Drawable toggledIcon = null;

    public String label;

    public boolean toggled;

    public RadialItem(final String title,
                      final Drawable icon,
                      final Drawable toggledIcon,
                      final List<RadialItem> subItems,
                      final RadialItemType type,
                      final boolean toggled) {

        this.label = title;
        this.icon = icon;
        this.toggled = toggled;
        this.toggledIcon = toggledIcon;
    }
}
