/*
 * Shows the user's friends and groups as two pages of a pager. Loading is done by a background
 * service started with the GET_OTHERS action, which reports through the inherited mReceiver. When
 * it finishes, the data is read from the shared WebDataProvider. The first load builds the page
 * views and adapter; later loads pass new data to the existing views. Because the instance is
 * retained, an existing adapter is reattached instead of being loaded again.
 */
package com.solvelio.vk.player.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.LogUtil;
import com.solvelio.vk.player.core.views.fragments.RefreshablePagerFragment;
import com.solvelio.vk.player.model.OwnerResponse;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.widgets.FriendsPagerView;
import com.solvelio.vk.player.views.widgets.GroupsPagerView;
import com.solvelio.vk.player.views.widgets.PagerItemView;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class OthersFragment extends RefreshablePagerFragment {

    
    private static final String TAG = "OthersFragment";
    
    public static OthersFragment mOthersFragment;
    
    private PagerAdapter mAdapter;
    

    private FriendsPagerView mFriendsPagerView;
    private GroupsPagerView mGroupsPagerView;

    /**
     * A tab index to select after the next load, or -1 for none; it is applied once and then
     * reset.
     */
    private int mCurrentItem = -1;

    @Override
    public void onRefreshComplete() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mOthersFragment = this;
    	LogUtil.printStackTrace(Looper.myLooper().getThread(), TAG);
    }
    

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (getActivity() == null) {
            return;
        }

        switch (resultCode) {
            case VQuickService.STATUS_FINISHED:
            	onRefreshComplete();
                onLoadJsonFinished();
                break;
        }
    }
    /**
     * Reads the owner data that the service stored in WebDataProvider, not anything carried in the
     * result bundle.
     */
    private void onLoadJsonFinished(){
        OwnerResponse ownerResponse = WebDataProvider.getInstance().getOwnerResponse();

        // With no owner data the fragment is still marked shown, so the content is revealed even
        // though no pages are built.
        if (ownerResponse == null) { 
            setIsShown(true);
        } else { 
            if (mFriendsPagerView == null) {
                mFriendsPagerView = new FriendsPagerView(this, ownerResponse.getFriends());
            } else {
                mFriendsPagerView.notifyDataSetChanged(ownerResponse.getFriends());
            }

            if (mGroupsPagerView == null) {
                mGroupsPagerView = new GroupsPagerView(this, ownerResponse.getGroups());
            } else {
                mGroupsPagerView.notifyDataSetChanged(ownerResponse.getGroups());
            }
            if (mAdapter == null) {
                List<PagerItemView> itemViews = new ArrayList<PagerItemView>();
                itemViews.add(mFriendsPagerView);
                itemViews.add(mGroupsPagerView);

                mAdapter = new SamplePagerAdapter(itemViews);
                setPagerAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            // Applied after the adapter is set, so the pager has pages to move to.
            if (mCurrentItem != -1) {
                setCurrentItem(mCurrentItem);
                mCurrentItem = -1;
            }
            setIsShown(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The retained instance keeps its adapter across activity recreation, so only the first
        // creation starts a load and hides the content until it finishes.
        if (mAdapter != null) {
            setPagerAdapter(mAdapter);
        } else {
            onLoadJsonStart();
            setIsShown(false);
        }
    }    
    @Override
    public void onStart(){
    	super.onStart();
    }

    @Override
    public void onUpdate() {
        // Sends the same request as onLoadJsonStart; the reply also goes through onReceiveResult
        // to onLoadJsonFinished.
        Intent intent = new Intent("com.solvelio.vk.player.intent.action.GET_OTHERS").setPackage(getActivity().getPackageName());
        intent.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);

        getActivity().startService(intent);
    }

    @Override
    protected void onLoadJsonStart() {
        Intent intent = new Intent("com.solvelio.vk.player.intent.action.GET_OTHERS").setPackage(getActivity().getPackageName());
        intent.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);

        getActivity().startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        savedInstance.putInt("mCurrentTab", getCurrentItem());
        super.onSaveInstanceState(savedInstance);
    }
    /**
     * Page 0 is friends and page 1 is groups, matching the order of the titles.
     */
    public class SamplePagerAdapter extends PagerAdapter implements IconPagerAdapter {
        List<PagerItemView> pages = null;
        private String[] titles;
        @Override
        public int getIconResId(int i) {
            return 0;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        public SamplePagerAdapter(List<PagerItemView> pages) {
            this.pages = pages;
            titles = new String[] {getString(R.string.sFriendsMedia), getString(R.string.sGroupsMedia)};
        }

        @Override
        public int getCount() {
            return pages.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        /**
         * No pager state is saved or restored here; the retained fragment keeps the page views
         * instead.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}
        @Override
        public Parcelable saveState() {
            return null;
        }
        /**
         * Returns the page view itself as the key, which lets isViewFromObject use plain equality.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            (container).addView(pages.get(position), 0);

            return pages.get(position);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }
    }
    
    public static OthersFragment getInstance(){
    	return mOthersFragment;
    }

}
