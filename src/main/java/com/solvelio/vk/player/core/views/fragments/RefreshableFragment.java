/*
 * Base fragment for screens that reload data. It is a retained fragment owning a
 * DetachableResultReceiver, and a STATUS_FINISHED result from that receiver calls
 * onRefreshComplete. Pull-to-refresh calls onLoadJsonStart and the refresh menu action calls
 * onUpdate. It also wraps content with a progress spinner and loads images through one ImageLoader
 * and option set shared by all subclasses.
 */
package com.solvelio.vk.player.core.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.service.VQuickService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class RefreshableFragment extends SherlockFragment implements
		PullToRefreshBase.OnRefreshListener, DetachableResultReceiver.Receiver {

	/**
	 * Static, so every subclass instance shares the loader together with the stub, empty-URI and
	 * caching options below.
	 */
	protected static ImageLoader mImageLoader = ImageLoader.getInstance();
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.photo_placeholder)
			.showImageForEmptyUri(R.drawable.cover_empty).cacheInMemory()
			.cacheOnDisc().build();

	public DetachableResultReceiver mReceiver;

	private View mContent;
	private View mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mReceiver alive across configuration changes, so results
		// sent during a rotation still arrive.
		setRetainInstance(true);
		// Create a new Receiver to receive results from the longrunning
		// service/intent
		mReceiver = new DetachableResultReceiver(new Handler());
		// This is where we specify what happens when data is received from the
		// service
		mReceiver.setReceiver(this);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Results that arrive while the fragment is detached are dropped, since subclasses may
		// need the activity.
		if (getActivity() == null)
			return;

		// Only STATUS_FINISHED is acted on; other result codes are ignored.
		switch (resultCode) {
		// loading finished
		case VQuickService.STATUS_FINISHED:
			onRefreshComplete();
			break;
		}
	}

	/**
	 * Puts the content in a frame with a centred progress spinner, which showContent(false) shows
	 * in its place while loading.
	 */
	protected View withProgress(View pContent) {
		FrameLayout root = new FrameLayout(getActivity());
		root.addView(pContent, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mProgress = new ProgressBar(getActivity());
		mProgress.setVisibility(View.GONE);
		root.addView(mProgress, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		mContent = pContent;
		return root;
	}

	/**
	 * false shows the progress spinner in place of the content, true shows the content again.
	 */
	protected void showContent(boolean pShown) {
		// Requires withProgress to have run first; otherwise both views are null.
		mContent.setVisibility(pShown ? View.VISIBLE : View.GONE);
		mProgress.setVisibility(pShown ? View.GONE : View.VISIBLE);
	}

	protected void onLoadJsonStart() {
	}

	public abstract void onRefreshComplete();

	public void bindImage(ImageView imageView, String url) {
		// A null URL shows the no_image drawable without going through the loader.
		if (url != null) {
			bind(imageView, url, options);
		} else
			imageView.setImageResource(R.drawable.no_image);
	}

	private void bind(ImageView imageView, String url,
			DisplayImageOptions options) {
		mImageLoader.displayImage(url, imageView, options);
	}

	@Override
	public void onRefresh(PullToRefreshBase pRefreshView) {
		// Pull-to-refresh only triggers the onLoadJsonStart hook, which does nothing unless
		// overridden.
		onLoadJsonStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The refresh action is consumed here; other items fall through to the superclass.
		case R.id.actionRefresh: {
			onUpdate();

			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	public abstract void onUpdate();

}
