/*
 * Shows a three-page pager (audio, albums, video) for one owner, whose id comes from the owner_id
 * argument or, with no arguments, from the session user. Loading sends a GET_MEDIA intent carrying
 * the shared result receiver to a service, and onReceiveResult builds or refreshes the page views
 * and adapter when STATUS_FINISHED arrives without data. A static field holds the newest instance,
 * so the connectivity receiver reaches it through getInstance. On a network change, and when the
 * adapter is built while online, cached .mp4 files are matched to the owner's videos. Any match
 * smaller than its remote stream is recorded in preferences and restarted through
 * DownloaderHelper. Two sets of completion strings are written to private files on pause and read
 * back on resume, and preferences drive the rate dialog, the group-join prompt and the
 * auto-complete flag.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.core.util.LogUtil;
import com.solvelio.vk.player.core.util.NetworkUtil;
import com.solvelio.vk.player.core.views.fragments.RefreshablePagerFragment;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.helpers.DownloaderHelper;
import com.solvelio.vk.player.views.helpers.VKGroupDialogHelper;
import com.solvelio.vk.player.views.helpers.VideoFlashVarParser;
import com.solvelio.vk.player.views.widgets.AlbumPagerView;
import com.solvelio.vk.player.views.widgets.AudioPagerView;
import com.solvelio.vk.player.views.widgets.PagerItemView;
import com.solvelio.vk.player.views.widgets.RateDialog;
import com.solvelio.vk.player.views.widgets.VideoPagerView;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The instance is retained (setRetainInstance in onActivityCreated), so the page views, adapter
 * and offset fields survive activity re-creation and are reused instead of rebuilt.
 */
public class MediaFragment extends RefreshablePagerFragment {

    private static final String TAG = "MediaFragment";
    /**
     * Name of the preferences file where defineVideoPath records each restarted video, using
     * ownerId_videoId as both key and value.
     */
    private static final String VIDEO_DOWNLOAD_QUEUE = "video_download_queue";
    /**
     * Private file names for the serialized audioCompletes and videoCompletes sets; readCompletes
     * loads them only when both files exist.
     */
    private static final String AUDIOS = "audioCompletes";
    private static final String VIDEOS = "videoCompletes";
    /**
     * Set to the newest instance in onCreate and not cleared here; the connectivity receiver and
     * checkVideos reach the fragment through it.
     */
    public static MediaFragment mMediaFragment;

    private PagerAdapter mAdapter;
    /**
     * Tab index restored from saved state, with -1 meaning nothing pending; onLoadJsonFinished
     * applies it once the adapter exists, then resets it to -1.
     */
    private int mCurrentItem = -1;

    private SherlockFragmentActivity mActivity;
    private AudioPagerView mAudioPagerView;
    private AlbumPagerView mAlbumPagerView;
    private VideoPagerView mVideoPagerView;
    private BroadcastReceiver mBroadcastReceiver;

 
    /**
     * The first press of the select-audio item turns selection on, and the second turns it off and
     * opens the download dialog.
     */
    private boolean isSelectable;
    /**
     * Offset sent with the next GET_MORE_VIDEO request. It grows by 100 per request and returns to
     * 100 on refresh, so a value above 100 at STATUS_FINISHED means more videos were fetched.
     */
    private int offset = 100;
    /**
     * Copied from preferences in onActivityCreated only when the key already exists; on the first
     * run the default is stored but this field stays false.
     */
    private boolean isAutoCompleteOn = false;

    /**
     * Captured in onCreateOptionsMenu; the page-change listener set in onActivityCreated reads it
     * to toggle items.
     */
    private Menu menu;
    /**
     * Sets drop duplicate strings; readCompletes replaces both objects wholesale with the
     * deserialized ones.
     */
    private Set<String> audioCompletes = new HashSet<String>();
    private Set<String> videoCompletes = new HashSet<String>();
    private BroadcastReceiver networkReceiver;
    private VKGroupDialogHelper groupDialogHelper;
    private VGroupDialogFragment vDialog;

    /**
     * Adapter over a fixed list of prebuilt page views. Each view doubles as its own page key,
     * which is why isViewFromObject compares the view with the object directly.
     */
    public class SamplePagerAdapter extends PagerAdapter implements IconPagerAdapter {
        List<PagerItemView> pages = null;
        private String[] titles;

        /**
         * Titles are indexed by page position, so R.array.titles needs at least as many entries as
         * there are pages. Construction also starts the cached-video check when online.
         */
        public SamplePagerAdapter(List<PagerItemView> pages) {
            this.pages = pages;
            titles = getActivity().getResources().getStringArray(R.array.titles);
            if (isOnline())
                checkVideos();
        }

        @Override
        public int getIconResId(int index) {
            // No page has an icon.
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position), 0);
            // The same view object is returned as the key that destroyItem and isViewFromObject
            // later receive.
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Only detaches the view; it stays in the pages list and is added again on the next
            // instantiateItem.
            container.removeView(pages.get(position));
        }
    }

    public void onCreate(Bundle savedState) {
        mMediaFragment = this;
        // The helper and the receiver are created before super.onCreate; the receiver re-runs the
        // cached-video check on the static instance after each connectivity change while online.
        groupDialogHelper = new VKGroupDialogHelper(this.getActivity());
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getInstance().isOnline() && getInstance() != null) {
                    getInstance().checkVideos();
                }
            }
        };
        // Registered here and unregistered in onDestroy; the two must stay paired. The instance is
        // retained, so the receiver goes on the application, which outlives each activity.
        getActivity().getApplicationContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onCreate(savedState);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive after the fragment has lost its activity are dropped.
        if (getActivity() != null) {
            switch (resultCode) {
                case VQuickService.STATUS_FINISHED:
                    if (offset > 100)
                        Toast.makeText(getActivity(), getActivity().getString(R.string.sMoreVideoComplete), Toast.LENGTH_SHORT).show();

                    // Only a finished result with no data bundle builds or refreshes the pages.
                    if (resultData == null)
                        onLoadJsonFinished();                    
                    break;
                case VQuickService.STATUS_NOT_JOINED:
                    // When the helper says it is time, the show flag is set. The dialog then
                    // appears at most once per instance, since vDialog stays set, and the flag is
                    // cleared right after showing.
                    if (groupDialogHelper.checkIfTimeToShow())
                        enableVKGroupDialog();

                    if (vDialog == null && isEnableVGroupDialog()) {
                        try {
                            vDialog = new VGroupDialogFragment();
                            vDialog.show(getFragmentManager().beginTransaction(), "dialog");
                            disableVKGroupDialog();
                        } catch (Exception e) {
                        }
                    }
            }
        }

    }

    @SuppressWarnings("deprecation")
    private boolean isOnline() {
        // Delegates to NetworkUtil with the system ConnectivityManager; needs an attached
        // activity.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return NetworkUtil.connectionPresent(cm);
    }

    private boolean isEnableVGroupDialog() {
        // The flag is written by enableVKGroupDialog and disableVKGroupDialog and reads false if
        // never set.
        SharedPreferences savedDialogResult = getActivity().getSharedPreferences("showVGroup", Context.MODE_PRIVATE);
        return savedDialogResult.getBoolean("showVGroup", false);
    }

    private void onLoadJsonFinished() {
       
            // On the first result each page view is created; afterwards the existing views only
            // reload for the current owner, so the adapter keeps the same objects.
            if (mAudioPagerView == null) {
                mAudioPagerView = new AudioPagerView(getSherlockActivity(), getOwnerId(), true, 0, this);
                // Only the session user's own audio view is registered with the shared
                // WebDataProvider; viewing another owner releases the audio observer instead.
                if (getOwnerId() == VSessionStore.getUserId(getActivity()))
                    WebDataProvider.getInstance().registerAudioObserver(mAudioPagerView);
                else
                    WebDataProvider.getInstance().releaseAudioObserver();
            } else
                mAudioPagerView.notifyDataSetChanged(getOwnerId());

            if (mAlbumPagerView == null)
                mAlbumPagerView = new AlbumPagerView(this, getOwnerId());
            else
                mAlbumPagerView.notifyDataSetChanged(getOwnerId());


            if (mVideoPagerView == null) {
                // An is_closed argument equal to 1 selects the other VideoPagerView constructor,
                // and that view is never registered as an observer.
                if (getArguments() == null || getArguments().getInt("is_closed") != 1) {
                    mVideoPagerView = new VideoPagerView(getSherlockActivity(), getOwnerId(), this);
                    if (getOwnerId() == VSessionStore.getUserId(getActivity()))
                        WebDataProvider.getInstance().registerVideoObserver(mVideoPagerView);
                } else
                    mVideoPagerView = new VideoPagerView(getSherlockActivity(), getOwnerId(), true, this);
            } else
                mVideoPagerView.notifyDataSetChanged(getOwnerId());

            if (mAdapter == null) {
                // Page order is fixed as audio 0, albums 1, video 2; the page-change listener ties
                // menu items to these positions.
                List<PagerItemView> itemViews = new ArrayList<PagerItemView>();
                itemViews.add(mAudioPagerView);
                itemViews.add(mAlbumPagerView);
                itemViews.add(mVideoPagerView);

                mAdapter = new SamplePagerAdapter(itemViews);
                setPagerAdapter(mAdapter);
            } else
                mAdapter.notifyDataSetChanged();

            // Applies the tab saved before re-creation, e.g. a saved 2 opens the video page;
            // resetting to -1 keeps later refreshes from jumping back.
            if (mCurrentItem != -1) {
                setCurrentItem(mCurrentItem);
                LogUtil.d(TAG, "[onLoadJsonFinished]+ mCurrentItem = " + mCurrentItem);
                mCurrentItem = -1;
            }
            // Content hidden by onActivityCreated during the first load is shown here.
            setIsShown(true);
    }

    public void onActivityCreated(Bundle savedState) {
        // Read before any adapter is set, so the first load can restore the tab.
        if (savedState != null)
            mCurrentItem = savedState.getInt("mCurrentTab");

        mActivity = (SherlockFragmentActivity) getActivity();

        super.onActivityCreated(savedState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // A retained instance already has its adapter and just reattaches it; only a first
        // creation starts the load and hides content until the result arrives.
        if (mAdapter != null)
            setPagerAdapter(mAdapter);
        else {
            onLoadJsonStart();
            setIsShown(false);
        }

        if (getArguments() != null) {
            getSherlockActivity().getSupportActionBar().setTitle(
                    Html.fromHtml(getArguments().getString("title")));
        }
      
        // Handles the video_download broadcast, registered in onResume and unregistered in
        // onPause, by refreshing the video adapter through the static VideoPagerView accessor.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (VideoPagerView.getVideoPagerView() != null) {
                    VideoPagerView.getVideoPagerView().notifyVideoAdapter();
                }
            }
        };
        // Each page change hides the keyboard on the audio and video pages, shows select-audio
        // only on page 0 and more-video only on page 2; it uses the menu captured in
        // onCreateOptionsMenu.
        mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if (mAudioPagerView != null)
					mAudioPagerView.hideSoftwareKeyboard();
				if (mVideoPagerView != null)
					mVideoPagerView.hideSoftwareKeyboard();
				if (position == 0) {
                    menu.findItem(R.id.actionSelectAudio).setVisible(true);
			    } else {
			    	menu.findItem(R.id.actionSelectAudio).setVisible(false);
			    }
				if (position == 2) {
                    menu.findItem(R.id.actionMoreVideo).setVisible(true);
			    } else {
			    	menu.findItem(R.id.actionMoreVideo).setVisible(false);
			    }
			}
			
			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
        showRateDialog();
        SharedPreferences prefs = getActivity().getSharedPreferences("autoComplete", Context.MODE_PRIVATE);

        // Only an existing key is copied into the field; on the first run the is_big resource
        // value is stored as the default.
        if (prefs.contains("isAutoCompleteOn")) {
        	isAutoCompleteOn = prefs.getBoolean("isAutoCompleteOn", false);
        } else {	
        	prefs.edit().putBoolean("isAutoCompleteOn", getResources().getBoolean(R.bool.is_big)).commit();
        }
       
    }
    
    private void showRateDialog() {
    	
    	// Counters come from the crashes preferences file; never_show set to true skips the dialog
    	// entirely.
    	SharedPreferences sp = getActivity().getSharedPreferences("crashes", Context.MODE_PRIVATE);
    	
    	boolean neverShow = sp.getBoolean("never_show", false);
    	
    	if (!neverShow) {
	    	int rc = sp.getInt("runs", 0);        	        	
	    	long ut = sp.getLong("uptime", 0);        	
	    	int cc = sp.getInt("count", 0);
	    	
	    	boolean remindLater = sp.getBoolean("remind", false);
	    	
	    	// Shows only while count is 0 and either uptime exceeds 90000 or runs reach the
	    	// threshold, 7 normally or 15 after remind-later; e.g. 8 runs with remind set stays
	    	// hidden, 15 shows it.
	    	if (cc == 0 && (ut > 90000L || rc >= (remindLater ? 15 : 7))) {
	    					
				RateDialog rd = new RateDialog(getSherlockActivity());
				rd.show();
				
	    	
			}
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume while online asks the service for group membership; the answer comes back
        // through onReceiveResult.
        if (isOnline()) {

            Intent i = new Intent("com.solvelio.vk.player.intent.action.IS_IN_GROUP").setPackage(getActivity().getPackageName());
            i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);

            getActivity().startService(i);
        }
        // Paired with the unregisterReceiver call in onPause.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("video_download"));

        // Reloaded on each resume, replacing the in-memory sets when both files exist.
        readCompletes();
    }

    public void enableVKGroupDialog() {
        // The show day is saved in the helper, and commit writes synchronously, so
        // isEnableVGroupDialog sees the flag at once.
        groupDialogHelper.saveDayToShow();
        SharedPreferences savedDialogResult = getActivity().getSharedPreferences("showVGroup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedDialogResult.edit();
        editor.putBoolean("showVGroup", true);
        editor.commit();
    }

    public void disableVKGroupDialog() {
        // Clears the flag so the dialog stays hidden until enableVKGroupDialog sets it again.
        SharedPreferences savedDialogResult = getActivity().getSharedPreferences("showVGroup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedDialogResult.edit();
        editor.putBoolean("showVGroup", false);
        editor.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is only logged here.
        try {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {

            Log.v("BROADCAST RECEIVER: ", e.getMessage());
        }

        // Sets are written on each pause so they survive the fragment's destruction.
        saveCompletes();
    }

    protected void onLoadJsonStart() {

        // All fragment arguments, including owner_id, are forwarded; without arguments the session
        // user id is sent, and the result receiver lets the service answer through
        // onReceiveResult.
        Intent i = new Intent("com.solvelio.vk.player.intent.action.GET_MEDIA").setPackage(getActivity().getPackageName());

        if (getArguments() != null)
            i.putExtras(getArguments());
        else
            i.putExtra("owner_id", VSessionStore.getUserId(getActivity()));

        i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
        getActivity().startService(i);

    }

    @Override
    public void onUpdate() {

        // Same request as onLoadJsonStart, but the package comes from the stored activity, and a
        // failed start sends the SHOW_TOAST action instead.
        Intent i = new Intent("com.solvelio.vk.player.intent.action.GET_MEDIA").setPackage(mActivity.getPackageName());

        if (getArguments() != null)
            i.putExtras(getArguments());
        else
            i.putExtra("owner_id", VSessionStore.getUserId(getActivity()));

        i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
        try {
            getActivity().startService(i);
        } catch (Exception e) {
            mActivity.startService(new Intent("com.solvelio.vk.player.intent.action.SHOW_TOAST").setPackage(mActivity.getPackageName()));
        }

    }

    private long getOwnerId() {
        // With arguments lacking owner_id, Bundle.getLong returns 0.
        return getArguments() != null ? getArguments().getLong("owner_id") : VSessionStore
                .getUserId(getActivity());
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onSaveInstanceState(Bundle savedInstance) {
        // Stored under mCurrentTab, which onActivityCreated reads back into mCurrentItem.
        savedInstance.putInt("mCurrentTab", getCurrentItem());
        LogUtil.d(TAG, "[onLoadJsonFinished]+ mCurrentItem = " + getCurrentItem());
        super.onSaveInstanceState(savedInstance);
    }

    public static MediaFragment getInstance() {
        return mMediaFragment;
    }

 
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        // Kept for the page-change listener; select-audio starts visible.
        this.menu = menu;
        menu.findItem(R.id.actionSelectAudio).setVisible(true);
        super.onCreateOptionsMenu(menu, mi);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.actionRefresh:
                // Reloads all media and restarts the more-video paging at 100.
                onUpdate();
                offset = 100;
                break;
            case R.id.actionSelectAudio:
                // The audio view's inner copy adapter is handed to AudioPagerView before selection
                // is toggled.
                if (mAudioPagerView != null)
                    AudioPagerView.setAdapter(mAudioPagerView.getInnerCopyAdapter());
                if (!isSelectable) {
                    if (mAudioPagerView != null) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.sSelectAudio), Toast.LENGTH_LONG).show();

                        isSelectable = true;
                        mAudioPagerView.getAudioAdapter().setIsSelectable(isSelectable);

                        // A second toast follows 500 ms after the first, prompting a second press
                        // to save.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getResources().getString(R.string.sPressAgainToSave), Toast.LENGTH_LONG).show();
                            }
                        }, 500);
                    }
                } else {
                    isSelectable = false;
                    onDownloadDialog();
                }
                break;
            case R.id.actionMoreVideo:
                // Sends the current offset, then advances it: the first press sends 100, the next
                // 200.
                Intent i = new Intent("com.solvelio.vk.player.intent.action.GET_MORE_VIDEO").setPackage(getActivity().getPackageName());
                i.putExtra("offset", offset);
                offset += 100;

                if (getArguments() != null)
                    i.putExtras(getArguments());
                else
                    i.putExtra("owner_id", VSessionStore.getUserId(getActivity()));

                i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
                getActivity().startService(i);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void onDownloadDialog() {
        // isSelectable is already false here, so both buttons switch selection off; Yes then
        // starts the download and Cancel clears the selection.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.sDownload)
                .setMessage(R.string.sDownloadAudios).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        mAudioPagerView.getAudioAdapter().setIsSelectable(isSelectable);
                        mAudioPagerView.getAudioAdapter().startDownload();

                    }
                }).setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mAudioPagerView.getAudioAdapter().setIsSelectable(isSelectable);
                        mAudioPagerView.getAudioAdapter().clearSelected();
                        dialog.cancel();
                    }

                }).show();
    }

    public void checkVideos() {
        // Cached .mp4 files are matched to owner videos when the file name contains the video id;
        // the resolution tag is read from the same name.
        File cachePathFiles = LocalDataProvider.createCacheDirectory(getInstance().getActivity());
        File[] cacheVideoFiles = cachePathFiles.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".mp4");
            }
        });
        // Nothing happens until WebDataProvider holds owner media.
        if (WebDataProvider.getInstance().getOwnerMedia() != null) {
            List<VideoFile> ownerVideoFiles = WebDataProvider.getInstance().getOwnerMedia().getVideoFiles();

            for (int i = 0; i < cacheVideoFiles.length; i++) {
                for (int j = 0; j < ownerVideoFiles.size(); j++) {
                    if (cacheVideoFiles[i].getName().contains(String.valueOf(ownerVideoFiles.get(j).getVideoId()))) {

                        Log.d("msg", "videoId: " + ownerVideoFiles.get(j).getVideoId());
                        // Tags are tried in the order _240, _360, _480, _720; a name with none
                        // leaves the resolution null.
                        String resolution = null;
                        if (cacheVideoFiles[i].getName().contains("_240")) {
                            resolution = "240";
                        } else if (cacheVideoFiles[i].getName().contains("_360")) {
                            resolution = "360";
                        } else if (cacheVideoFiles[i].getName().contains("_480")) {
                            resolution = "480";
                        } else if (cacheVideoFiles[i].getName().contains("_720")) {
                            resolution = "720";
                        }
                        // One background task per match, given the player URL, the resolution and
                        // the cached file's byte length as strings.
                        new CheckVideoDownloading(ownerVideoFiles.get(j)).execute(ownerVideoFiles.get(j).getPlayer(), resolution, String.valueOf(cacheVideoFiles[i].length()));
                    }
                }
            }
        }
    }

    /**
     * Fetches the player page off the main thread, parses stream URLs from it and compares the
     * remote content length with the cached file's size.
     */
    private class CheckVideoDownloading extends AsyncTask<String, Integer, String> {

        String savedRes = null;
        long savedFileSize = 0;
        long playerFileSize = 0;
        /**
         * Built when the task is created, so the activity is read on the creating thread.
         */
        Intent i = new Intent(getActivity(), DownloaderHelper.class);
        VideoFile currVideoFile;

        public CheckVideoDownloading(VideoFile videoFile) {
            currVideoFile = videoFile;
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = null;

            // Arguments are player URL, resolution and cached size. An IOException from the fetch
            // yields null; any other exception, such as an unparseable size, yields Bad url.
            if (strings != null && strings.length > 0) {

                try {
                    result = getVideoPlayerHTML(strings[0]);
                    savedRes = strings[1];
                    savedFileSize = Long.parseLong(strings[2]);
                } catch (IOException e) {
                    result = null;
                } catch (Exception e) {

                    result = "Bad url";
                }
                // The stream is asked for its length here, off the main thread. A failure is
                // only logged, as it was on the main thread.
                if (result != null && !"Bad url".equals(result)) {
                    try {
                        defineVideoPath(result);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            try {
                // Null shows an I/O error toast if still attached, Bad url a parse error toast;
                // page HTML shows nothing.
                if (s == null && getActivity() != null) {

                    Toast.makeText(getActivity().getApplicationContext(), R.string.sIOError, Toast.LENGTH_SHORT).show();

                } else if ("Bad url".equals(s)) {

                    Toast.makeText(getActivity().getApplicationContext(), R.string.sParseError, Toast.LENGTH_SHORT)
                            .show();

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public String getVideoPlayerHTML(String player) throws IOException {

            // A plain HTTP/1.1 GET whose whole response body is returned as a string.
            HttpParams params = new BasicHttpParams();
            params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            HttpClient client = new DefaultHttpClient(params);
            HttpGet get = new HttpGet(player);
            HttpResponse response = client.execute(get);
            return EntityUtils.toString(response.getEntity());
        }

        public void defineVideoPath(String playerHTML) {
            String resultVideoPath = null;
            if (playerHTML != null) {
                Map<Integer, String> result = VideoFlashVarParser.createVideoUrls(playerHTML);
                if (!result.isEmpty()) {
                    // A -1 key from the parser leaves no usable stream path.
                    if (result.containsKey(-1))
                        resultVideoPath = null;
                    else {
                        // Resolution maps to parser keys: 240 to 0, 360 to 1, 480 to 2, 720 to 3.
                        if (savedRes.equals("240")) {
                            resultVideoPath = result.get(0);
                        } else if (savedRes.equals("360")) {
                            resultVideoPath = result.get(1);
                        } else if (savedRes.equals("480")) {
                            resultVideoPath = result.get(2);
                        } else if (savedRes.equals("720")) {
                            resultVideoPath = result.get(3);
                        }
                    }

                }
                try {
                    URL url = new URL(resultVideoPath);

                    URLConnection connection = url.openConnection();

                    connection.connect();
                    // getContentLength returns -1 when unknown, so the size comparison below then
                    // fails and nothing restarts.
                    playerFileSize = connection.getContentLength();
                    Log.d("msg", "savedFileSize: " + savedFileSize);
                    Log.d("msg", "playerFileSize: " + playerFileSize);
                    // Resume the download when the cached file is smaller than the remote one
                    if (savedFileSize < playerFileSize) {
                        SharedPreferences queue = getActivity().getSharedPreferences(VIDEO_DOWNLOAD_QUEUE, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = queue.edit();
                        // Key and value are both the ownerId_videoId string.
                        editor.putString(getVideoKey(currVideoFile), getVideoKey(currVideoFile)).commit();

                        i.putExtra("video", (Parcelable) currVideoFile);
                        i.setData(Uri.parse(resultVideoPath));
                        i.putExtra("resolution", savedRes);
                        i.putExtra("file_length", (int) playerFileSize);
                        i.putExtra("already_downloaded", (int) savedFileSize);
                        // interrupted marks a restart; already_downloaded gives the bytes already
                        // cached and file_length the remote total.
                        i.putExtra("interrupted", true);
                        getActivity().startService(i);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private String getVideoKey(VideoFile pVideoFile) {
            // E.g. owner 5 and video 42 give 5_42.
            return String.format("%s_%s", pVideoFile.getOwnerId(), pVideoFile.getVideoId());
        }
    }

    @Override
    public void onDestroy() {
        // Must use the application context that registered the receiver in onCreate.
        getActivity().getApplicationContext().unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    public boolean isAutoCompleteOn(){
    	return isAutoCompleteOn;
    }
    
    public List<String> getAudioCompletes(){   
    	// Returns a fresh list, so callers cannot change the set through it; order follows HashSet
    	// iteration.
    	List<String> list = new ArrayList<String>();
    	list.addAll(audioCompletes);
    	return list;
    }
    
    public List<String> getVideoCompletes(){    	
    	List<String> list = new ArrayList<String>();
    	list.addAll(videoCompletes);
    	return list;
    }
    
    public boolean addAudioComplete(String s){
    	// Returns false when the string is already present.
    	return audioCompletes.add(s);    	
    }
    
    public boolean addVideoComplete(String s){
    	return videoCompletes.add(s);    	   	
    }
    
    private void saveCompletes() {
    	
    	try {   		
    		
    		// Each set is serialized to its own private file, overwriting earlier contents; an
    		// IOException skips the remaining writes and is only printed.
    		FileOutputStream fos = getActivity().openFileOutput(AUDIOS, Context.MODE_PRIVATE );
            ObjectOutputStream oos = new ObjectOutputStream(fos);          
            oos.writeObject(audioCompletes);
            oos.close();
            fos.close();  
            
            fos = getActivity().openFileOutput(VIDEOS, Context.MODE_PRIVATE );
            oos = new ObjectOutputStream(fos);          
            oos.writeObject(videoCompletes);
            oos.close();
            fos.close();   
            
		} catch (IOException e) {			
			e.printStackTrace();
		}	
    }
    
    @SuppressWarnings("unchecked")
	private void readCompletes() {
    	
    	
        // Reads only when both files exist; a failure partway is printed and can leave the audio
        // set replaced while the video set keeps its old contents.
        if (getActivity().getFileStreamPath(AUDIOS).exists() && getActivity().getFileStreamPath(VIDEOS).exists()) {
       
        	try {
	    		           
	    		FileInputStream fin = getActivity().openFileInput(AUDIOS);
	            ObjectInputStream ois = new ObjectInputStream(fin);          
	            audioCompletes = (Set<String>) ois.readObject();
	            ois.close();
	            fin.close(); 
	            
	            fin = getActivity().openFileInput(VIDEOS);
	            ois = new ObjectInputStream(fin);          
	            videoCompletes = (Set<String>) ois.readObject();
	            ois.close();
	            fin.close(); 
			} catch (Exception e) {			
				e.printStackTrace();
			}	
        }
    }
}
