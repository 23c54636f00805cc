package com.solvelio.vk.player.core.views.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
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
	private View mProgress;

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());

		mPullToRefreshListView = new PullToRefreshListView(getActivity());
		mPullToRefreshListView.setOnRefreshListener(this);
		mEmptyView = new TextView(getActivity());
		mEmptyView.setGravity(Gravity.CENTER);
		mPullToRefreshListView.setEmptyView(mEmptyView);
		root.addView(mPullToRefreshListView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ProgressBar progress = new ProgressBar(getActivity());
		progress.setVisibility(View.GONE);
		root.addView(progress, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		mProgress = progress;
		return root;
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
		mPullToRefreshListView.setVisibility(pShown ? View.VISIBLE : View.GONE);
		mProgress.setVisibility(pShown ? View.GONE : View.VISIBLE);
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
