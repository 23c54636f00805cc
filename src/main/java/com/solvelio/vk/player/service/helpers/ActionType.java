/*
 * Turns an intent action string from Action back into a typed constant. Each constant stores its
 * string in mKey, and the static block fills a lookup map when the class loads, which parse then
 * reads.
 */
package com.solvelio.vk.player.service.helpers;

import java.util.Map;
import java.util.TreeMap;

public enum ActionType {
    GET_VIDEO(Action.GET_VIDEO), GET_COMMENTS(Action.GET_COMMENTS), GET_FRIENDS(
            Action.GET_FRIENDS), GET_AUDIO(Action.GET_AUDIO), GET_AUDIO_BY_ID(
            Action.GET_AUDIO_BY_ID), GET_VIDEO_BY_ID(Action.GET_VIDEO_BY_ID), GET_AUDIO_COUNT(
            Action.GET_AUDIO_COUNT), GET_AUDIO_LYRICS(
            Action.GET_AUDIO_LYRICS), GET_AUDIO_UPLOAD_SERVER(
            Action.GET_AUDIO_UPLOAD_SERVER), AUDIO_SAVE(Action.AUDIO_SAVE), AUDIO_SEARCH(
            Action.AUDIO_SEARCH), AUDIO_ADD(Action.AUDIO_ADD), AUDIO_DELETE(Action.AUDIO_DELETE), AUDIO_EDIT(
            Action.AUDIO_EDIT), AUDIO_RESTORE(Action.AUDIO_RESTORE), GET_AUDIO_ALBUMS(
            Action.GET_AUDIO_ALBUMS), GET_VIDEO_ALBUMS(
            Action.GET_VIDEO_ALBUMS), ADD_AUDIO_ALBUM(Action.ADD_AUDIO_ALBUM), CREATE_ALBUM(
            Action.CREATE_ALBUM), DELETE_ALBUM(Action.DELETE_ALBUM), RENAME_ALBUM(
            Action.RENAME_ALBUM), EDIT_ALBUM_NAME(
            Action.EDIT_ALBUM_NAME), DELETE_AUDIO_ALBUM(
            Action.DELETE_AUDIO_ALBUM), MOVE_AUDIO_TO_ALBUM(
            Action.MOVE_AUDIO_TO_ALBUM), VIDEO_SEARCH(Action.VIDEO_SEARCH), GET_OTHERS(
            Action.GET_OTHERS), GET_RECOMMENDATIONS(Action.GET_RECOMMENDATIONS), GET_MEDIA(
            Action.GET_MEDIA), IS_IN_GROUP(Action.IS_IN_GROUP), JOIN_GROUP(
            Action.JOIN_GROUP), LASTFM_AUTH(Action.LASTFM_AUTH), LASTFM_SCROBBLE(
            Action.LASTFM_SCROBBLE), RELOAD_AUDIO_URL_BY_ID(
            Action.RELOAD_AUDIO_URL_BY_ID), LOAD_SONG_TO_VK(
            Action.LOAD_SONG_TO_VK), GET_POPULAR(Action.GET_POPULAR), GET_RAMBLER_STATIONS(
            Action.GET_RAMBLER_STATIONS), VIDEO_ADD(Action.VIDEO_ADD), VIDEO_DELETE(
            Action.VIDEO_DELETE), RESEND_REQUEST_WITH_CAPTCHA(
            Action.RESEND_REQUEST_WITH_CAPTCHA), GET_MOOD(
            Action.GET_MOOD), UPDATE_MOOD(
            Action.UPDATE_MOOD), GET_LASTFM_RECOMMENDED(
            Action.GET_LASTFM_RECOMMENDED), 
    /** Broadcast START */
    SET_AUDIO_BROADCAST(Action.SET_AUDIO_BROADCAST),
    /** Broadcast END */
    POST_VIDEO_COMMENT(Action.POST_VIDEO_COMMENT), SHOW_TOAST(Action.SHOW_TOAST),
    /**
     * The CLOUD_ constants wrap ACTION_DROPBOX, ACTION_GOOGLEDRIVE and ACTION_SKYDRIVE, whose
     * field names differ from these.
     */
    CLOUD_DROPBOX(Action.ACTION_DROPBOX),
    CLOUD_GOOGLEDRIVE(Action.ACTION_GOOGLEDRIVE),
    CLOUD_SKYDRIVE(Action.ACTION_SKYDRIVE),
    GET_MORE_VIDEO(Action.GET_MORE_VIDEO);
    /**
     * TreeMap with natural String order, so lookups are exact and case-sensitive, and a null key
     * makes get throw NullPointerException instead of returning null.
     */
    private static Map<String, ActionType> map = new TreeMap<String, ActionType>();

    static {
        // Runs after every constant has been constructed, so each mKey is already set. A repeated
        // key would leave only the later constant in the map.
        for (int i = 0; i < ActionType.values().length; i++) {
            map.put(ActionType.values()[i].mKey, ActionType.values()[i]);
        }
    }

    private String mKey;

    ActionType(String key) {
        mKey = key;
    }

    /**
     * Returns the constant whose Action string equals value, or null when none does;
     * parse(Action.GET_MORE_VIDEO) gives GET_MORE_VIDEO, while parse(Action.PAUSE) gives null.
     */
    public static ActionType parse(String value) {
        return map.get(value);
    }
}
