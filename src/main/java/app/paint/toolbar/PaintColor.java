/*
 * Eight drawing colors, each pairing a code from 1 to 8 with a color resource id. fromCode scans
 * values() in order and returns null for any other code, such as 0 or 9, so callers must handle
 * null.
 */
package app.paint.toolbar;

import com.ixrivan.imaiosdicomviewer.R;


public enum PaintColor {

    BLUE(1, R.color.drawBlue),
    PURPLE(2, R.color.drawPurple),
    RED(3, R.color.drawRed),
    ORANGE(4, R.color.drawOrange),
    YELLOW(5, R.color.drawYellow),
    GREEN(6, R.color.drawGreen),
    WHITE(7, R.color.white),
    BLACK(8, R.color.black);

    public int code;
    public int colorRes;

    PaintColor(int code, int colorRes)
    {
        this.code = code;
        this.colorRes = colorRes;
    }

    public static PaintColor fromCode(int code)
    {
        for (final PaintColor paintColor : PaintColor.values())
            if (paintColor.code == code)
                return paintColor;
        return null;
    }
}
