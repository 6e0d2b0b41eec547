/*
 * Click handler that switches the given pager to a fixed page index, so each header view selects
 * its own page.
 */
package com.dalrotro.listeners;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ViewPagerHeadOnClickListener implements View.OnClickListener {

    private int m_Index = 0;
    private ViewPager m_ViewPager = null;

    public ViewPagerHeadOnClickListener(int index, ViewPager viewPager) {
        m_Index = index;
        m_ViewPager = viewPager;
    }

    @Override
    public void onClick(View view) {
        m_ViewPager.setCurrentItem(m_Index);
    }

}
