package com.solvelio.vk.player.views.helpers.navigation;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Both methods touch only their own fragment, so the previous item must be deactivated before the
 * next is activated.
 */
public interface NavigationListener {
	
	/**
     * Called when the navigation item is selected; shows its fragment and returns it.
     */
	Fragment fragmentActivate(SherlockFragmentActivity aActivity);

    /**
     * Called when the navigation item is left; hides or removes its fragment.
     */
	void fragmentDeactivate(SherlockFragmentActivity aActivity);
	
}
