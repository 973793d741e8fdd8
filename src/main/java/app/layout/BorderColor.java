/*
 * Cycles a cell border through four color resources; nextColor takes the current border's color
 * resource id and returns the next constant, from BLUE to GREEN to YELLOW to RED and back.
 */
package app.layout;

import com.ixrivan.imaiosdicomviewer.R;


public enum BorderColor {

    BLUE(R.color.borderBlue),
    GREEN(R.color.borderGreen),
    YELLOW(R.color.borderYellow),
    RED(R.color.borderRed);


    public int borderRes;

    BorderColor(int borderRes) {
        this.borderRes = borderRes;
    }

    /**
     * Compares resource ids, not color values; RED's id or any unknown id yields BLUE.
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
