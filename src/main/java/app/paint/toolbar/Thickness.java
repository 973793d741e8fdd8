/*
 * Five stroke widths with codes 1 to 5, each width 1.5 times the one before (2 × 1.5 = 3, 3 × 1.5
 * = 4.5); fromCode returns null for unknown codes.
 */
package app.paint.toolbar;

public enum Thickness {

    T1(1, 2),
    T2(2, 3),
    T3(3, 4.5),
    T4(4, 6.75),
    T5(5, 10.125);

    public int code;
    public double width;

    Thickness(int code, double width)
    {
        this.code = code;
        this.width = width;
    }

    public static Thickness fromCode(int code)
    {
        for (final Thickness thickness : Thickness.values())
            if (thickness.code == code)
                return thickness;
        return null;
    }
}
