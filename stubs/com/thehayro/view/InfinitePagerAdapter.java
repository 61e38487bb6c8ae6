/*
 * Stand-in for InfinitePagerAdapter of the InfiniteViewPager library (com.thehayro.view), which is
 * not served. It shows three pages, previous, current and next indicator, and the subclass names
 * the neighbours of the current indicator; InfiniteViewPager moves the current one on after a swipe.
 */
package com.thehayro.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class InfinitePagerAdapter<T> extends PagerAdapter {

	private T mCurrentIndicator;

	public InfinitePagerAdapter(T initValue) {
		mCurrentIndicator = initValue;
	}

	public T getCurrentIndicator() {
		return mCurrentIndicator;
	}

	// Rebuilds the three pages around the new indicator
	void setCurrentIndicator(T indicator) {
		mCurrentIndicator = indicator;
		notifyDataSetChanged();
	}

	public abstract T getNextIndicator();

	public abstract T getPreviousIndicator();

	public abstract ViewGroup instantiateItem(T indicator);

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		T indicator = position == 0 ? getPreviousIndicator() : position == 1 ? mCurrentIndicator : getNextIndicator();
		ViewGroup page = instantiateItem(indicator);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
