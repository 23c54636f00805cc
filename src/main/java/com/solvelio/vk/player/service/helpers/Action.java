/*
 * Intent action strings shared by the service and its callers, each built as PACKAGE plus a dot
 * and a name; for example, PAUSE is com.solvelio.vk.player.intent.action.PAUSE. ActionType keys
 * its lookup map on these exact values, so the values it wraps must stay distinct: if two
 * ActionType constants shared a string, parse would return only the later one.
 */
package com.solvelio.vk.player.service.helpers;

public final class Action {
    /**
     * Service
     */
    public static final String PACKAGE = "com.solvelio.vk.player.intent.action";
    /**
     * LOGIN has no ActionType entry, so ActionType.parse returns null for it. The same holds for
     * PAUSE, PREVIOUS, NEXT, SAVE_AUDIO, GET_SAVED_AUDIO, GET_GROUPS, SERVICE_RESPONSE and
     * SHOW_COMMENT.
     */
    public static final String LOGIN = PACKAGE + ".LOGIN";

    /** Player actions */
    public static final String PAUSE = PACKAGE + ".PAUSE";
    public static final String PREVIOUS = PACKAGE + ".PREVIOUS";
    public static final String NEXT = PACKAGE + ".NEXT";
    /**
     * SAVE_AUDIO is a different string from AUDIO_SAVE below, and only AUDIO_SAVE resolves through
     * ActionType.parse.
     */
    public static final String SAVE_AUDIO = PACKAGE + ".SAVE_AUDIO";

    /**
     * GET_FRIENDS resolves through ActionType.parse, unlike GET_GROUPS below.
     */
    public static final String GET_FRIENDS = PACKAGE + ".GET_FRIENDS";

    /**
     * GET_MEDIA maps to ActionType.GET_MEDIA, which is separate from the GET_AUDIO and GET_VIDEO
     * entries.
     */
    public static final String GET_MEDIA = PACKAGE + ".GET_MEDIA";
    public static final String GET_AUDIO = PACKAGE + ".GET_AUDIO";
    public static final String GET_AUDIO_BY_ID = PACKAGE + ".GET_AUDIO_BY_ID";
    public static final String GET_SAVED_AUDIO = PACKAGE + ".GET_SAVED_AUDIO";
    public static final String GET_VIDEO = PACKAGE + ".GET_VIDEO";
    public static final String GET_VIDEO_BY_ID = PACKAGE + ".GET_VIDEO_BY_ID";
    public static final String GET_COMMENTS = PACKAGE + ".GET_COMMENTS";
    public static final String GET_MORE_VIDEO = PACKAGE + ".GET_MORE_VIDEO";
    public static final String GET_AUDIO_COUNT = PACKAGE + ".GET_AUDIO_COUNT";

    public static final String GET_GROUPS = PACKAGE + ".GET_GROUPS";
    public static final String IS_IN_GROUP = PACKAGE + ".IS_IN_GROUP";
    public static final String JOIN_GROUP = PACKAGE + ".JOIN_GROUP";
    public static final String GET_AUDIO_LYRICS = PACKAGE + ".GET_AUDIO_LYRICS";
    public static final String GET_MOOD = PACKAGE + ".GET_MOOD";
    public static final String UPDATE_MOOD = PACKAGE + ".UPDATE_MOOD";
    /**
     * The upload-server step and the save step have their own values, GET_AUDIO_UPLOAD_SERVER here
     * and AUDIO_SAVE below, and each has an ActionType entry.
     */
    public static final String GET_AUDIO_UPLOAD_SERVER = PACKAGE + ".GET_AUDIO_UPLOAD_SERVER";
    public static final String GET_OTHERS = PACKAGE + ".GET_OTHERS";
    /** Video Actions */
    public static final String VIDEO_ADD = PACKAGE + ".VIDEO_ADD";
    public static final String VIDEO_SEARCH = PACKAGE + ".VIDEO_SEARCH";
    public static final String VIDEO_DELETE = PACKAGE + ".VIDEO_DELETE";

    /** Audio Actions */
    public static final String AUDIO_ADD = PACKAGE + ".AUDIO_ADD";
    public static final String AUDIO_SEARCH = PACKAGE + ".AUDIO_SEARCH";
    public static final String AUDIO_DELETE = PACKAGE + ".AUDIO_DELETE";
    public static final String AUDIO_RESTORE = PACKAGE + ".AUDIO_RESTORE";
    public static final String AUDIO_EDIT = PACKAGE + ".AUDIO_EDIT";
    public static final String AUDIO_SAVE = PACKAGE + ".AUDIO_SAVE";

    /** Album Actions */
    public static final String GET_AUDIO_ALBUMS = PACKAGE + ".GET_AUDIO_ALBUMS";
    public static final String GET_VIDEO_ALBUMS = PACKAGE + ".GET_VIDEO_ALBUMS";
    public static final String ADD_AUDIO_ALBUM = PACKAGE + ".ADD_AUDIO_ALBUM";
    /**
     * CREATE_ALBUM and ADD_AUDIO_ALBUM are separate strings and map to separate ActionType
     * constants.
     */
    public static final String CREATE_ALBUM = PACKAGE + ".CREATE_ALBUM";
    public static final String DELETE_ALBUM = PACKAGE + ".DELETE_ALBUM";
    /**
     * RENAME_ALBUM and EDIT_ALBUM_NAME are likewise separate values, each with its own ActionType
     * entry.
     */
    public static final String RENAME_ALBUM = PACKAGE + ".RENAME_ALBUM";
    public static final String EDIT_ALBUM_NAME = PACKAGE + ".EDIT_ALBUM_NAME";
    /**
     * The value ends with a space after the name, so an intent must carry that trailing space for
     * ActionType.parse to return DELETE_AUDIO_ALBUM.
     */
    public static final String DELETE_AUDIO_ALBUM = PACKAGE + ".DELETE_AUDIO_ALBUM ";
    public static final String MOVE_AUDIO_TO_ALBUM = PACKAGE + ".MOVE_AUDIO_TO_ALBUM";

    public static final String GET_RECOMMENDATIONS = PACKAGE + ".GET_RECOMMENDATIONS";

    /** LastFm Actions */
    public static final String LASTFM_AUTH = PACKAGE + ".LASTFM_AUTH";
    /**
     * LASTFM_SCROBBLE and GET_LASTFM_RECOMMENDED both have ActionType entries of the same name.
     */
    public static final String LASTFM_SCROBBLE = PACKAGE + ".LASTFM_SCROBBLE";
    public static final String GET_LASTFM_RECOMMENDED = PACKAGE + ".GET_LASTFM_RECOMMENDED";
    /** Broadcast START */
    public final static String SET_AUDIO_BROADCAST = PACKAGE + ".SET_AUDIO_BROADCAST";
    /** Broadcast END */

    /** Service Response Action */
    public final static String SERVICE_RESPONSE = PACKAGE + ".RESPONSE_RECEIVED";

    /** Additional Actions */
    public static final String RESEND_REQUEST_WITH_CAPTCHA = PACKAGE + ".RESEND_REQUEST_WITH_CAPTCHA";
    public static final String GET_POPULAR = PACKAGE + ".GET_POPULAR";
    public static final String GET_RAMBLER_STATIONS = PACKAGE + ".GET_RAMBLER_STATIONS";
    /**
     * RELOAD_AUDIO_URL_BY_ID and LOAD_SONG_TO_VK both resolve through ActionType.parse.
     */
    public static final String RELOAD_AUDIO_URL_BY_ID = PACKAGE + ".RELOAD_AUDIO_URL_BY_ID";
    public static final String LOAD_SONG_TO_VK = PACKAGE + ".LOAD_SONG_TO_VK";
    public static final String SHOW_TOAST = PACKAGE + ".SHOW_TOAST";
    public static final String POST_VIDEO_COMMENT = PACKAGE + ".POST_VIDEO_COMMENT";
    public static final String SHOW_COMMENT = PACKAGE + ".SHOW_COMMENT";
    /**
     * The three cloud values use suffixes that differ from their field names (DROPBOX,
     * GOOGLE_DRIVE, MS_SKY_DRIVE), so code that matches on raw strings must use these suffixes.
     */
    public static final String ACTION_DROPBOX = PACKAGE + ".DROPBOX";
    public static final String ACTION_GOOGLEDRIVE = PACKAGE + ".GOOGLE_DRIVE";
    public static final String ACTION_SKYDRIVE = PACKAGE + ".MS_SKY_DRIVE";
}
