/*
 * Lists the layout choices of the layouts switch with their positions and icons. forSize returns a
 * leading slice of the declaration order, so reordering the constants changes which layouts a
 * given series count offers.
 */
package app.navigation;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * The layouts offered in the layouts switch. The position is app.layout.LayoutType's count
 * (1 to 6), the order is LayoutType's.
 */
public enum LayoutCount implements SwitchItem {
    ONE(1, R.drawable.l1),
    TWO_H(2, R.drawable.l2h),
    TWO_V(3, R.drawable.l2v),
    THREE_H(4, R.drawable.l3h),
    THREE_V(5, R.drawable.l3v),
    FOUR(6, R.drawable.l4);

    private final int position;
    private final int icon;

    LayoutCount(int position, int icon) {
        this.position = position;
        this.icon = icon;
    }

    /**
     * The layouts that have no more cells than there are series: one layout for a single series
     * (or none), three for two, five for three, all six from four.
     */
    public static LayoutCount[] forSize(int seriesCount) {
        // Maps the series count to how many leading constants to keep. For example, 2 series gives
        // 3 (ONE, TWO_H, TWO_V), 0 or 1 gives only ONE, and 4 or more gives all six.
        int count = seriesCount <= 1 ? 1 : seriesCount == 2 ? 3 : seriesCount == 3 ? 5 : 6;
        LayoutCount[] layouts = new LayoutCount[count];
        System.arraycopy(values(), 0, layouts, 0, count);
        return layouts;
    }

    @Override
    public int getPosition() {
        return position;
    }

    /**
     * Layouts are always offered.
     */
    @Override
    public void setChecked(boolean checked) {
    }

    /**
     * Always true, so the switch shows every layout with its on icon, which is the same drawable
     * as the off icon.
     */
    @Override
    public boolean isChecked() {
        return true;
    }

    @Override
    public int getOnIcon() {
        return icon;
    }

    @Override
    public int getOffIcon() {
        return icon;
    }
}
