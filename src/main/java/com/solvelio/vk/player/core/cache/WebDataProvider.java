/*
 * Holds fetched media data in one shared instance and applies edits made elsewhere to it. The data
 * covers owner and user media, recommendations, mood and popular audio, and radio stations. A
 * caller first queues an item with a prepare method. When the edit completes, it calls the
 * matching update, insert or delete method, which polls the oldest queued item, changes the cached
 * owner media and notifies the observer stored for that kind of data. Audio and video each have
 * their own first-in, first-out queue, so completions must come in the same order as the prepare
 * calls. Notifications go straight to the three stored observers rather than through Observable's
 * notify methods.
 */
package com.solvelio.vk.player.core.cache;

import android.content.Context;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.MediaResponse;
import com.solvelio.vk.player.model.OwnerResponse;
import com.solvelio.vk.player.model.RadioStation;
import com.solvelio.vk.player.model.VideoFile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

public class WebDataProvider extends Observable{

    private static WebDataProvider ourInstance = new WebDataProvider();
    private OwnerResponse mOwnerResponse;
    private MediaResponse mUserMedia;
    private MediaResponse mOwnerMedia;
    private List<AudioFile> mRecommendation;
    private List<AudioFile> mMoodAudio;
    /**
     * Items waiting for an edit to finish. Each prepare call adds one, and each completing call
     * removes the oldest.
     */
    private Queue<AudioFile> mEditAudioItems = new LinkedList<AudioFile>();
    private Queue<VideoFile> mEditVideoItems = new LinkedList<VideoFile>();
    /**
     * Each observer field holds one listener, and registering replaces the previous one.
     */
    private Observer mAudioObserver;
    private Observer mAlbumsObserver;
    private Observer mVideoObserver;
    private List<RadioStation> mRadioStations;
    private List<AudioFile> mPopular;
    /**
     * Starts as an empty list, so its getter returns a list before any is set.
     */
    private List<AudioFile> lastFMRecommendation = new ArrayList<AudioFile>();

    public static WebDataProvider getInstance() {
        return ourInstance;
    }

    private WebDataProvider() {
    }

    public void prepareAudioItemToEdit(AudioFile pAudioFile) {
        // The track itself is queued, so updateAudio changes the entry shown in the list.
        mEditAudioItems.offer(pAudioFile);
    }

    public void prepareAudioItemToDelete(AudioFile pAudioFile) {
        // A copy is queued, and deleteAudio later removes the cached entry that equals this copy.
        mEditAudioItems.offer(pAudioFile.createCopy());
    }

    public void prepareVideoItemToDelete(VideoFile pVideoFile) {
        mEditVideoItems.offer(pVideoFile.createCopy());
    }

    /**
     * Rejects a track whose URL already appears in the owner's audio, showing a toast and queueing
     * nothing. Otherwise it queues a copy for insertAudio. With no owner media loaded, no
     * duplicate check is made.
     */
    public boolean prepareAudioItemToInsert(final Context pContext, AudioFile pAudioFile) {
        if (getInstance() != null) {
            if (getInstance().getOwnerMedia() != null) {
                List<AudioFile> ownerMediaAudio = getInstance().getOwnerMedia().getAudioFiles();

                for (AudioFile tmpAf : ownerMediaAudio) {
                    if (pAudioFile.getUrl().equals(tmpAf.getUrl())) {

                        Toast.makeText(pContext, R.string.sAlreadyAdded, Toast.LENGTH_LONG).show();

                        return false;
                    }
                }
            }
        }

        mEditAudioItems.offer(pAudioFile.createCopy());
        return true;
    }

    public boolean prepareVideoItemToInsert(final Context pContext, VideoFile pVideoFile) {

        // Builds a missing link from the owner and video ids, for example owner 5 and video 42
        // give "video5_42". This happens only when owner media is loaded, and the link then serves
        // as the duplicate key against the owner's videos.
        if (getInstance() != null && getInstance().getOwnerMedia() != null
                && pVideoFile.getLink() == null) {

            pVideoFile.setLink("video" + pVideoFile.getOwnerId() + "_" + pVideoFile.getVideoId());
        }

        if (getInstance().getOwnerMedia() != null) {
            for (VideoFile tmpVf : getInstance().getOwnerMedia().getVideoFiles()) {

                if (pVideoFile.getLink().equals(tmpVf.getLink())) {
                    Toast.makeText(pContext, R.string.sVideoAlreadyAdded, Toast.LENGTH_LONG).show();

                    return false;
                }
            }
        }

        mEditVideoItems.offer(pVideoFile.createCopy());
        return true;
    }

    /**
     * These change the cached responses directly, so setOwnerMedia or setUserMedia must have run
     * first.
     */
    public void updateOwnerVideo(final List<VideoFile> newVideoFiles) {
        mOwnerMedia.updateVideoFiles(newVideoFiles);
    }

    public void updateUserVideo(final List<VideoFile> newVideoFiles) {
        mUserMedia.updateVideoFiles(newVideoFiles);
    }

    public MediaResponse getOwnerMedia() {
        return mOwnerMedia;
    }

    public void setOwnerMedia(MediaResponse pOwnerMedia) {
        mOwnerMedia = pOwnerMedia;
    }

    public OwnerResponse getOwnerResponse() {
        return mOwnerResponse;
    }

    public void setOwnerResponse(OwnerResponse pOwnerResponse) {
        mOwnerResponse = pOwnerResponse;
    }

    public List<AudioFile> getRecommendation() {
        return mRecommendation;
    }

    public void setRecommendation(List<AudioFile> pRecommendation) {
        mRecommendation = pRecommendation;
    }

    public List<AudioFile> getLastFMRecommendation() {
        return lastFMRecommendation;
    }

    public void setLastFMRecommendation(List<AudioFile> recommended) {
        lastFMRecommendation = recommended;
    }

    public void setMoodAudio(List<AudioFile> pMoodAudio) {
        mMoodAudio = pMoodAudio;
    }

    public List<AudioFile> getMoodAudio() {
        return mMoodAudio;
    }

    public void updateMoodAudio(List<AudioFile> moodAudio) {
        // Appends to the existing list, so setMoodAudio must have supplied one first.
        mMoodAudio.addAll(moodAudio);
    }

    public List<AudioFile> getPopular() {
        // Created lazily so callers always get a list they can fill.
        if (mPopular == null) {
            mPopular = new ArrayList<AudioFile>();
        }
        return mPopular;
    }

    public void setPopular(List<AudioFile> pPopular) {
        mPopular = pPopular;
    }

    public List<RadioStation> getRadioStations() {
        if (mRadioStations == null) {
            mRadioStations = new ArrayList<RadioStation>();
        }
        return mRadioStations;
    }

    public void setRadioStations(List<RadioStation> radioStations) {
        mRadioStations = radioStations;
    }

    public void updateRadioStations(RadioStation newStation) {
        // Uses the field directly, so setRadioStations or getRadioStations must have created the
        // list first.
        mRadioStations.add(newStation);
    }

    public void updateAudio(String pTitle, String pArtist) {
        // Polls the oldest queued audio item, so each call must pair with an earlier
        // prepareAudioItemToEdit. An empty queue yields null.
        AudioFile audioFile = mEditAudioItems.poll();
        audioFile.setArtist(pArtist);
        audioFile.setTitle(pTitle);
        notifyAudioObserver();
    }

    public void insertAudio(final Context pContext, long pAudioId) {
        // Gives the queued copy its new id and the current user's id, then puts it first in the
        // owner's audio list if that list is loaded. The observer is notified either way.
        AudioFile audioFile = mEditAudioItems.poll();
        audioFile.setAudioId(pAudioId);
        audioFile.setOwnerId(VSessionStore.getUserId(pContext));
        if (getOwnerMedia() != null && getOwnerMedia().getAudioFiles() != null) {
            getOwnerMedia().getAudioFiles().add(0, audioFile);
        }
        notifyAudioObserver();
    }

    public void insertVideo(final Context pContext, long pVideoId) {
        VideoFile videoFile = mEditVideoItems.poll();
        videoFile.setVideoId(pVideoId);
        videoFile.setOwnerId(VSessionStore.getUserId(pContext));
        if (getOwnerMedia() != null && getOwnerMedia().getVideoFiles() != null) {
            getOwnerMedia().getVideoFiles().add(0, videoFile);
        }
        notifyVideoObserver();
    }

    /**
     * Changes no cached data and takes nothing from the queues. It only notifies the albums
     * observer.
     */
    public void moveAudio() {
        notifyAlbumsObserver();
    }

    public void deleteAudio() {
        AudioFile audioFile = mEditAudioItems.poll();
        // Removes the cached entry equal to the queued copy, which requires owner media to be
        // loaded.
        getOwnerMedia().getAudioFiles().remove(audioFile);
        notifyAudioObserver();
    }

    public void deleteVideo() {
        final VideoFile videoFile = mEditVideoItems.poll();
        getOwnerMedia().getVideoFiles().remove(videoFile);
        notifyVideoObserver();
    }

    public MediaResponse getUserMedia() {
        return mUserMedia;
    }

    public void setUserMedia(final MediaResponse pUserMedia) {
        mUserMedia = pUserMedia;
    }

    /**
     * Observers receive this instance as the observable and null as the argument.
     */
    private void notifyAudioObserver() {
        if (mAudioObserver != null) {
            mAudioObserver.update(this, null);
        }
    }

    private void notifyVideoObserver() {
        if (mVideoObserver != null) {
            mVideoObserver.update(this, null);
        }
    }

    private void notifyAlbumsObserver() {
        if (mAlbumsObserver != null) {
            mAlbumsObserver.update(this, null);
        }
    }

    public void registerAudioObserver(Observer pObserver) {
        mAudioObserver = pObserver;
    }

    public void registerVideoObserver(final Observer pObserver) {
        mVideoObserver = pObserver;
    }

    public void registerAlbumsObserver(Observer pObserver) {
        mAlbumsObserver = pObserver;
    }

    public void releaseAudioObserver() {
        mAudioObserver = null;
    }

    public void releaseVideoObserver() {
        mVideoObserver = null;
    }

    public void releaseAlbumsObserver() {
        mAlbumsObserver = null;
    }
}
