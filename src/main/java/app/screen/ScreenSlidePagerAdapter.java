package app.screen;

import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The page count is fixed at two, matching the study and album fragments passed in.
 */
public class ScreenSlidePagerAdapter extends FragmentStateAdapter {
	public final ScreenSlideFragment studyFragment;
	public final ScreenSlideFragment albumFragment;
	public ScreenSlidePagerAdapter(k.n.d.e fragment, final ScreenSlideFragment study, final ScreenSlideFragment album) {
		super(fragment);
		this.studyFragment = study;
		this.albumFragment = album;
	}

	@Override
	public int c() { return 2;}
}
