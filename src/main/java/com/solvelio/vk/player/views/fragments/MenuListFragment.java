/*
 * Shows the side menu and switches the main content to the fragment for the chosen entry. Each
 * menu position is mapped to a navigation listener in a fixed list, and the position is used as
 * the index into that list. The active position is static, so it outlives fragment instances, and
 * it is also saved with the instance state. On first start the entry is picked from whether the
 * device is online and has local audio. Selecting an entry deactivates the old one, activates the
 * new one, and shows or hides player buttons for the radio entry.
 */
package com.solvelio.vk.player.views.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.util.NetworkUtil;
import com.solvelio.vk.player.views.adapters.MenuAdapter;
import com.solvelio.vk.player.views.helpers.NavigationHelper;
import com.solvelio.vk.player.views.helpers.navigation.FragmentNavigationListener;
import com.solvelio.vk.player.views.helpers.navigation.FragmentPageNavigationListener;
import com.solvelio.vk.player.views.helpers.navigation.NavigationListener;

import java.util.ArrayList;
import java.util.List;

public class MenuListFragment extends SherlockListFragment {
	private static final String TAG = "MenuListFragment";

	private MenuAdapter mMenuAdapter;

	private List<NavigationListener> mMenuListeners;

	/**
	 * Index 9 in mMenuListeners is the "radios" entry.
	 */
	private int ITEM_RADIO = 9;

	/**
	 * -1 means no entry has been chosen yet; it is replaced on the first onActivityCreated.
	 */
	private static int mActiveItem = -1;
	public static int getActiveItem()
	{
		return mActiveItem;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mActiveItem = savedInstanceState.getInt("mActiveItem");
		}
		super.onActivityCreated(savedInstanceState);
		if (mMenuAdapter == null) {
			mMenuAdapter = new MenuAdapter(getActivity());
		}
		setListAdapter(mMenuAdapter);

		// The order of this list must match the menu adapter's positions, because a clicked
		// position is used directly as the index.
		if (mMenuListeners == null) {
			mMenuListeners = new ArrayList<NavigationListener>();
			mMenuListeners.add(new FragmentPageNavigationListener("media", MediaFragment.class, 0));
			mMenuListeners.add(new FragmentPageNavigationListener("media", MediaFragment.class, 2));
			mMenuListeners.add(new FragmentPageNavigationListener("others", OthersFragment.class, 0));
			mMenuListeners.add(new FragmentPageNavigationListener("others", OthersFragment.class, 1));
			mMenuListeners.add(new FragmentNavigationListener("recommended", RecommendationListFragment.class));
			mMenuListeners.add(new FragmentNavigationListener("lastfmrecommended", LastFmRecommended.class));
			mMenuListeners.add(new FragmentPageNavigationListener("popular", PopularFragment.class, 0));
			mMenuListeners.add(new FragmentNavigationListener("saved", SavedListFragment.class));
			mMenuListeners.add(new FragmentNavigationListener("video_saved", VideoSavedGridFragment.class));
			mMenuListeners.add(new FragmentNavigationListener("radios", RadiosFragment.class));
			mMenuListeners.add(new FragmentPageNavigationListener("device", DeviceAudioListFragment.class, 0));
			mMenuListeners.add(new FragmentPageNavigationListener("stereomood", StereoMoodFragment.class, 0));
		}
		if (mActiveItem == -1) {

			// menu on app start
			mActiveItem = 0;
			// When offline with saved audio, index 7 opens "saved"; when offline without audio,
			// index 10 opens "device"; otherwise index 0 is used.
			boolean hasAudio =  LocalDataProvider.getInstance().getAudios().size() > 0 ? true : false;
			if (!isOnline() & hasAudio) {
				mActiveItem = 7;
			} else if (!isOnline()) {
				mActiveItem = 10;
			}
		}
		// The active entry is only reactivated when no fragment is on the back stack, so a screen
		// the user navigated into is not replaced.
		if (NavigationHelper.getBackStackEntryCount() == 0)
			mMenuListeners.get(mActiveItem).fragmentActivate(getSherlockActivity());
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		return NetworkUtil.connectionPresent(cm);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {navigateToItem(position);}

	public void navigateToItem(int pos) {
		// Stores the chosen position under "fragmentNumber" in the default preferences, even when
		// the same entry is selected again.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("fragmentNumber", pos);
		ed.commit();
		getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.sProjectName));
		// When the selection changes, the back stack is cleared, the old entry is deactivated
		// before the new one is activated, and then the active index is updated.
		if (pos != mActiveItem) {
			if (NavigationHelper.getBackStackEntryCount() > 0) {
				NavigationHelper.clearBack(getSherlockActivity());
			}
			if (mActiveItem != -1) { 
				mMenuListeners.get(mActiveItem).fragmentDeactivate(getSherlockActivity());
			}
			mMenuListeners.get(pos).fragmentActivate(getSherlockActivity());
			mActiveItem = pos;

			if (pos == ITEM_RADIO) {
				PlayerFragmentBig.getPlayerFragmentBig().hideUnUsedButtons();
			} else {
				PlayerFragmentBig.getPlayerFragmentBig().showUnUsedButtons();
			}
		} else {
			// Selecting the active entry again activates it once more, after clearing the back
			// stack if it has any entries.
			if (NavigationHelper.getBackStackEntryCount() > 0) {
				NavigationHelper.clearBack(getSherlockActivity());

				mMenuListeners.get(pos).fragmentActivate(getSherlockActivity());
			} else {
				if (pos == mActiveItem) {
					mMenuListeners.get(pos).fragmentActivate(getSherlockActivity());
				}
			}
		}
	}

	public static void setActiveItem(int pActiveItem) {
		mActiveItem = pActiveItem;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("mActiveItem", mActiveItem);
		super.onSaveInstanceState(savedInstanceState);
	}
}
