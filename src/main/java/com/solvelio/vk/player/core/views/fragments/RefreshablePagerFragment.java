package com.solvelio.vk.player.core.views.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

/**
 * Base for fragments whose content is a ViewPager with tabs above it, and a progress spinner that
 * stands in for both while loading (setIsShown). The view is built here in code.
 */
public abstract class RefreshablePagerFragment extends RefreshableFragment {

	/**
	 * Page changes are reported to the listener set on it (setOnPageChangeListener), not on the
	 * pager.
	 */
	protected PageIndicator mPageIndicator;
	private ViewPager mViewPager;
	/**
	 * The page to show, kept while the pager has no adapter yet: navigation asks for a page right
	 * after adding the fragment, before its view exists.
	 */
	private int mCurrentItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		TabPageIndicator indicator = new TabPageIndicator(getActivity());
		// An indicator without a pager throws when measured, so it shows once the pager is set.
		indicator.setVisibility(View.GONE);
		content.addView(indicator, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mViewPager = new ViewPager(getActivity());
		content.addView(mViewPager, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		mPageIndicator = indicator;
		return withProgress(content);
	}

	/**
	 * May be called again with a new adapter; the tabs are rebuilt and the kept page is shown.
	 */
	public void setPagerAdapter(PagerAdapter pAdapter) {
		mViewPager.setAdapter(pAdapter);
		mPageIndicator.setViewPager(mViewPager);
		((View) mPageIndicator).setVisibility(View.VISIBLE);
		mPageIndicator.notifyDataSetChanged();
		mPageIndicator.setCurrentItem(mCurrentItem);
	}

	/**
	 * Before the pager has an adapter the page is kept and shown by setPagerAdapter. The tabs are
	 * rebuilt first, so a page title the adapter changed shows as well.
	 */
	public void setCurrentItem(int pItem) {
		mCurrentItem = pItem;
		if (mViewPager != null && mViewPager.getAdapter() != null) {
			mPageIndicator.notifyDataSetChanged();
			mPageIndicator.setCurrentItem(pItem);
		}
	}

	public int getCurrentItem() {
		if (mViewPager != null && mViewPager.getAdapter() != null)
			return mViewPager.getCurrentItem();
		return mCurrentItem;
	}

	/**
	 * false shows the progress spinner in place of the tabs and pages, true shows them again.
	 */
	public void setIsShown(boolean pShown) {
		showContent(pShown);
	}

	/**
	 * The pager has no pull-to-refresh to stop.
	 */
	@Override
	public void onRefreshComplete() {
	}

	/**
	 * Subclasses that load data override this; by default the refresh item does nothing.
	 */
	@Override
	public void onUpdate() {
	}
}
