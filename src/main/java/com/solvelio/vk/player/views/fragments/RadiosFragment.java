/*
 * Shows radio stations in an expandable list whose data comes from a service started with this
 * fragment's result receiver. When the service reports STATUS_RADIOS_UPDATED with a null bundle,
 * the stations are read from WebDataProvider, sorted and wrapped in a RadiosAdapter. update()
 * re-sorts the list when the favorites provider or audio service notifies it, and these observers
 * are registered in onResume and unregistered in onStop. ensureList binds the view fields,
 * setListShown switches between the progress frame and the list frame, and setListAdapter reveals
 * the list the first time an adapter arrives. A nested dialog checks and stores a station the user
 * enters, then requests the list again.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.Util;
import com.solvelio.vk.player.core.cache.FavoriteRadiosProvider;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.model.RadioBitrate;
import com.solvelio.vk.player.model.RadioStation;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.adapters.RadiosAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RadiosFragment extends SherlockFragment implements DetachableResultReceiver.Receiver, Observer
{
    /**
     * Set in onCreate and returned by getInstance, so it holds the most recently created instance,
     * or null before any onCreate has run.
     */
    public static RadiosFragment mRadiosFragment;
    private final String TAG = "RADIO";
    private final String cls = "RadiosFragment";

    private DetachableResultReceiver mReceiver;
    private ExpandableListView mListView;
    private RadiosAdapter mAdapter;
    private List<RadioStation> mList;

    View mProgressContainer;
    View mListContainer;

    /**
     * Records which frame is visible; setListShown returns early when asked for the state it
     * already has.
     */
    boolean mListShown;
    private View mEmptyView;
    private CharSequence mEmptyText;
    private TextView mStandardEmptyView;

    @Override
    public void onStop()
    {
        // Undoes the two registrations made in onResume, so notifications arrive only while the
        // fragment is between onResume and onStop.
        FavoriteRadiosProvider.getInstance().unregisterObserver();
        AudioService.getAudioPlayerService().unRegisterRadiosObserver();
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mRadiosFragment = this;

        // The Handler is built on the thread running onCreate; the receiver is handed to the
        // service in onUpdate and delivers its results to onReceiveResult.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);
    }

    @Override
    public void onResume()
    {
        FavoriteRadiosProvider.getInstance().registerObserver(this);
        AudioService.getAudioPlayerService().registerRadiosObserver(this);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return View.inflate(getActivity(), R.layout.expandable_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
        FavoriteRadiosProvider.init(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        // The instance is retained: the next view is bound again by ensureList.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With the instance retained, mAdapter and mList survive activity recreation, so a second
        // onActivityCreated reattaches the adapter instead of fetching again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Without an adapter, a fetch is started and the progress frame is shown until
        // onReceiveResult supplies data.
        if (mAdapter != null)
            setListAdapter(mAdapter);
        else
        {
            onUpdate();
            setListShown(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!isHidden())
        {
            // On becoming visible, an adapter is built straight from already cached stations if
            // none exists yet, without waiting for the service.
            if (WebDataProvider.getInstance().getRadioStations() != null)
            {
                if (mAdapter == null)
                {
                    mList = WebDataProvider.getInstance().getRadioStations();
                    // Collections.sort is stable, so sorting by name first and then by favorite
                    // groups the favorites together while keeping name order inside each group.
                    Collections.sort(mList, new RadioStation.StationsComparatorByName());
                    Collections.sort(mList, new RadioStation.StationsComparatorByFavorite());
                    mAdapter = new RadiosAdapter(getSherlockActivity(), mList);
                    setListAdapter(mAdapter);
                }
            }
        }
    }

    public void onUpdate()
    {

        // The action is limited to this app's package, and the extra carries the receiver through
        // which the service reports back.
        final Intent intent = new Intent("com.solvelio.vk.player.intent.action.GET_RAMBLER_STATIONS").setPackage(getActivity().getPackageName());
        intent.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
        getActivity().startService(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The add-station item is made visible only while this fragment takes part in the options
        // menu.
        MenuItem item = menu.findItem(R.id.actionAddRadioStation);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.actionRefresh:
                // Refresh starts a new fetch and hides the list behind the progress frame until
                // the result arrives.
                onUpdate();
                setListShown(false);
                return true;

            case R.id.actionAddRadioStation:
                AddStationDialog dialog = new AddStationDialog();
                dialog.showAddStationDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        // A result can arrive after the fragment has been detached; without an activity there is
        // nothing to build the adapter with.
        if (getActivity() == null)
            return;

        switch (resultCode)
        {
            case VQuickService.STATUS_RADIOS_UPDATED:

                // Only a null bundle rebuilds the list; a non-null bundle with this code leaves
                // the current list untouched.
                if (resultData == null)
                {

                    mList = WebDataProvider.getInstance().getRadioStations();
                    Collections.sort(mList, new RadioStation.StationsComparatorByName());
                    Collections.sort(mList, new RadioStation.StationsComparatorByFavorite());
                    mAdapter = new RadiosAdapter(getSherlockActivity(), mList);
                    setListAdapter(mAdapter);

                    // Needed on refresh: the old adapter existed, so setListAdapter does not
                    // reveal the list that the Refresh action hid, and this call fades it back in.
                    setListShown(true);
                }
                break;
        }
    }

    /**
     * Binds the view fields once for each view; later calls return at once. It throws if the
     * content view has not been created yet.
     */
    private void ensureList()
    {
        if (mListView != null)
            return;

        View root = getView();

        if (root == null)
            throw new IllegalStateException("Content view not yet created");

        // The empty-view TextView starts hidden; it is attached to the list only when mEmptyText
        // has been set.
        mStandardEmptyView = (TextView) root.findViewById(android.R.id.empty);

        if (mStandardEmptyView == null)
        {
            mEmptyView = root.findViewById(android.R.id.empty);
        } else
        {
            mStandardEmptyView.setVisibility(View.GONE);
        }

        mProgressContainer = root.findViewById(R.id.pFrame);
        mListContainer = root.findViewById(R.id.gFrame);
        mListView = (ExpandableListView) root.findViewById(R.id.expList);

        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition)
            {
                // Group positions index mList directly, which works because the adapter is built
                // over this same list object, so both share one order.
                mAdapter.onExpand(mList.get(groupPosition));
            }
        });

        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int groupPosition)
            {
                mAdapter.onCollapse(mList.get(groupPosition));
            }
        });

        if (mEmptyView != null)
        {
            mListView.setEmptyView(mEmptyView);
        } else if (mEmptyText != null)
        {
            mStandardEmptyView.setText(mEmptyText);
            mListView.setEmptyView(mStandardEmptyView);
        }
        // Setting this to true first lets the setListShown(false, false) below take effect, since
        // setListShown returns early when the state is unchanged.
        mListShown = true;

        // An adapter kept by the retained instance is attached to the new view; mAdapter is
        // cleared first so setListAdapter sees no previous adapter and reveals the list.
        if (mAdapter != null)
        {
            RadiosAdapter adapter = mAdapter;
            mAdapter = null;
            setListAdapter(adapter);
        } else
        {
            if (mProgressContainer != null)
            {
                // With no data yet, the progress frame is shown at once, without animation.
                setListShown(false, false);
            }
        }
        // The focus request runs later through the handler, not during view binding.
        mHandler.post(mRequestFocus);
    }

    public void setListShown(boolean shown)
    {
        setListShown(shown, true);
    }

    private void setListShown(boolean shown, boolean animate)
    {
        // Binding first lets callers use this before ensureList has run, but it throws if no view
        // exists.
        ensureList();
        if (mProgressContainer == null)
        {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (mListShown == shown)
        {
            return;
        }
        mListShown = shown;
        if (shown)
        {
            if (animate)
            {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            } else
            {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else
        {
            if (animate)
            {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else
            {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    public void setListAdapter(RadiosAdapter adapter)
    {
        boolean hadAdapter = mAdapter != null;
        mAdapter = adapter;
        if (mListView != null)
        {
            mListView.setAdapter(adapter);
            if (!mListShown && !hadAdapter)
            {
                // Animation is used only when the view is attached to a window, which is when its
                // window token is non-null; otherwise the frames switch instantly.
                setListShown(true, getView().getWindowToken() != null);
            }
        }
    }

    private final Handler mHandler = new Handler();

    private final Runnable mRequestFocus = new Runnable()
    {
        @Override
        public void run()
        {
            mListView.focusableViewAvailable(mListView);
        }
    };

    private void collapseAll()
    {
        // Collapses every group by position, because expansion state is tied to positions that the
        // coming sort will move.
        for (int i = 0; i < mAdapter.getGroupCount(); i++)
            mListView.collapseGroup(i);
    }

    private void expandAllCollapsed(List<RadioStation> expanded)
    {
        // Matching works on copies, so removing found stations never changes the adapter's own
        // list of expanded elements.
        List<RadioStation> cloneExpanded = new ArrayList<RadioStation>();

        for (RadioStation item : expanded)
        {
            cloneExpanded.add(item.clone());
        }

        // Each group is checked against the remaining stations by id, and a matched station is
        // removed. For example, with A and C expanded and mList sorted as [C, B, A], group 0 and
        // group 2 are expanded, and the loop stops once the copy is empty.
        for (int i = 0; i < mList.size(); i++)
        {
            for (RadioStation temp : cloneExpanded)
            {
                if (mList.get(i).getId().equals(temp.getId()))
                {
                    mListView.expandGroup(i);
                    cloneExpanded.remove(temp);
                    break;
                }
            }
            if (cloneExpanded.size() == 0)
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // Any exception ends the update silently; when mAdapter is still null, the first call on
        // it throws, so nothing is collapsed or sorted.
        try
        {
            // Expansion state in ExpandableListView is kept by position. Groups are collapsed
            // before re-sorting and re-expanded by id afterwards, so the wrong stations do not
            // stay open. The collapses are not recorded, so the stations to re-expand are kept.
            mAdapter.setIsExpandedElementsWritable(false);
            collapseAll();
            Collections.sort(mList, new RadioStation.StationsComparatorByName());
            Collections.sort(mList, new RadioStation.StationsComparatorByFavorite());
            if (mAdapter != null)
            {
                expandAllCollapsed(mAdapter.getExpandedElements());
                mAdapter.setIsExpandedElementsWritable(true);
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Shows the add-station form and checks it before saving. The dialog closes only after a
     * successful save path.
     */
    private class AddStationDialog implements View.OnClickListener, DialogInterface.OnShowListener
    {

        AlertDialog dialog;
        EditText name;
        EditText bitrate;
        EditText url;

        public void showAddStationDialog()
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.addRadioHeader);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.add_radio_dialog, null);

            name = (EditText) view.findViewById(R.id.radioname);
            bitrate = (EditText) view.findViewById(R.id.radiobitrate);
            url = (EditText) view.findViewById(R.id.radiourl);

            builder.setView(view);
            // The positive button gets a null listener here, and onShow attaches the real one; the
            // dialog then does not close on its own when the input is invalid.
            builder.setPositiveButton(R.string.addRadio, null);
            builder.setNegativeButton(R.string.cancelAddRadio, null);

            dialog = builder.create();
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            dialog.show();
        }

        @Override
        public void onClick(View v)
        {
            // The checks run in the order name, bitrate, URL; the first that fails shows a toast
            // and leaves the dialog open for correction.
            if (name.length() == 0)
            {
                Toast.makeText(getActivity(), R.string.addRadioInvalidName, Toast.LENGTH_SHORT).show();
            } else if (bitrate.length() == 0)
            {
                Toast.makeText(getActivity(), R.string.addRadioInvalidBitrate, Toast.LENGTH_SHORT).show();
            } else if ((url.length() == 0) || !Util.isCorrectUrl(url.getText().toString()))
            {
                Toast.makeText(getActivity(), R.string.addRadioInvalidUrl, Toast.LENGTH_SHORT).show();
            } else
            {
                String radioName = name.getText().toString();
                ArrayList<RadioBitrate> brList = new ArrayList<RadioBitrate>();
                String radioBitrate = bitrate.getText().toString();
                String radioUrl = url.getText().toString();
                // A single RadioBitrate pairs the typed bitrate with the URL, so a user-added
                // station starts with exactly one stream.
                brList.add(new RadioBitrate(radioBitrate, radioUrl));
                RadioStation newStation = new RadioStation(radioName, radioName, brList, false);

                try
                {
                    // A failed save only prints the stack trace and skips the success toast; the
                    // refresh and dismiss below still run.
                    LocalDataProvider.getInstance().addSavedRadioStation(LocalDataProvider.createCacheDirectory(getActivity()), newStation);
                    Toast.makeText(getActivity(), R.string.sAddRadioSuccess, Toast.LENGTH_SHORT).show();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Asks the service for the station list again, so the list is rebuilt through
                // onReceiveResult.
                RadiosFragment.this.onUpdate();

                dialog.dismiss();
            }
        }

        @Override
        public void onShow(DialogInterface dialog)
        {
            Button positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(this);
        }
    }

    /**
     * Returns the static reference set in onCreate, so callers get the latest instance or null.
     */
    public static RadiosFragment getInstance()
    {
        return mRadiosFragment;
    }
}
