/*
 * Shows recommended audio tracks. onUpdate starts the GET_RECOMMENDATIONS service action with this
 * fragment's receiver, and a STATUS_FINISHED result with a null bundle builds an AudiosAdapter
 * from WebDataProvider's recommendations and shows the list. Because the instance is retained, a
 * recreated activity gets the existing adapter back rather than a new fetch.
 */
package com.solvelio.vk.player.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.core.views.fragments.CustomListFragment;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.adapters.AudiosAdapter;

public class RecommendationListFragment  extends CustomListFragment implements DetachableResultReceiver.Receiver
{
    /**
     * Set in onCreate and returned by getInstance; it holds the latest created instance.
     */
    public static RecommendationListFragment mRecommendationListFragment;
    private AudiosAdapter mAdapter;
    public DetachableResultReceiver mReceiver;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mRecommendationListFragment = this;
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!isHidden())
        {
            // When the fragment becomes visible, an adapter is built from cached recommendations
            // only if data exists and none was built yet.
            if (WebDataProvider.getInstance().getRecommendation() != null)
            {
                if (mAdapter == null)
                {
                    mAdapter = new AudiosAdapter(getSherlockActivity(),
                            R.layout.row_audio,
                            WebDataProvider.getInstance().getRecommendation());
                    setListAdapter(mAdapter);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (mAdapter != null)
            setListAdapter(mAdapter);
        else
        {
            // With no adapter yet, a fetch is started and the progress view stays up until the
            // result arrives.
            onUpdate();
            setListShown(false);
        }
    }

    public void onUpdate()
    {
        final Intent intent =
                new Intent("com.solvelio.vk.player.intent.action.GET_RECOMMENDATIONS").setPackage(getActivity().getPackageName());
        // The receiver lets the service report back to onReceiveResult; the action is limited to
        // this app's package.
        intent.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
        getActivity().startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case R.id.actionRefresh:
                onUpdate();
                setListShown(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        // A result may arrive once the fragment is detached, when there is no activity to build
        // the adapter with.
        if (getActivity() == null)
            return;

        switch (resultCode)
        {
            case VQuickService.STATUS_FINISHED:
                // Only a null bundle builds a new adapter; any other bundle with this code leaves
                // the list as it is.
                if (resultData == null)
                {
                    mAdapter = new AudiosAdapter(getSherlockActivity(),
                            R.layout.row_audio, WebDataProvider.getInstance().getRecommendation());
                    setListAdapter(mAdapter);
                    setListShown(true);
                }
                break;
        }
    }

    public static RecommendationListFragment getInstance()
    {
        return mRecommendationListFragment;
    }

}
