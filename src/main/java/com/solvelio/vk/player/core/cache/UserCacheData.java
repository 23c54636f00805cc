/*
 * Singleton holding audio, video and album lists of JSONObjects. Lists for the owner set through
 * setOwner live in mUserData, and lists for any other owner id sit in one field per kind, so each
 * getter and setter picks a side by comparing ids with mOwner. Audio additions and removals are
 * two-step: a caller queues an object, and a later insertUserAudio or deleteUserAudio call takes
 * the oldest queued object and applies it to the owner's list. Each change then calls the single
 * observer registered for that kind.
 */
package com.solvelio.vk.player.core.cache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCacheData extends Observable {
    private static UserCacheData sInstance;
    /**
     * Static and 0 until setOwner runs, so before then an owner id of 0 selects the mUserData
     * lists.
     */
    private static long mOwner;

    private Observer mAudioObserver;
    private Observer mVideoObserver;
    private Observer mAlbumsObserver;

    /**
     * Keys are "audio", "video" and "albums". Lists are stored and returned by reference, so the
     * insert methods change the same list a caller already holds.
     */
    private Map<String, List<JSONObject>> mUserData = new HashMap<String, List<JSONObject>>();

    /**
     * FIFO queues: each insertUserAudio or deleteUserAudio call consumes exactly one entry, in the
     * order entries were queued.
     */
    private Queue<JSONObject> mAudiosToAdd = new LinkedList<JSONObject>();
    private Queue<JSONObject> mAudiosToDelete = new LinkedList<JSONObject>();

    private List<JSONObject> mVideos;
    private List<JSONObject> mAudios;
    private List<JSONObject> mAlbums;

    static {
        sInstance = new UserCacheData();
    }

    private UserCacheData() {

    }

    public static UserCacheData getInstance() {
        return sInstance;
    }

    public static void setOwner(long pOwner) {
        mOwner = pOwner;
    }

    public List<JSONObject> getUserAudio(long pOwner) {
        // Returns null for the owner's audio until setUserAudio has stored a list.
        return pOwner == mOwner ? mUserData.get("audio") : mAudios;
    }

    public List<JSONObject> getUserAudio() {
        return mUserData.get("audio");
    }

    public void setUserAudio(long pOwner, List<JSONObject> pUserAudio) {
        if (mOwner == pOwner) {
            this.mUserData.put("audio", pUserAudio);
        } else {
            this.mAudios = pUserAudio;
        }
    }

    public void putAudioToAddQueue(JSONObject pObject) {
        mAudiosToAdd.add(pObject);
    }

    public void putAudioToDeleteQueue(JSONObject pObject) {
        mAudiosToDelete.add(pObject);
    }

    public void insertUserAudio(final long audioId) throws JSONException {
        // Needs an earlier putAudioToAddQueue call. On an empty queue poll returns null, and the
        // put below throws NullPointerException.
        JSONObject audio = mAudiosToAdd.poll();
        audio.put("aid", audioId);
        audio.put("owner_id", mOwner);
        // Always targets the owner's list, which must already be set and must allow add at index
        // 0.
        this.getUserAudio().add(0, audio);
        notifyAudioObserver();
    }

    public void deleteUserAudio() {
        final JSONObject audio = mAudiosToDelete.poll();
        // JSONObject does not override equals, so only the very instance held in the list is
        // removed.
        getUserAudio().remove(audio);
        notifyAudioObserver();
    }

    public void updateUserAudio(JSONObject pAudio) {
        notifyAudioObserver();
    }

    public List<JSONObject> getUserVideo(long pOwner) {
        return pOwner == mOwner ? mUserData.get("video") : mVideos;
    }

    public void setUserVideo(long pOwner, List<JSONObject> pUserVideo) {
        if (mOwner == pOwner) {
            this.mUserData.put("video", pUserVideo);
        } else {
            this.mVideos = pUserVideo;
        }
    }

    public void insertUserVideo(long pOwner, JSONObject pVideo) {
        // With any id other than mOwner, this adds to the other-owner list, which must already
        // have been set.
        this.getUserVideo(pOwner).add(0, pVideo);
        notifyVideoObserver();
    }

    public void deleteUserVideo(JSONObject pVideo) {
        notifyVideoObserver();
    }

    public void updateUserVideo(JSONObject pVideo) {
        notifyVideoObserver();
    }

    public List<JSONObject> getUserAlbums(long pOwner) {
        return pOwner == mOwner ? mUserData.get("albums") : mAlbums;
    }

    public void setUserAlbums(long pOwner, List<JSONObject> pUserAlbums) {
        if (mOwner == pOwner) {
            this.mUserData.put("albums", pUserAlbums);
        } else {
            this.mAlbums = pUserAlbums;
        }
    }

    public void insertUserAlbums(long pOwner, JSONObject pAlbums) {
        this.getUserAlbums(pOwner).add(0, pAlbums);
        notifyAlbumsObserver();
    }

    public void deleteUserAlbums(JSONObject pAlbums) {
        notifyAlbumsObserver();
    }

    public void updateUserAlbums(JSONObject pAlbums) {
        notifyAlbumsObserver();
    }

    /**
     * Calls update directly on the current thread with a null argument. Observable's own observer
     * list and notifyObservers are not used.
     */
    private void notifyOnUi(final Observer pObserver) {
        if (pObserver != null) {
            pObserver.update(this, null);
        }
    }

    private void notifyAudioObserver() {
        notifyOnUi(mAudioObserver);
    }

    private void notifyVideoObserver() {
        notifyOnUi(mVideoObserver);
    }

    private void notifyAlbumsObserver() {
        notifyOnUi(mAlbumsObserver);
    }

    /**
     * Replaces any earlier audio observer, since only one per kind is kept.
     */
    public void registerAudioObserver(Observer pObserver) {
        this.mAudioObserver = pObserver;
    }

    public void registerVideoObserver(Observer pObserver) {
        this.mVideoObserver = pObserver;
    }

    public void registerAlbumsObserver(Observer pObserver) {
        this.mAlbumsObserver = pObserver;
    }

    /**
     * After release, changes are still applied to the lists but no one is notified.
     */
    public void releaseAudioObserver() {
        this.mAudioObserver = null;
    }

    public void releaseVideoObserver() {
        this.mVideoObserver = null;
    }

    public void releaseAlbumsObserver() {
        this.mAlbumsObserver = null;
    }

}
