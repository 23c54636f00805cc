package com.solvelio.vk.player.core.views.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Base for fragments that show a grid, with the list-fragment calls setListAdapter,
 * setListShown and setEmptyText. The view is built here in code.
 */
public abstract class RefreshableGridFragment extends RefreshableFragment {

	private GridView mGridView;
	private TextView mEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout gridContainer = new FrameLayout(getActivity());
		mGridView = new GridView(getActivity());
		mGridView.setNumColumns(GridView.AUTO_FIT);
		mGridView.setColumnWidth((int) (160 * getResources().getDisplayMetrics().density));
		gridContainer.addView(mGridView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mEmptyView = new TextView(getActivity());
		mEmptyView.setGravity(Gravity.CENTER);
		gridContainer.addView(mEmptyView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mGridView.setEmptyView(mEmptyView);
		return withProgress(gridContainer);
	}

	public void setListAdapter(ListAdapter pAdapter) {
		mGridView.setAdapter(pAdapter);
	}

	/**
	 * false shows the progress spinner in place of the grid, true shows the grid again.
	 */
	public void setListShown(boolean pShown) {
		showContent(pShown);
	}

	/**
	 * Shown in place of the grid while it has no items.
	 */
	public void setEmptyText(CharSequence pText) {
		mEmptyView.setText(pText);
	}

	/**
	 * The grid has no pull-to-refresh to stop.
	 */
	@Override
	public void onRefreshComplete() {
	}

	/**
	 * Subclasses that reload override the refresh item; by default it does nothing.
	 */
	@Override
	public void onUpdate() {
	}
}
