/*
 * Lists saved audio files from LocalDataProvider and applies the result of a sort screen. The sort
 * button copies every file and sends the copies with the static click position to
 * NavigationHelper. onSaveClick takes the edited list, fills it up from the current one when it is
 * shorter, stores it and rebuilds the adapter. It then saves the cache on a background task and,
 * if the playing track is in the list, gives the service the new playlist and that track's index.
 * LocalDataProvider is observed between onStart and onStop.
 */
package com.solvelio.vk.player.views.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.views.fragments.CustomListFragment;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.adapters.SavedAdapter;
import com.solvelio.vk.player.views.helpers.IntentServiceState;
import com.solvelio.vk.player.views.helpers.NavigationHelper;
import com.solvelio.vk.player.views.helpers.SyncDownloadedAudios;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SavedListFragment extends CustomListFragment implements Observer
{
	private static SavedListFragment mSavedListFragment;
	private SavedAdapter mAdapter;
	/**
	 * Static, so the value set through setClickPosition is shared by every instance and passed to
	 * the sort screen.
	 */
	private static int clickPosition;
	private List<AudioFile> mAudioList;
	
	public static void setClickPosition(int pPosition)
	{
		clickPosition = pPosition;
	}
	
	View.OnClickListener startSortFragmentListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{		
			// The sort screen gets copies, so its edits do not touch mAudioList until onSaveClick
			// receives them.
			List<AudioFile> clonedList = new ArrayList<AudioFile>(mAudioList.size());
			for (int i = 0; i < mAudioList.size(); i++)
			{
					clonedList.add(mAudioList.get(i).createCopy());
			}
			Bundle b = new Bundle();
			b.putParcelableArrayList("audioList",(ArrayList<AudioFile>)clonedList);
			b.putInt("clickPosition", clickPosition);
			NavigationHelper.navigateToSort(mSavedListFragment,b);
		}
	};
		
	public void onSaveClick(List<AudioFile> tempList)
	{
		// A list of equal length replaces the current one outright; a shorter one is first padded
		// with the leading items of the current list.
		if(tempList.size() == mAudioList.size()) mAudioList = tempList;
		else mAudioList = mergeLists(tempList,mAudioList);
		LocalDataProvider.getInstance().updateAudio(mAudioList);
		mAdapter =  new SavedAdapter(getSherlockActivity(), R.layout.row_audio_saved, mAudioList,startSortFragmentListener);
		setListAdapter(mAdapter);
		new SaveTask().execute();
		// The playing track is found by both track id and owner, and the service switches to the
		// new order at that track's new index without stopping playback.
		if (AudioService.getAudioPlayerService().isPlaying())
		{
			long currentID = AudioService.getAudioPlayerService().getCurrentTrack().getTrackId();
			long ownerID = AudioService.getAudioPlayerService().getCurrentTrack().getTrackOwner();
			for (int i = 0; i < mAudioList.size(); i++)
			{
				if ((currentID == mAudioList.get(i).getTrackId())&&(ownerID == mAudioList.get(i).getTrackOwner()))
				{
					getSherlockActivity().startService(
							new Intent("com.solvelio.vk.player.intent.action.CHANGE_PLAYLIST_WITHOUT_STOP_PLAYING").setPackage(getSherlockActivity().getPackageName())
                            .putExtra("playlist", (Serializable) mAudioList)
                            .putExtra("position", i));
					break;
				}
			}
		}
	}
	
	class SaveTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            try
            {
            	// Runs off the UI thread; an IOException is only printed, so a failed save leaves
            	// no visible sign.
            	LocalDataProvider.getInstance().save(LocalDataProvider.createCacheDirectory(getActivity()));
            } catch (IOException e) { e.printStackTrace(); }
            return null;
        }
    }
	
	private List<AudioFile> mergeLists(List<AudioFile> smaller, List<AudioFile> bigger)
	{
		// Prepends the first offSet items of bigger to smaller in reverse order, changing smaller
		// in place. For example, bigger [a,b,c,d] and smaller [x,y] give [b,a,x,y]; when smaller
		// is not shorter, nothing is added.
		int offSet = bigger.size() - smaller.size();
		for(int i = 0; i < offSet; i++)
		{
			smaller.add(0, bigger.get(i));
		}		
		return smaller;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mSavedListFragment = this;
		setListShown(false);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// A retained instance keeps its adapter, so the list is read from LocalDataProvider only
		// the first time.
		if(mAdapter == null)
		{
			mAudioList = (ArrayList<AudioFile>)LocalDataProvider.getInstance().getAudios();
			mAdapter =  new SavedAdapter(getSherlockActivity(),
					R.layout.row_audio_saved, mAudioList,startSortFragmentListener);
		}
		setListAdapter(mAdapter);
		setEmptyText(getString(R.string.sNoSavedAudios));
		setListShown(true);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		LocalDataProvider.getInstance().registerObserver(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			// The sync is skipped while the intent service is running; both exceptions are only
			// printed.
			if(!IntentServiceState.getInstance().isIntentServiceRunning(getActivity()))
				SyncDownloadedAudios.getInstance().syncSaved(getActivity());
		} catch (IOException e)
		{
					e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
					e.printStackTrace();
		}
		
	}
	@Override
	public void onStop()
	{
		super.onStop();
		LocalDataProvider.getInstance().unregisterObserver();
	}
	
	public void notifyDataSetChanged()
	{
		mAdapter.notifyDataSetChanged();
	}
	
	public static SavedListFragment getSavedListFragment()
	{
		return mSavedListFragment;
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		// Notifications that come before an adapter exists or after detachment are ignored.
		if(mAdapter == null || getActivity() ==null)
			return;
		// The adapter is touched only on the UI thread, whatever thread sent the notification.
		getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	mAdapter.notifyDataSetChanged();
            }
        });
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
        {
			case R.id.actionRefresh:
				try {
                    // Refresh runs the same sync as onResume but without checking whether the
                    // intent service is running.
                    SyncDownloadedAudios.getInstance().syncSaved(this.getActivity());
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
				return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
