/*
 * Finds .mp4 files in the cache directory that the saved video list does not cover and sends their
 * keys, comma-separated, to a video lookup service. addVideosById then prepends the fetched videos
 * to the list kept from the last sync and has the provider save its video data. It also refreshes
 * the saved-videos grid on the UI thread of the media activity that matches the screen size.
 * syncSavedVideos must run before addVideosById, since it sets mVideoFiles.
 */
package com.solvelio.vk.player.views.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.fragments.VideoSavedGridFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SyncDownloadedVideos {
    private static SyncDownloadedVideos ourInstance = new SyncDownloadedVideos();

    public static SyncDownloadedVideos getInstance() {
        return ourInstance;
    }

    private List<VideoFile> mVideoFiles;
    private File mDirectory;

    private LocalDataProvider mLocalDataProvider = LocalDataProvider.getInstance();

    public List<VideoFile> getVideoFiles() {
        return LocalDataProvider.getInstance().getVideos();
    }

    public void syncSavedVideos(FragmentActivity pContext) throws IOException, ClassNotFoundException {
        mVideoFiles = getVideoFiles();
        mDirectory = LocalDataProvider.createCacheDirectory(pContext);

        String ids = "";
        File videoFilesDb = new File(mDirectory, "video_files");
        // Without a "video_files" database, nothing is scanned, ids stays empty and no service
        // starts.
        if(videoFilesDb.exists()){
            for(File video: mDirectory.listFiles()){
                if(video.getName().endsWith(".mp4")) {
                    String videoKey = "";
                    boolean toAdd = true;
                    // With no saved videos every .mp4 counts as unknown, but its key must still be
                    // cut out here because the loop below would not run.
                    if (mVideoFiles.size() != 0) {
                        for (VideoFile videoFile : mVideoFiles) {
                            // The key is the file name minus its first 6 and last 8 characters;
                            // adding ".mp4" lets it be compared with each saved video's
                            // owner_video name.
                            videoKey = video.getName().substring(6, video.getName().length() - 8);
                            if ((videoKey + ".mp4").equals(String.format("%s_%s.mp4", videoFile.getOwnerId(), videoFile.getVideoId()))) {
                                toAdd = false;
                                break;
                            }
                        }
                    } else {
                        videoKey = video.getName().substring(6, video.getName().length() - 8);
                    }
                    if (toAdd) {
                        if (ids.equals("")) {
                            ids += videoKey;
                        } else {
                            ids += "," + videoKey;
                        }
                    }
                }
            }
        }

        if (!ids.equals("")) {
            pContext.startService(new Intent("com.solvelio.vk.player.intent.action.GET_VIDEO_BY_ID").setPackage(pContext.getPackageName()).putExtra("ids", ids));
        }
    }

    /**
     * Each video is inserted at index 0, so a batch of a then b ends up as [b, a, ...older].
     */
    public void addVideosById(Context pContext, List<VideoFile> videoFiles) {
        for (VideoFile videoFile : videoFiles) {
            mVideoFiles.add(0, videoFile);
        }

        try {
            mLocalDataProvider.videoSave(LocalDataProvider.createCacheDirectory(pContext));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The is_big resource picks the large-screen activity. The grid refresh is posted to that
        // activity's UI thread, because Android views may only change there, and it is skipped if
        // the activity or the grid fragment is absent.
        if(!pContext.getResources().getBoolean(R.bool.is_big)) {
            if(MyMediaActivity.getMyMediaActivity() != null){
                MyMediaActivity.getMyMediaActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(VideoSavedGridFragment.getVideoSavedGridFragment() != null){
                            VideoSavedGridFragment.getVideoSavedGridFragment().notifyDataSetChanged();
                        }
                    }
                });
            }
        } else{
            if(MyBigMediaActivity.getMyBigMediaActivity() != null){
                MyBigMediaActivity.getMyBigMediaActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(VideoSavedGridFragment.getVideoSavedGridFragment() != null){
                            VideoSavedGridFragment.getVideoSavedGridFragment().notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
