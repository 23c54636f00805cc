/*
 * Adds a new, untagged instance of the fragment class to R.id.lContent on each activation, built
 * with the given arguments bundle, and removes it on deactivation. Deactivation removes only the
 * instance from the most recent activation.
 */
package com.solvelio.vk.player.views.helpers.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;

public class FragmentStackNavigationListener<T extends Fragment> implements NavigationListener {
	/**
	 * Null until the first activation and replaced on each one, so only the latest instance can be
	 * removed here.
	 */
	private Fragment mFragment;
    private final Class<T> mFragmentClass;
    private final Bundle mBundle;

    public FragmentStackNavigationListener(Class<T> cls, Bundle pBundle) {        
        mFragmentClass = cls;
        mBundle = pBundle;
    }

    public Fragment fragmentActivate(SherlockFragmentActivity pActivity) {
    	FragmentManager fragmentManager = pActivity.getSupportFragmentManager();    	
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	    
		mFragment = Fragment.instantiate(pActivity, mFragmentClass.getName(), mBundle);
		fragmentTransaction.add(R.id.lContent, mFragment).commit();	    	    	
    	return mFragment;
    }
    
    public void fragmentDeactivate(SherlockFragmentActivity pActivity) {
    	FragmentManager fragmentManager = pActivity.getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	if (mFragment != null)
    		fragmentTransaction.remove(mFragment);    	
    	// When there was no prior activation, an empty transaction is committed.
    	fragmentTransaction.commit();
    }
}
