/*
 * A serializable holder that keeps a Bitmap with its index, element color, size and flipped flag.
 */
package app.image;

import android.graphics.Bitmap;

import java.io.Serializable;

import app.layout.ElementColor;

public class ImageHolder implements Serializable {
    public Bitmap bitmap;
    public int index;
    public ElementColor color;
    public int size;
    public boolean flipped;

    public ImageHolder() {
    }

    /**
     * The name argument is accepted but not stored in any field.
     */
    public ImageHolder(Bitmap bitmap, int index, String name, ElementColor elementColor, int size, boolean flipped) {
        this.bitmap = bitmap;
        this.index = index;
        this.color = elementColor;
        this.size = size;
        this.flipped = flipped;
    }
}
