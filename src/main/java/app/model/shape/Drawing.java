/*
 * Plain data holder: a width, a height and an array of strokes.
 */
package app.model.shape;

public class Drawing {

    public int width;
    public int height;
    public Stroke[] strokes;

}
