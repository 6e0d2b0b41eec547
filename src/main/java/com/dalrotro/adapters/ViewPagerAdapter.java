/*
 * Shows pages from a caller-supplied list of views, adding each view to the pager when it is shown
 * and removing it when dropped. The View itself is the page key, compared by identity in
 * isViewFromObject.
 */
package com.dalrotro.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a fixed list of already inflated views.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<View> mListViews;

	public ViewPagerAdapter(List<View> listViews) {
		mListViews = listViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mListViews.get(position);
		container.addView(v, 0);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The same View is added again when the page returns, so it must have no other parent
		// then.
		container.removeView((View) object);
	}
}
