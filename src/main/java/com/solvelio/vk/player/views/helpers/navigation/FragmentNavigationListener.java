/*
 * Shows one fragment, identified by a fixed tag, in the R.id.lContent container, and hides it
 * again, so the instance and its state outlive switching away. fragmentActivate adds the fragment
 * on first use, only shows it afterwards, and records its tag in NavigationHelper.topFragment.
 * fragmentDeactivate hides the fragment if one exists under the tag.
 */
package com.solvelio.vk.player.views.helpers.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.helpers.NavigationHelper;

public class FragmentNavigationListener<T extends Fragment> implements NavigationListener {
	private final String mFragmentTag;
    private final Class<T> mFragmentClass;

    public FragmentNavigationListener(String tag, Class<T> cls) {
        mFragmentTag = tag;
        mFragmentClass = cls;
    }

    public Fragment fragmentActivate(SherlockFragmentActivity pActivity) {
    	FragmentManager fragmentManager = pActivity.getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	// Looking the fragment up by tag finds the instance added earlier, so repeated activation
    	// reuses it instead of stacking copies.
    	Fragment fragment = fragmentManager.findFragmentByTag(mFragmentTag);
    	if (fragment == null) {
    		fragment = Fragment.instantiate(pActivity, mFragmentClass.getName());
    		fragmentTransaction.add(R.id.lContent, fragment, mFragmentTag).commit();
    	} else {
    		fragmentTransaction.show(fragment).commit();
    	}    	
    	NavigationHelper.topFragment = mFragmentTag;
    	return fragment;
    }
    
    public void fragmentDeactivate(SherlockFragmentActivity pActivity) {
    	FragmentManager fragmentManager = pActivity.getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	Fragment fragment = fragmentManager.findFragmentByTag(mFragmentTag);
    	if (fragment != null) {
    		fragmentTransaction.hide(fragment);
    	}
    	// The transaction is committed even when no fragment was found, in which case it is empty.
    	fragmentTransaction.commit();
    }
}
