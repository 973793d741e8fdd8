package app.layout;

import app.viewer.ColorRes;

public enum BorderColor {

    BLUE(ColorRes.borderBlue),
    GREEN(ColorRes.borderGreen),
    YELLOW(ColorRes.borderYellow),
    RED(ColorRes.borderRed);


    public int borderRes;

    BorderColor(int borderRes) {
        this.borderRes = borderRes;
    }

    /**
     * Cycles blue, green, yellow, red by color resource id. Red and any unknown id return blue.
     */
    public static BorderColor nextColor(int currentColor){
        BorderColor blue = BLUE;
        BorderColor green = GREEN;
        BorderColor yellow = YELLOW;
        BorderColor red = RED;

        if (currentColor == blue.borderRes)
            return green;

        if (currentColor == green.borderRes)
            return yellow;

        if (currentColor == yellow.borderRes)
            return red;

        return blue;
    }
}
