/*
 * Stand-in for InfiniteViewPager of the InfiniteViewPager library (com.thehayro.view), which is not
 * served. A support ViewPager over the three pages of an InfinitePagerAdapter: when a swipe settles
 * on a side page, that page's indicator becomes the current one and the pager goes back to the
 * middle page, so it can be swiped without end. Listeners are told indicators, not positions.
 */
package com.thehayro.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

	public interface OnInfinitePageChangeListener {
		void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels);

		void onPageSelected(Object indicator);

		void onPageScrollStateChanged(int state);
	}

	private OnInfinitePageChangeListener mListener;
	private int mPosition = 1;

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mListener != null && getAdapter() != null) {
					mListener.onPageScrolled(((InfinitePagerAdapter<?>) getAdapter()).getCurrentIndicator(), positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				mPosition = position;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onPageScrollStateChanged(int state) {
				InfinitePagerAdapter<Object> adapter = (InfinitePagerAdapter<Object>) getAdapter();
				if (state == SCROLL_STATE_IDLE && adapter != null && mPosition != 1) {
					adapter.setCurrentIndicator(mPosition == 0 ? adapter.getPreviousIndicator() : adapter.getNextIndicator());
					setCurrentItem(1, false);
					if (mListener != null) {
						mListener.onPageSelected(adapter.getCurrentIndicator());
					}
				}
				if (mListener != null) {
					mListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	public void setAdapter(InfinitePagerAdapter<?> adapter) {
		super.setAdapter(adapter);
		setCurrentItem(1, false);
	}

	@SuppressWarnings("unchecked")
	public void setCurrentIndicator(Object indicator) {
		((InfinitePagerAdapter<Object>) getAdapter()).setCurrentIndicator(indicator);
		setCurrentItem(1, false);
	}

	public void setOnInfinitePageChangeListener(OnInfinitePageChangeListener listener) {
		mListener = listener;
	}
}
