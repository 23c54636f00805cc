/*
 * Shows the device's audio in a three-page pager: all tracks, playlists and music folders, each
 * loaded through the DeviceMediaDataProvider singleton. When the activity is created, the fragment
 * registers a media broadcast receiver. It then builds the pages if external storage is mounted
 * writable, or shows a busy toast otherwise. Clicking a playlist or a folder loads that selection
 * into the provider's current audio list, retitles the first page and jumps back to it. A folder
 * holding a .cue file has its first cue parsed into the list instead. Long-clicking a playlist
 * offers delete or rename through a shared quick action.
 */
package com.solvelio.vk.player.views.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.DeviceMediaDataProvider;
import com.solvelio.vk.player.core.views.fragments.RefreshablePagerFragment;
import com.solvelio.vk.player.model.OfflineAudioFile;
import com.solvelio.vk.player.model.PlaylistFile;
import com.solvelio.vk.player.views.adapters.DeviceMusicAdapter;
import com.solvelio.vk.player.views.helpers.CueParse;
import com.solvelio.vk.player.views.widgets.AdapterClickerInterface;
import com.solvelio.vk.player.views.widgets.CreateNewPlaylistDialog;
import com.solvelio.vk.player.views.widgets.DeviceAudioView;
import com.solvelio.vk.player.views.widgets.MusicFoldersView;
import com.solvelio.vk.player.views.widgets.PagerItemView;
import com.solvelio.vk.player.views.widgets.PlaylistsView;
import com.braritec.quickaction.QuickAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceAudioListFragment extends RefreshablePagerFragment {
	
	/**
	 * Ids of the two playlist quick action items; initializeQuickActions registers them and
	 * showQuickAction switches on them.
	 */
	private static final int ID_ACTION_DELETE = 1;
	private static final int ID_ACTION_RENAME = 2;
	/**
	 * Filled in initialize; both click handlers index mPlaylists by adapter position, so it must
	 * be the same list handed to PlaylistsView.
	 */
	private List<PlaylistFile> mPlaylists;
	private List<OfflineAudioFile> mAudios;
	
	
	private AdapterClickerInterface mPlaylistAdapterClicker;
	private AdapterClickerInterface mFoldersAdapterClicker;
	
	private PlaylistsView mPlaylistView;
	private DeviceAudioView mDeviceAudioView;
	private MusicFoldersView mMusicFoldersView;
	
	private List<PagerItemView> itemViews;
	
	private SamplePagerAdapter mPagerAdapter;
	private QuickAction mPlaylistQuickAction;
	/**
	 * Read once, when the fragment object is built; the receiver waits for this many
	 * scanner-finished broadcasts, counted in tempStorageCount, before rebuilding.
	 */
	private int storageCount=DeviceMediaDataProvider.getInstance().getAllStorageCount();
	private int tempStorageCount=0;
	public DeviceAudioView getDeviceAudioView(){
		return mDeviceAudioView;
	}
	public PlaylistsView getPlaylistView(){
		return mPlaylistView;
	}
	public SamplePagerAdapter getPagerAdapter(){
		return mPagerAdapter;
	}
	/**
	 * Only MEDIA_MOUNTED yields true; read-only and every other state yield false.
	 */
	private boolean canWriteToFlash() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}
 
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }
	 
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState){
	   super.onActivityCreated(savedInstanceState);
	   
	   // Media broadcasts carry a file: URI as data, and a filter with no data scheme only matches
	   // intents without data, so the scheme is required.
	   IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addDataScheme("file");
	    intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
	    intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	    // Registered before the storage check so that a later scan completion can still build the
	    // pages after a busy start; it is unregistered in onDestroy.
	    getSherlockActivity().registerReceiver(mediaMountedReceiver, intentFilter);
	    if(canWriteToFlash()){
	    initialize(savedInstanceState);
	   }else{
	   initializeOps();  
	   }
	 }
	 @Override
		public void onDestroy()
		{
		getSherlockActivity().unregisterReceiver(mediaMountedReceiver);
			super.onDestroy();
		}
	 /**
	    * Intent - for SD card check 
	    */
	   BroadcastReceiver mediaMountedReceiver = new BroadcastReceiver()
	   {
	       @Override
	       public void onReceive(Context context, Intent intent)
	       {
	           String action = intent.getAction();
	          
	           // Storage shared over USB cannot be used by the app, so the busy message is shown.
	           if (action.equals(Intent.ACTION_MEDIA_SHARED))
	           {
	        	   initializeOps();  
	           }
	           else if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
	           {
	        	  
	           }
	           else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
	           {
	          // reload only after every storage has finished scanning
	          tempStorageCount++;
	          // With storageCount 2, the first finished scan raises the counter to 1 and does
	          // nothing; the second reaches 2, rebuilds with no saved state and resets the counter
	          // for the next round.
	          if(tempStorageCount==storageCount){
	        	  initialize(null);
	        	  tempStorageCount=0;  
	          }
	          
	           } 
	       }
	   };
	   /**
	    * Builds no pages; used both when storage is not writable at start and when the shared
	    * broadcast arrives.
	    */
	   private void initializeOps(){
		   Toast.makeText(getSherlockActivity(), "SD card is busy at this moment", Toast.LENGTH_LONG).show();
			setIsShown(false);   
	   }
	 
	/**
	 * Recreates views, clickers and the adapter on every call, so a rebuild after scanning
	 * replaces all of them; the bundle argument is not read.
	 */
	private void initialize(Bundle savedInstancestate) {
		// The quick action must exist before any long click reaches showQuickAction.
		initializeQuickActions();

		itemViews = new ArrayList<PagerItemView>();

		mPlaylists = DeviceMediaDataProvider.getInstance().getPlaylists(getSherlockActivity());
		mAudios = DeviceMediaDataProvider.getInstance().getAudioList(getSherlockActivity());

		this.mPlaylistAdapterClicker = new AdapterClickerInterface() {

			public void onItemLongClick(View v, int position, BaseAdapter mAdapter) {
				showQuickAction(v, position);
			}

			public void onItemClick(View v, int position, BaseAdapter mAdapter) {
				// Switches the tracks page to playlist-mode actions and loads the playlist's
				// tracks into the provider before notifying the view, then shows page 0 under the
				// playlist's name.
				mPagerAdapter.setTitle(mPlaylists.get(position).mName);
				mDeviceAudioView.switchQuickActionTo(DeviceMusicAdapter.SET_PLAYLIST_AUDIOS_QUICK_ACTION);
				DeviceMediaDataProvider.getInstance().setAudiosFromPlaylist(mPlaylists.get(position).mPlaylistId, getSherlockActivity());
				mDeviceAudioView.notifyDeviceMusicAdapter();
				setCurrentItem(0);
			}
		};


		this.mFoldersAdapterClicker = new AdapterClickerInterface() {

			public void onItemLongClick(View v, int position, BaseAdapter mAdapter) {

			}

			public void onItemClick(View v, int position, BaseAdapter mAdapter) {
				
				// Folder items are path strings and the title is the last segment, so
				// "/sdcard/Music/Rock" gives "Rock"; a path without "/" gives lastIndexOf -1 and
				// keeps the whole string.
				String folder=(String) mAdapter.getItem(position);
				
				int lastDelPosition=folder.lastIndexOf("/");
				String directoryName=folder.substring(lastDelPosition + 1);
				mPagerAdapter.setTitle(directoryName);
				
				mDeviceAudioView.switchQuickActionTo(DeviceMusicAdapter.SET_ALL_AUDIOS_QUICK_ACTION);
				DeviceMediaDataProvider.getInstance().setAudiosFromFolders(folder);
				//IF CUE EXIST
				loadCueIfAny(folder);
			
				setCurrentItem(0);
				mDeviceAudioView.notifyDeviceMusicAdapter();
			}
		};

		mPlaylistView = new PlaylistsView(getSherlockActivity(), mPlaylists, false);
		mPlaylistView.setPlaylistClicker(mPlaylistAdapterClicker);
		mDeviceAudioView = new DeviceAudioView(getSherlockActivity(), mAudios);
		mMusicFoldersView = new MusicFoldersView(getSherlockActivity(), DeviceMediaDataProvider.getInstance().getMusicFolders());
		mMusicFoldersView.setFoldersClicker(this.mFoldersAdapterClicker);

		
		// The add order fixes page indexes: 0 tracks, 1 playlists, 2 folders; setCurrentItem(0)
		// and titles[0] depend on it.
		itemViews.add(mDeviceAudioView);
		itemViews.add(mPlaylistView);
		itemViews.add(mMusicFoldersView);

		mPagerAdapter = new SamplePagerAdapter(itemViews);

		setPagerAdapter(mPagerAdapter);
		setIsShown(true);

	}

	/**
	 * Pages are prebuilt views held in a list; titles is parallel to them, and only its first
	 * entry ever changes.
	 */
	public class SamplePagerAdapter extends PagerAdapter {

		List<PagerItemView> pages = null;
		/**
		 * These initializers call getActivity(), so the adapter can only be created while the
		 * fragment is attached.
		 */
		private String  defaultTitle=getActivity().getString(R.string.sTracks);
		private String[] titles = new String[] {defaultTitle,getActivity().getString(R.string.sPlaylists),
				getActivity().getString(R.string.sFolders) };

		public SamplePagerAdapter(List<PagerItemView> pages) {
			this.pages = pages;
		}
		public void setTitle(String title){
			this.titles[0]=title;
		}
		public void setDefaultTitle(){
			this.titles[0]=defaultTitle;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// titles has three entries, matching the three pages added in initialize.
			return titles[position];
		}


		@Override
		public int getCount() {
			return this.pages.size();
		}

		/**
		 * instantiateItem returns the page view itself as the key, so the key and the view are
		 * compared directly.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		public Parcelable saveState() {

			return super.saveState();
		}

		public Object instantiateItem(ViewGroup container, int position) {

			// Adds the page view to the container and returns that same view as the item key.
			container.addView(this.pages.get(position), 0);

			return this.pages.get(position);
		}

		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView(this.pages.get(position));
		}

	}

	/**
	 * The single QuickAction instance is shared, so its listener is replaced on every long click
	 * to capture the pressed playlist's position.
	 */
	private void showQuickAction(View v, final int position) {
		mPlaylistQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			public void onItemClick(QuickAction source, int pos, int actionId) {
				int playlistId = mPlaylists.get(position).mPlaylistId;

				switch (actionId) {
					case ID_ACTION_DELETE:
						onCreateDeleteDialog(position, playlistId);
						break;
					case ID_ACTION_RENAME:
						// Rename reuses the create-playlist dialog, passing the current name, id
						// and the isForRename flag as arguments.
						Bundle b = new Bundle();
						b.putString("playlistName", mPlaylists.get(position).mName);
						b.putInt("playlistId", mPlaylists.get(position).mPlaylistId);
						b.putBoolean("isForRename", true);
						CreateNewPlaylistDialog createDialog = new CreateNewPlaylistDialog();
						
						createDialog.setArguments(b);
						createDialog.show(getFragmentManager(), "createPlaylistDialog");
						break;
				}
			}
		});
		
		mPlaylistQuickAction.show(v);
	}

	private void onCreateDeleteDialog(int pos, final int playlistId) {
		new AlertDialog.Builder(this.getSherlockActivity())
				.setTitle(R.string.sDeletePlaylist).setMessage(R.string.sDeletePlaylistText).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.sYes

				, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						// If the deleted playlist is the one loaded on the tracks page, the list
						// is first reset to all device audios with the default title and
						// all-audios actions, so that page stops showing the removed playlist.
						if (playlistId == DeviceMediaDataProvider.getInstance().getCurrentPlaylistId()) {
							//reset audios
							DeviceMediaDataProvider.getInstance().setDeviceAudios(getSherlockActivity());
							mPagerAdapter.setDefaultTitle();
							//set adapter to default track mode
							mDeviceAudioView.switchQuickActionTo(DeviceMusicAdapter.SET_ALL_AUDIOS_QUICK_ACTION);
							mDeviceAudioView.notifyDeviceMusicAdapter();

						}
						// The playlist view is refreshed only after the provider has deleted the
						// playlist.
						DeviceMediaDataProvider.getInstance().deletePlaylist(playlistId, getSherlockActivity());

						mPlaylistView.notifyPlaylistsAdapter();
					}
				}).setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).show();
	}


	private void initializeQuickActions() {
		// The id, label and icon arrays are parallel by index: delete first, rename second.
		mPlaylistQuickAction = new QuickAction(getSherlockActivity(), 1, new int[] {ID_ACTION_DELETE, ID_ACTION_RENAME}, new String[] {
				getSherlockActivity().getString(R.string.sDelete), getSherlockActivity().getString(R.string.sRename) }, new Drawable[] {
				getSherlockActivity().getResources().getDrawable(R.drawable.context_menu_remove),
				getSherlockActivity().getResources().getDrawable(R.drawable.context_menu_edit) });
	}

//getting cue files from directory
	private  ArrayList<File> getCueFiles(File parentDir) {
	        // Collects only plain files directly inside parentDir whose name ends with ".cue"; the
	        // match is case-sensitive, so "ALBUM.CUE" is skipped, and subfolders are not searched.
	        ArrayList<File> inFiles = new ArrayList<File>();
	        File[] files = parentDir.listFiles();
	        // A folder that is gone or cannot be read lists nothing.
	        if (files == null)
	                return inFiles;

	        for (File file : files) {
	                if (!file.isDirectory()) {
	                if(file.getName().endsWith(".cue")){
	                inFiles.add(file);
		                }
	                }
	        }
	        return inFiles;
	}
	
	/**
	 * Only the first cue file found is parsed; the provider's list is replaced only if parsing
	 * yields at least one track, otherwise the folder's audios stay.
	 */
	private void loadCueIfAny(String folder){
		ArrayList<File> cueFiles=getCueFiles(new File(folder));
		Boolean checker;
		checker=(cueFiles!=null && cueFiles.size()>0)?true:false;
	if(checker)	{
		CueParse cuePlaylist = new CueParse();
		// set parsed audios
		cuePlaylist.parseCueFile(cueFiles.get(0));
		if(cuePlaylist.getOfflineAudioFiles().size()>0){
		DeviceMediaDataProvider.getInstance().setAudios(cuePlaylist.getOfflineAudioFiles());
		}
		}
	}
}
