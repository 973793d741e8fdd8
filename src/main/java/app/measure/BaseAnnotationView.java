/*
 * Common image-view base for the annotation views, created with no attribute set.
 */
package app.measure;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class BaseAnnotationView extends AppCompatImageView {

    public BaseAnnotationView(Context context) {
        super(context, null);
    }
}
