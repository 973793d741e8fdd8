package app.screen;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Declares no methods, so every method of ViewPager2.OnPageChangeCallback keeps its default.
 */
public class EmptyPageChangeCallback extends ViewPager2.OnPageChangeCallback {
}
