/*
 * Shows the videos stored by LocalDataProvider in a list and drops any that the download queue
 * preferences still list. The list is read and pruned in onActivityCreated. The fragment observes
 * the provider from onStart to onStop, and resume and the refresh action ask SyncDownloadedVideos
 * to sync. A static field keeps the latest instance, so other code can reach it through
 * getVideoSavedGridFragment and call notifySavedVideosAdapter.
 */
package com.solvelio.vk.player.views.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.views.fragments.RefreshableGridFragment;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.views.adapters.SavedVideosAdapter;
import com.solvelio.vk.player.views.helpers.IntentServiceState;
import com.solvelio.vk.player.views.helpers.SyncDownloadedVideos;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Lists downloaded videos and observes LocalDataProvider between onStart and onStop.
 */
public class VideoSavedGridFragment extends RefreshableGridFragment implements Observer {

  private SavedVideosAdapter mAdapter;
  /**
   * Set in onActivityCreated, so it holds the most recently created instance and stays null before
   * the first one.
   */
  private static VideoSavedGridFragment mVideoSavedGridFragment;
  private List<VideoFile> mVideoFiles;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mVideoSavedGridFragment = this;
    mVideoFiles = LocalDataProvider.getInstance().getVideos();
    // Pruning runs before the adapter is built from the same list.
    checkIfVideoReallyExists(mVideoFiles);
    setListShown(false);
    setRetainInstance(true);
    setHasOptionsMenu(true);
    // Only the first call builds the adapter; a retained instance reuses it with the list it was
    // built with.
    if (mAdapter == null) {
      mAdapter = new SavedVideosAdapter(getSherlockActivity(), R.layout.row_video, mVideoFiles);
    }
    setListAdapter(mAdapter);
    setEmptyText(getString(R.string.sNoVideos));
    setListShown(true);
  }

  /**
   * A video is kept only if the download queue preferences hold no value under "ownerId_videoId"
   * (for example, owner 5 and video 12 give "5_12"): DownloaderHelper removes that entry once the
   * download ends. A video still queued is deleted through LocalDataProvider.
   */
  private void checkIfVideoReallyExists(final List<VideoFile> pVideoFiles) {
    final SharedPreferences sharedPreferences =
        getActivity().getApplicationContext().getSharedPreferences("video_download_queue",
            Context.MODE_PRIVATE);
    for (int i = 0; i < pVideoFiles.size(); i++) {
      final VideoFile currentSavedVideo = pVideoFiles.get(i);
      if (!sharedPreferences.getString(
          String.format("%s_%s", currentSavedVideo.getOwnerId(), currentSavedVideo.getVideoId()),
          "").equals("")) {
        // The video is still in the download queue
        LocalDataProvider.getInstance().deleteVideo(
            getActivity().getApplicationContext(), currentSavedVideo);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with unregisterObserver in onStop, so update arrives only while the fragment is
    // started.
    LocalDataProvider.getInstance().registerObserver(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      // On resume, a sync starts only when the download service is not already running; the
      // refresh action at actionRefresh syncs without this check.
      if (!IntentServiceState.getInstance().isIntentServiceRunning(getActivity())) {
        SyncDownloadedVideos.getInstance().syncSavedVideos(getActivity());
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    LocalDataProvider.getInstance().unregisterObserver();
  }

  public void notifyDataSetChanged() {
    // Reloads the list from the provider and hands it to the adapter through addForVideo before
    // redrawing.
    mVideoFiles = LocalDataProvider.getInstance().getVideos();
    mAdapter.addForVideo(mVideoFiles);
    mAdapter.notifyDataSetChanged();
  }

  public void notifySavedVideosAdapter() {
    notifyDataSetChanged();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.actionRefresh:
        try {
          SyncDownloadedVideos.getInstance().syncSavedVideos(getActivity());
        } catch (IOException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  public static VideoSavedGridFragment getVideoSavedGridFragment() {
    return mVideoSavedGridFragment;
  }

  @Override
  public void update(Observable observable, Object data) {
    // update may be called off the main thread, so the redraw is posted to the UI thread. It runs
    // only while the adapter exists and the fragment has an activity, and it redraws without
    // reloading the list.
    if (mAdapter != null && getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          mAdapter.notifyDataSetChanged();
        }
      });
    }
  }
}
