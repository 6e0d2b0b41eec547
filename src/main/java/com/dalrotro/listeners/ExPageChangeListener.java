/*
 * Callback for page scroll-state and page-selection events forwarded from a pager.
 */
package com.dalrotro.listeners;

public interface ExPageChangeListener
{
	public void onPageScrollStateChanged(int state);
	public void onPageSelected(int position);
}
