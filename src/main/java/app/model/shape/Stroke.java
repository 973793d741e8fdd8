/*
 * Plain data holder for one point's x and y and an int color.
 */
package app.model.shape;

public class Stroke {

    public int pointX;
    public int pointY;
    public int color;

}
