/*
 * Ties each marker color to its corner drawables, border color, dot drawable, a layer number and
 * an isAxial flag. The colors form two families: four plain colors with layers 0 to 3, and three
 * plane colors with layers 0 to 2. Both lookups scan values() in declaration order and fall back
 * to NONE.
 */
package app.layout;

import com.ixrivan.imaiosdicomviewer.R;


public enum ElementColor {

    /**
     * NONE uses -1 for every resource and for its layer, so callers must check for it before using
     * any resource id.
     */
    NONE(-1, -1, -1, -1, -1, false),
    BLUE(R.drawable.blue_corner, R.drawable.blue_corner_active, R.color.borderBlue, 0, R.drawable.blue_color_circle, false),
    RED(R.drawable.red_corner, R.drawable.red_corner_active, R.color.borderRed, 3, R.drawable.red_color_circle, false),
    GREEN(R.drawable.green_corner, R.drawable.green_corner_active, R.color.borderGreen, 2, R.drawable.green_color_circle, false),
    YELLOW(R.drawable.yellow_corner, R.drawable.yellow_corner_active, R.color.borderYellow, 1, R.drawable.yellow_color_circle, false),
    AXIAL(R.drawable.axial_corner, R.drawable.axial_corner_active, R.color.colorAxial, 0, R.drawable.axial_color_circle, true),
    SAGITTAL(R.drawable.sagittal_corner, R.drawable.sagittal_corner_active, R.color.colorSagittal, 1, R.drawable.sagittal_color_circle, true),
    CORONAL(R.drawable.coronal_corner, R.drawable.coronal_corner_active, R.color.colorCoronal, 2, R.drawable.coronal_color_circle, true);

    public int cornerRes;
    public int cornerActiveRes;
    public int borderColorRes;
    public int layer;
    public int circleRes;
    public boolean isAxial;

    ElementColor(int cornerRes, int cornerActiveRes, int borderColorRes, int layer, int circleRes, boolean isAxial) {

        this.cornerRes = cornerRes;
        this.cornerActiveRes = cornerActiveRes;
        this.borderColorRes = borderColorRes;
        this.layer = layer;
        this.circleRes = circleRes;
        this.isAxial = isAxial;
    }

    /**
     * Matches on the normal corner drawable only; an active-corner id finds nothing and yields
     * NONE.
     */
    public static ElementColor fromValue(int cornerRes){

        ElementColor[] colors = values();

        for (ElementColor color : colors) {
            if (color.cornerRes == cornerRes)
                return color;
        }
        return NONE;
    }

    /**
     * Both fields must match. Layer 1 gives SAGITTAL when isAxial is true and YELLOW when it is
     * false, while layer 3 with isAxial true matches nothing and yields NONE.
     */
    public static ElementColor fromLayerAndAxial(int layer, boolean isAxial){

        ElementColor[] colors = values();

        for (ElementColor color : colors) {
            if (isAxial == color.isAxial && color.layer == layer)
                return color;
        }
        return NONE;
    }
}
