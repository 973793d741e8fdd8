package app.measure;

import android.content.Context;

import k.b.q.m_2;

public class BaseAnnotationView extends m_2 {

    /**
     * No attribute set is supplied, so subclasses take all their settings through their own
     * constructors.
     */
    public BaseAnnotationView(Context context) {
        super(context, null);
    }
}
