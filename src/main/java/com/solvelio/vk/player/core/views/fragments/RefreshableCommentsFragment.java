package com.solvelio.vk.player.core.views.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Base for the comments list: a pull-to-refresh list with the list-fragment calls getListView,
 * setListAdapter, setListShown and setEmptyText. Pulling and the refresh item both load again
 * through onLoadJsonStart; onRefreshComplete stops the pull spinner. The view is built here in
 * code.
 */
public abstract class RefreshableCommentsFragment extends RefreshableFragment {

	private PullToRefreshListView mPullToRefreshListView;
	private TextView mEmptyView;

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mPullToRefreshListView = new PullToRefreshListView(getActivity());
		mPullToRefreshListView.setOnRefreshListener(this);
		mEmptyView = new TextView(getActivity());
		mEmptyView.setGravity(Gravity.CENTER);
		mPullToRefreshListView.setEmptyView(mEmptyView);
		return withProgress(mPullToRefreshListView);
	}

	public ListView getListView() {
		return mPullToRefreshListView.getRefreshableView();
	}

	public void setListAdapter(ListAdapter pAdapter) {
		getListView().setAdapter(pAdapter);
	}

	/**
	 * false shows the progress spinner in place of the list, true shows the list again.
	 */
	public void setListShown(boolean pShown) {
		showContent(pShown);
	}

	/**
	 * Shown in place of the list while it has no items.
	 */
	public void setEmptyText(CharSequence pText) {
		mEmptyView.setText(pText);
	}

	@Override
	public void onRefreshComplete() {
		mPullToRefreshListView.onRefreshComplete();
	}

	@Override
	public void onUpdate() {
		onLoadJsonStart();
	}
}
