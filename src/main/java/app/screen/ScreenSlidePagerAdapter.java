/*
 * Supplies exactly two pages to a ViewPager2: position 0 returns the study fragment given at
 * construction and every other position the album fragment, handing back those same instances
 * rather than creating new ones.
 */
package app.screen;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ScreenSlidePagerAdapter extends FragmentStateAdapter {
	public final ScreenSlideFragment studyFragment;
	public final ScreenSlideFragment albumFragment;
	public ScreenSlidePagerAdapter(FragmentActivity activity, final ScreenSlideFragment study, final ScreenSlideFragment album) {
		super(activity);
		this.studyFragment = study;
		this.albumFragment = album;
	}

	@Override
	public int getItemCount() { return 2;}

	@NonNull
	@Override
	public Fragment createFragment(int position) { return position == 0 ? studyFragment : albumFragment; }
}
