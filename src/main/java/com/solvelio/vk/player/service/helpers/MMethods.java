/*
 * Maps remote API method names such as audio.get to typed constants through a TreeMap filled in
 * the static block. parse returns null for unknown names.
 */
package com.solvelio.vk.player.service.helpers;

import java.util.Map;
import java.util.TreeMap;

public enum MMethods {
    GET_AUDIO("audio.get"), GET_ALBUMS("audio.getAlbums"), GET_VIDEO_ALBUMS(
            "video.getAlbums"), GET_GROUPS("groups.get"), GET_FRIENDS(
            "friends.get"), GET_VIDEO("video.get"), GET_COMMENTS(
            "video.getComments"), GET_RECOMMENDATIONS("audio.getRecommendations");
    private static Map<String, MMethods> map = new TreeMap<String, MMethods>();

    static {
        for (int i = 0; i < MMethods.values().length; i++) {
            map.put(MMethods.values()[i].mKey, MMethods.values()[i]);
        }
    }

    private String mKey;

    MMethods(String key) {
        mKey = key;
    }

    public static MMethods parse(String value) {
        // For example, parse("audio.getAlbums") gives GET_ALBUMS, and a null value throws
        // NullPointerException from the TreeMap.
        return map.get(value);
    }
}
