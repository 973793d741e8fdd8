package app.layout;

import app.viewer.ColorRes;
import app.viewer.DrawableRes;

/**
 * Each entry pairs drawables and a border color with a layer. Plain colors use layers 0 to 3.
 * Entries with isAxial true use layers 0 to 2, so each layer and isAxial pair is unique.
 */
public enum ElementColor {

    NONE(-1, -1, -1, -1, -1, false),
    BLUE(DrawableRes.blue_corner, DrawableRes.blue_corner_active, ColorRes.borderBlue, 0, DrawableRes.blue_color_circle, false),
    RED(DrawableRes.red_corner, DrawableRes.red_corner_active, ColorRes.borderRed, 3, DrawableRes.red_color_circle, false),
    GREEN(DrawableRes.green_corner, DrawableRes.green_corner_active, ColorRes.borderGreen, 2, DrawableRes.green_color_circle, false),
    YELLOW(DrawableRes.yellow_corner, DrawableRes.yellow_corner_active, ColorRes.borderYellow, 1, DrawableRes.yellow_color_circle, false),
    AXIAL(DrawableRes.axial_corner, DrawableRes.axial_corner_active, ColorRes.colorAxial, 0, DrawableRes.axial_color_circle, true),
    SAGITTAL(DrawableRes.sagittal_corner, DrawableRes.sagittal_corner_active, ColorRes.colorSagittal, 1, DrawableRes.sagittal_color_circle, true),
    CORONAL(DrawableRes.coronal_corner, DrawableRes.coronal_corner_active, ColorRes.colorCoronal, 2, DrawableRes.coronal_color_circle, true);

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
     * Returns the first entry in declaration order whose cornerRes matches. Unknown ids give NONE.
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
     * NONE also matches layer -1 with isAxial false. Any other unmatched pair gives NONE.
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
