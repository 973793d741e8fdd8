package app.paint.toolbar;

import app.ui.paint.PaintColorRes;

public enum PaintColor {

    BLUE(1, PaintColorRes.drawBlue),
    PURPLE(2, PaintColorRes.drawPurple),
    RED(3, PaintColorRes.drawRed),
    ORANGE(4, PaintColorRes.drawOrange),
    YELLOW(5, PaintColorRes.drawYellow),
    GREEN(6, PaintColorRes.drawGreen),
    WHITE(7, PaintColorRes.white),
    BLACK(8, PaintColorRes.black);

    public int code;
    public int drawableRes;

    PaintColor(int code, int drawableRes)
    {
        this.code = code;
        this.drawableRes = drawableRes;
    }

    /**
     * Scans every constant and returns null when no color has the given code, so callers must
     * handle a missing color.
     */
    public static PaintColor fromCode(int code)
    {
        for (final PaintColor paintColor : PaintColor.values())
            if (paintColor.code == code)
                return paintColor;
        return null;
    }
}
