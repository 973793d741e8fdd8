/*
 * Checks, in a Robolectric activity, that LoadingView hides its cancel control at first. With the
 * PERCENT style and true, it must hide the circle and show "40 %" for progress 40, and a cancel
 * click must reach its listener.
 */
package com.ixrivan.imaiosdicomviewer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ixrivan.imaiosdicomviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// A plain Application: these classes need none of the app's start-up.
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest {

    @Test
    public void cancelableMprLoadingShowsPercentAndCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingView view = new LoadingView(activity, null);
        activity.setContentView(view);
        // A one-element array, since the lambda can only capture effectively final locals.
        boolean[] cancelled = {false};
        view.setEventListener(() -> cancelled[0] = true);

        View cancel = view.findViewById(R.id.loading_view_cancel);
        assertEquals(View.GONE, cancel.getVisibility());

        view.setLoadingType(LoadingView.LoadingStyle.PERCENT, true);
        view.setProgress(40);
        // Runs pending main-looper tasks before the view is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, view.findViewById(R.id.loading_view_circle).getVisibility());
        assertEquals("40 %", ((TextView) view.findViewById(R.id.loading_view_percent)).getText().toString());
        assertFalse(cancelled[0]);
        // performClick returns true only when a click listener is set, so this also checks that
        // one is attached.
        assertTrue(cancel.performClick());
        assertTrue(cancelled[0]);
    }
}
