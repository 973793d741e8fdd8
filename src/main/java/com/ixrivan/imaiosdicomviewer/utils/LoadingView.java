/*
 * Overlay view that inflates its own layout and shows either an indeterminate spinner or a
 * progress bar with a percent label, plus an optional cancel control. setLoadingType chooses what
 * is visible, setProgress feeds the bar and the label, and a click on the cancel control is passed
 * to the EventListener given to setEventListener.
 */
package com.ixrivan.imaiosdicomviewer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrivan.imaiosdicomviewer.R;

/**
 * The loading overlay: a spinner (CIRCLE) or a percent bar (PERCENT), a label, and a cancel
 * button when the loading may be cancelled. It takes the touches of what it covers.
 */
public class LoadingView extends FrameLayout {

    /**
     * code is what a saved state keeps.
     */
    public enum LoadingStyle {
        CIRCLE(0), PERCENT(1);

        public final int code;

        LoadingStyle(int code) {
            this.code = code;
        }
    }

    public interface EventListener {
        void onCancel();
    }

    public TextView label;
    private final ProgressBar circle;
    private final ProgressBar bar;
    private final TextView percent;
    private final View cancel;
    private EventListener listener;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.loading_view, this);
        // Because the overlay is clickable, it consumes touch events itself, which is how the
        // views it covers stop receiving them.
        setClickable(true);
        label = findViewById(R.id.loading_view_label);
        circle = findViewById(R.id.loading_view_circle);
        bar = findViewById(R.id.loading_view_bar);
        percent = findViewById(R.id.loading_view_percent);
        cancel = findViewById(R.id.loading_view_cancel);
        // The listener is read at click time, so it may be set after construction; with none set,
        // the click does nothing.
        cancel.setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
        });
        // Starts as a spinner with no cancel control, so a caller that never sets a type still
        // gets a consistent overlay.
        setLoadingType(LoadingStyle.CIRCLE, false);
    }

    /**
     * Shows the style, from 0 % for PERCENT, and the cancel button when cancelable.
     */
    public void setLoadingType(LoadingStyle style, boolean cancelable) {
        boolean withPercent = style == LoadingStyle.PERCENT;
        circle.setVisibility(withPercent ? GONE : VISIBLE);
        bar.setVisibility(withPercent ? VISIBLE : GONE);
        percent.setVisibility(withPercent ? VISIBLE : GONE);
        cancel.setVisibility(cancelable ? VISIBLE : GONE);
        // Resetting to 0 keeps a previous load's percent from showing; CIRCLE leaves the hidden
        // bar's value as it was.
        if (withPercent) setProgress(0);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Percent done, for PERCENT. May be called from a loading thread.
     */
    public void setProgress(int progress) {
        bar.setProgress(progress);
        // The label change is posted so the TextView is only touched on the UI thread. Posted
        // updates run in order, so the last call's percent is the one left showing.
        post(() -> percent.setText(getResources().getString(R.string.loading_view_percent, progress)));
    }
}
