/*
 * Slides a tab cursor image between four pager pages and forwards scroll-state and selection
 * events to an optional extra listener. The constructor precomputes the cursor's x position for
 * pages 1 to 3 from the cursor width and side offset. onPageSelected builds a translate animation
 * from the previous page's position to the new one, then records the new page as current.
 * Scrolling alone does not move the cursor; only a selection does.
 */
package com.dalrotro.listeners;

import android.support.v4.view.ViewPager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class ViewPagerOnPageChangeListener implements
		ViewPager.OnPageChangeListener {

	private int m_CurrentIndex = 0;
	private int m_Offset = 0;
	private int m_X1 = 0;
	private int m_X2 = 0;
	private int m_X3 = 0;
	private int m_CursorWidth = 0;
	private ImageView m_Cursor = null;
	private ExPageChangeListener m_exOnpageChangeListener;

	public ViewPagerOnPageChangeListener(int cursorWidth, int offset,ImageView ivCursor, ExPageChangeListener pageChanged) {
		this.m_CursorWidth = cursorWidth;
		this.m_Offset = offset;
		this.m_Cursor = ivCursor;
		// Each tab slot is the cursor plus the offset on both sides; for example, offset 20 and
		// width 40 give X1 = 80, X2 = 160 and X3 = 240.
		this.m_X1 = offset * 2 + m_CursorWidth;
		this.m_X2 = m_X1 * 2;
		this.m_X3 = m_X1 * 3;
		this.m_exOnpageChangeListener = pageChanged;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The extra listener may be null, in which case events are simply not forwarded.
		if (m_exOnpageChangeListener != null)
			m_exOnpageChangeListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The start x comes from m_CurrentIndex, the page shown before this call; leaving page 0
		// starts at m_Offset, while returning to page 0 ends at 0.
		Animation animation = null;
		switch (position) {
		case 0:
			if (m_CurrentIndex == 1) {
				animation = new TranslateAnimation(m_X1, 0, 0, 0);
			} else if (m_CurrentIndex == 2) {
				animation = new TranslateAnimation(m_X2, 0, 0, 0);
			} else if (m_CurrentIndex == 3) {
				animation = new TranslateAnimation(m_X3, 0, 0, 0);
			}
			break;
		case 1:
			if (m_CurrentIndex == 0) {
				animation = new TranslateAnimation(m_Offset, m_X1, 0, 0);
			} else if (m_CurrentIndex == 2) {
				animation = new TranslateAnimation(m_X2, m_X1, 0, 0);
			} else if (m_CurrentIndex == 3) {
				animation = new TranslateAnimation(m_X3, m_X1, 0, 0);
			}
			break;
		case 2:
			if (m_CurrentIndex == 0) {
				animation = new TranslateAnimation(m_Offset, m_X2, 0, 0);
			} else if (m_CurrentIndex == 1) {
				animation = new TranslateAnimation(m_X1, m_X2, 0, 0);
			} else if (m_CurrentIndex == 3) {
				animation = new TranslateAnimation(m_X3, m_X2, 0, 0);
			}
			break;
		case 3:
			if (m_CurrentIndex == 0) {
				animation = new TranslateAnimation(m_Offset, m_X3, 0, 0);
			} else if (m_CurrentIndex == 1) {
				animation = new TranslateAnimation(m_X1, m_X3, 0, 0);
			} else if (m_CurrentIndex == 2) {
				animation = new TranslateAnimation(m_X2, m_X3, 0, 0);
			}
			break;
		}
		// Updated before animating so that the next selection starts from this page.
		m_CurrentIndex = position;
		// Fill-after keeps the cursor at its end position once the 300 ms animation finishes.
		animation.setFillAfter(true);
		animation.setDuration(300);
		m_Cursor.startAnimation(animation);
		if (m_exOnpageChangeListener != null)
			m_exOnpageChangeListener.onPageSelected(position);
	}
}
