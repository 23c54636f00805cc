/*
 * Activates a tagged pager fragment the way its parent does, then switches it to the page index
 * given at construction. Deactivation is the parent's hide.
 */
package com.solvelio.vk.player.views.helpers.navigation;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.core.views.fragments.RefreshablePagerFragment;

public class FragmentPageNavigationListener<T extends RefreshablePagerFragment> extends FragmentNavigationListener<T> {
	private final int mActivePage;
	public FragmentPageNavigationListener(String tag, Class<T> cls, int pActivePage) {
		super(tag, cls);
		mActivePage = pActivePage;
	}

    @Override
    public Fragment fragmentActivate(SherlockFragmentActivity pActivity) {
    	// The cast relies on the fragment under this tag being a RefreshablePagerFragment, which
    	// holds when it was instantiated from mFragmentClass.
    	Fragment fragment = super.fragmentActivate(pActivity);
    	((RefreshablePagerFragment)fragment).setCurrentItem(mActivePage);
		return fragment;
    }
    
    @Override
    public void fragmentDeactivate(SherlockFragmentActivity pActivity) {
    	super.fragmentDeactivate(pActivity);
    }

}
