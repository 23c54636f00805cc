/*
 * Finds audio files in the cache directory that the saved audio list does not cover and sends
 * their owner_track keys, comma-separated, to a lookup service. Results come back through
 * addAudiosById, which prepends them, saves the provider's data and notifies its observer.
 * syncSaved must run first, since it is what sets mAudioFiles.
 */
package com.solvelio.vk.player.views.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.AudioFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Process-wide singleton that asks a service to fetch metadata for .mp3 and .da0 files in the
 * cache directory that no known AudioFile accounts for.
 */
public class SyncDownloadedAudios {
    private static SyncDownloadedAudios ourInstance = new SyncDownloadedAudios();
    private List<AudioFile> mAudioFiles;
    private File mDirectory;


    private LocalDataProvider mLocalDataProvider = LocalDataProvider.getInstance();

    public static SyncDownloadedAudios getInstance() {
        return ourInstance;
    }


    public List<AudioFile> getAudioFiles() {
        return LocalDataProvider.getInstance().getAudios();
    }

    public void syncSaved(FragmentActivity pContext) throws IOException, ClassNotFoundException {
        mAudioFiles = getAudioFiles();
        mDirectory = LocalDataProvider.createCacheDirectory(pContext);

        String ids = "";
        File audioFilesDb = new File(mDirectory, "audio_files");
        // Without an "audio_files" database in the cache directory, nothing is scanned and no
        // service starts.
        if (audioFilesDb.exists()) {
            for (File audios : mDirectory.listFiles()) {
                if (audios.getName().endsWith(".mp3") || audios.getName().endsWith(".da0")) {
                    boolean toAdd = true;
                    for (AudioFile audioFile : mAudioFiles) {
                        // A file counts as known if its name matches a saved track's owner_track
                        // name with either extension: owner 5 and track 9 match "5_9.mp3" or
                        // "5_9.da0".
                        if (audios.getName().equals(String.format("%s_%s.mp3", audioFile.getTrackOwner(), audioFile.getTrackId())) ||
                                audios.getName().equals(String.format("%s_%s.da0", audioFile.getTrackOwner(), audioFile.getTrackId())))  {
                            toAdd = false;
                            break;
                        }
                    }
                    if (toAdd) {
                        if (ids.equals("")) {
                            // Drops the 4-character ".mp3" or ".da0" suffix, e.g. "123_456.da0"
                            // becomes "123_456".
                            ids += audios.getName().substring(0, audios.getName().length() - 4);
                        } else {
                            ids += "," + audios.getName().substring(0, audios.getName().length() - 4);
                        }
                    }
                }
            }
            if (!ids.equals("")) {
                // The explicit package keeps the intent within this app. The service starts only
                // when at least one unknown file was found.
                pContext.startService(new Intent("com.solvelio.vk.player.intent.action.GET_AUDIO_BY_ID").setPackage(pContext.getPackageName()).putExtra("ids", ids));
            }
        }
    }

    public void addAudiosById(Context pContext, List<AudioFile> audioFiles) {
        for (AudioFile audio : audioFiles) {
            // Inserting each one at index 0 reverses the batch: adding a then b gives [b, a,
            // ...older].
            mAudioFiles.add(0, audio);
        }

        try {
            // A failed save is only printed, and the observer is still notified.
            mLocalDataProvider.save(LocalDataProvider.createCacheDirectory(pContext));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The provider's observer (the saved list, on phones and tablets) posts the refresh to
        // the UI thread.
        mLocalDataProvider.updateObserver();
    }
}
