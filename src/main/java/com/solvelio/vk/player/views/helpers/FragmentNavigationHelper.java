/*
 * Switches fragments inside the R.id.lContent container of a SherlockFragmentActivity, using one
 * committed transaction per call. Tagged fragments are hidden and shown again, so their instances
 * stay in place. Untagged fragments are created fresh on each call and are dropped by removing
 * them. Commits are scheduled rather than run at once.
 */
package com.solvelio.vk.player.views.helpers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;

public class FragmentNavigationHelper {
    public static void navigateFromFragment(SherlockFragmentActivity pActivity, Fragment pFragment) {
        FragmentTransaction ft = pActivity.getSupportFragmentManager().beginTransaction();
        // Hiding keeps the instance attached, so a later navigateToFragment call with the same tag
        // shows it again.
        ft.hide(pFragment).commit();
    }

    public static void navigateFromStack(SherlockFragmentActivity pActivity, Fragment pFragment) {
        FragmentTransaction ft = pActivity.getSupportFragmentManager().beginTransaction();

        ft.remove(pFragment).commit();
    }

    public static <T extends Fragment> void navigateToFragment(SherlockFragmentActivity pActivity, String pName, Class<T> pClass) {
        FragmentManager manager = pActivity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(pName);
        FragmentTransaction ft = manager.beginTransaction();
        // The tag is the lookup key, so the fragment is created and added only the first time;
        // later calls just show it.
        if (fragment == null) {
            fragment = Fragment.instantiate(pActivity, pClass.getName());

            ft.add(R.id.lContent, fragment, pName);
        } else {
            ft.show(fragment);
        }

        ft.commit();
    }

    public static <T extends Fragment> void navigateToStack(SherlockFragmentActivity pActivity, Class<T> pClass, Bundle pArguments) {
        FragmentTransaction ft = pActivity.getSupportFragmentManager().beginTransaction();
        // Each call adds a new untagged instance. To take it out later, the caller must pass that
        // same instance to navigateFromStack.
        Fragment fragment = Fragment.instantiate(pActivity, pClass.getName(),
                pArguments);

        ft.add(R.id.lContent, fragment).commit();
    }
}
