/*
 * Keeps a custom back stack of fragment steps inside the single content container, held as static
 * state shared app-wide. Each forward call builds a target fragment with an arguments Bundle,
 * hides the current fragment, adds the target under a fresh numeric tag and pushes a
 * NavigationPair that records both tags. moveBack pops one pair, removes its target and shows or
 * rebuilds its source, and clearBack pops every pair. removeHiddenFragments drops hidden fragments
 * from the manager, which is why navigateBack may have to rebuild a source from its tag.
 */
package com.solvelio.vk.player.views.helpers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.model.AlbumFile;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.FriendsFile;
import com.solvelio.vk.player.model.GroupsFile;
import com.solvelio.vk.player.views.fragments.AudioListFragment;
import com.solvelio.vk.player.views.fragments.DragSortFragment;
import com.solvelio.vk.player.views.fragments.MediaFragment;

import java.io.Serializable;
import java.util.List;
import java.util.Stack;

public class NavigationHelper {

    private static final String TAG = "NavigationHelper";
    /**
     * Tag of the base fragment: it becomes the source tag of the first pushed pair and is spared
     * by removeHiddenFragments while the stack is empty.
     */
    public static String topFragment = null;
    private static Stack<NavigationPair> fragmentStack = new Stack<>();

    /**
     * The pair is built before the push, so its constructor reads the previous top to find its own
     * source tag.
     */
    private static void navigateTo(Fragment pFragmentFrom, Fragment pFragmentTo, Bundle fragmentParams) {
        NavigationPair navigationPair = new NavigationPair(pFragmentFrom, pFragmentTo, fragmentParams);
        navigationPair.navigateForward(pFragmentFrom.getActivity().getSupportFragmentManager());
        fragmentStack.push(navigationPair);
    }

    public static void navigateToAudio(Fragment pFragment, AlbumFile pAlbumFile, List<AudioFile> pAudioFiles) {
        Fragment audioListFragment = new AudioListFragment();
        Bundle args = new Bundle();
        args.putLong("album", pAlbumFile.getAlbumId());
        args.putLong("owner", pAlbumFile.getOwnerId());
        args.putString("title", pAlbumFile.getTitle());
        // The list is stored by casting to Serializable, so the caller's List implementation must
        // be serializable, or a ClassCastException is thrown.
        args.putSerializable("items", (Serializable) pAudioFiles);
        audioListFragment.setArguments(args);
        navigateTo(pFragment, audioListFragment, null);
    }

    public static void navigateToUserMedia(Fragment pFragment, FriendsFile pObject) {
        long owner = pObject.getUserId();
        String title = pObject.getFirstName() + " " + pObject.getLastName();
        Fragment mediaFragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putLong("owner_id", owner);
        args.putString("title", title);
        mediaFragment.setArguments(args);
        navigateTo(pFragment, mediaFragment, args);
    }

    public static void navigateToGroupMedia(Fragment pFragment, GroupsFile pObject) {
        long owner = pObject.getGroupId();
        int isClosed = pObject.getIsClosed();
        String title = pObject.getName();
        Fragment mediaFragment = new MediaFragment();
        Bundle args = new Bundle();
        // Groups are sent with a negated id, so group 42 becomes owner_id -42, while users keep
        // their positive id.
        args.putLong("owner_id", -owner);
        args.putString("title", title);
        args.putInt("is_closed", isClosed);
        mediaFragment.setArguments(args);
        navigateTo(pFragment, mediaFragment, args);
    }

    public static void navigateToSort(Fragment pFragment, Bundle b) {
        Fragment dragSortFragment = new DragSortFragment();
        dragSortFragment.setArguments(b);
        navigateTo(pFragment, dragSortFragment, b);
    }

    public static int getBackStackEntryCount() {
        return fragmentStack.size();
    }

    /**
     * pop throws EmptyStackException on an empty stack, so callers should check
     * getBackStackEntryCount first. It returns true only when navigateBack found nothing to return
     * to.
     */
    public static boolean moveBack(SherlockFragmentActivity pFragmentActivity) {
        NavigationPair navigationPair = fragmentStack.pop();
        return navigationPair.navigateBack(pFragmentActivity.getSupportFragmentManager());
    }

    /**
     * Pops from newest to oldest and removes each target in its own transaction; no source is
     * shown again.
     */
    public static void clearBack(SherlockFragmentActivity pFragmentActivity) {
        while (!fragmentStack.empty()) {
            NavigationPair navigationPair = fragmentStack.pop();
            navigationPair.clearBack(pFragmentActivity.getSupportFragmentManager());
        }
    }

    public static void removeHiddenFragments(FragmentManager pFragmentManager) {
        // Tags of the top-level sections. Each one found is removed unless it is topFragment and
        // the stack is empty, meaning it is the visible base.
        String[] fragmentTypes = {"media", "others", "recommended", "lastfmrecommended",
                "popular", "saved", "video_saved", "radios", "device", "stereomood"};
        FragmentTransaction fragmentTransaction = pFragmentManager.beginTransaction();
        for (String type : fragmentTypes) {
            Fragment frg = pFragmentManager.findFragmentByTag(type);
            if (frg != null)
                if (!type.equals(topFragment) || fragmentStack.size() > 0)
                fragmentTransaction.remove(frg);
        }
        // Entry i's source tag equals entry i-1's target tag, so walking i from size-1 down to 1
        // removes the targets of entries 0 to size-2. With three pairs tagged 1, 2 and 3,
        // fragments 2 and 1 go and 3, the one on screen, stays. Index 0 is skipped because its
        // source is topFragment, handled above.
        int size = fragmentStack.size();
        if (size > 0)
            for (int i = size - 1; i >= 0; i--) {
                Fragment frg = null;
                if (i != 0)
                    frg = pFragmentManager.findFragmentByTag(fragmentStack.get(i)
                            .getSourceFragmentTag());
                if (frg != null)
                    fragmentTransaction.remove(frg);
            }
        fragmentTransaction.commit();
    }


    /**
     * Records one forward step: both fragments, their tags and the arguments used to build the
     * target.
     */
    private static class NavigationPair {

        /**
         * Static and never reset, so target tags run "1", "2", "3" and so on and stay unique for
         * the life of the process, even after pops.
         */
        private static long mCounter = 0;
        private Fragment mSourceFragment;
        private Fragment mTargetFragment;
        private String mSourceFragmentTag;
        private String mTargetFragmentTag;
        private Bundle mFragmentToParams = null;


        private NavigationPair(Fragment pSourceFragment, Fragment pTargetFragment,Bundle params) {
            mSourceFragment = pSourceFragment;
            if (fragmentStack.size() > 0) {
                mSourceFragmentTag = fragmentStack.get(fragmentStack.size() - 1).getTargetFragmentTag();
            } else {
                mSourceFragmentTag = topFragment;
            }
            mCounter++;
            mTargetFragment = pTargetFragment;
            mTargetFragmentTag = Long.toString(mCounter);
            mFragmentToParams = params;
        }

        public Bundle getParams(){
            return mFragmentToParams;
        }

        public String getSourceFragmentTag() {
            return mSourceFragmentTag;
        }


        public String getTargetFragmentTag() {
            return mTargetFragmentTag;
        }

        public void navigateForward(FragmentManager pFragmentManager) {
            FragmentTransaction fragmentTransaction = pFragmentManager.beginTransaction();
            // The source is hidden rather than removed, so navigateBack can show it again with its
            // state intact.
            fragmentTransaction.hide(mSourceFragment);
            fragmentTransaction.add(R.id.lContent, mTargetFragment, mTargetFragmentTag);
            fragmentTransaction.commit();
        }

        /**
         * Called after moveBack has popped this pair, so the stack top is now the entry whose
         * target tag equals this pair's mSourceFragmentTag.
         */
        public boolean navigateBack(FragmentManager pFragmentManager){
            boolean isRootFragmentReached = false;
            FragmentTransaction fragmentTransaction = pFragmentManager.beginTransaction();
            // Removal prefers the instance the manager holds under the tag and falls back to the
            // stored reference.
            Fragment f = pFragmentManager.findFragmentByTag(mTargetFragmentTag);
            if (f!=null)
                fragmentTransaction.remove(f);
            else if (mTargetFragment != null)
                fragmentTransaction.remove(mTargetFragment);

            f = pFragmentManager.findFragmentByTag(mSourceFragmentTag);
            if (f!=null)
                fragmentTransaction.show(f);
            else if (fragmentStack.size()!=0){
                Bundle param = fragmentStack.get(fragmentStack.size() - 1).getParams();
                f = new MediaFragment();
                f.setArguments(param);
                fragmentTransaction.add(R.id.lContent,f ,fragmentStack.get(fragmentStack.size() - 1).getTargetFragmentTag());
            }else
                isRootFragmentReached=true;
            fragmentTransaction.commit();
            return isRootFragmentReached;
        }

        public void clearBack(FragmentManager pFragmentManager){
            FragmentTransaction fragmentTransaction = pFragmentManager.beginTransaction();
            Fragment f = pFragmentManager.findFragmentByTag(mTargetFragmentTag);
            if (f!=null)
                fragmentTransaction.remove(f);
            else if (mTargetFragment != null)
                fragmentTransaction.remove(mTargetFragment);

            fragmentTransaction.commit();


        }

    }
}
