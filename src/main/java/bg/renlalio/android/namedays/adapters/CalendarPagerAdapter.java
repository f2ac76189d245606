/*
 * Pager of MonthFragment pages, one per position from 0 to COUNT-1, each told its position through
 * SetMonth. Created fragments are cached by position so repeated getItem calls return the same
 * instance. Both destroyItem overloads drop the cache entry first, so a page that comes back gets
 * a new fragment.
 */
package bg.renlalio.android.namedays.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import bg.renlalio.android.namedays.ui.MonthFragment;

import java.util.HashMap;

public class CalendarPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Number of month pages
	 */
	public static final int COUNT = 2208;

	private HashMap<Integer, MonthFragment> fragments;

	public CalendarPagerAdapter(FragmentManager fm) {
		super(fm);
		fragments = new HashMap<Integer, MonthFragment>();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public Fragment getItem(int position) {
		// A cached fragment is returned as is, without calling SetMonth again.
		if (fragments.containsKey(position)) {
			return fragments.get(position);
		}
		MonthFragment fragment = new MonthFragment();
		fragment.SetMonth(position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		return COUNT;
	}
	 
	/*
	 * @return: width of the page as a fraction of the view
	 */
	 @Override
	 public float getPageWidth (int position) {
	 	// A width below 1 leaves the rest of the viewport for the edge of the next page.
	 	return 0.94f;
	 }
}
