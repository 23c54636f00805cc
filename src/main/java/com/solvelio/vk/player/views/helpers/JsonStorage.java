/*
 * Holds JSON result lists in memory, keyed by a string made from the data kind and, for audio,
 * albums and video, the user id; for example, user 42's audio is stored under "audio_42". Friends
 * and groups use fixed keys, so each holds a single list whatever the user. Getters return null
 * for keys never inserted, and inserts return the list they replaced, or null. Listeners are only
 * stored and removed by key here; this class never calls onJsonLoaded.
 */
package com.solvelio.vk.player.views.helpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonStorage {

    /*In-memory storage for retrieved json data*/
    private Map<String, List<JSONObject>> mCache;
    private Map<String, JsonLoadListener> mJsonLoadedListeners;

    public JsonStorage() {
        mCache = new HashMap<String, List<JSONObject>>();
        mJsonLoadedListeners = new HashMap<String, JsonLoadListener>();
    }

    public void attachJsonLoadListener(String key, JsonLoadListener pLoadListener) {
        // Attaching under a key that already has a listener replaces that listener.
        mJsonLoadedListeners.put(key, pLoadListener);
    }

    public void detachJsonLoadListener(String key) {
        if (mJsonLoadedListeners.containsKey(key)) {
            mJsonLoadedListeners.remove(key);
        }
    }

    public List<JSONObject> getUserAudio(long pUserID) {
        // %s formats the long id in decimal, so this key matches the one written by
        // insertUserAudio.
        return mCache.get(String.format("audio_%s", pUserID));
    }

    public List<JSONObject> getUserAlbums(long pUserID) {
        return mCache.get(String.format("albums_%s", pUserID));
    }

    public List<JSONObject> getUserVideo(long pUserID) {
        return mCache.get(String.format("video_%s", pUserID));
    }

    public List<JSONObject> getUserFriends() {
        return mCache.get("friends");
    }

    public List<JSONObject> getUserGroups() {
        return mCache.get("groups");
    }

    public List<JSONObject> insertUserAudio(long pUserID, List<JSONObject> pJsonObjectList) {
        return mCache.put(String.format("audio_%s", pUserID), pJsonObjectList);
    }

    public List<JSONObject> insertUserAlbums(long pUserID, List<JSONObject> pJsonObjectList) {
        return mCache.put(String.format("albums_%s", pUserID), pJsonObjectList);
    }

    public List<JSONObject> insertUserVideo(long pUserID, List<JSONObject> pJsonObjectList) {
        return mCache.put(String.format("video_%s", pUserID), pJsonObjectList);
    }

    public List<JSONObject> insertUserFriends(List<JSONObject> pJsonObjectList) {
        return mCache.put("friends", pJsonObjectList);
    }

    public List<JSONObject> insertUserGroups(List<JSONObject> pJsonObjectList) {
        return mCache.put("groups", pJsonObjectList);
    }

    public interface JsonLoadListener {
        public void onJsonLoaded(List<JSONObject> pJsonObjects);
    }
}
