/*
 * Builds video stream URLs from a flash-vars query string. Each value is cut from just after its
 * key and '=' up to the next '&', and the returned map links quality keys to URLs.
 */
package com.solvelio.vk.player.views.helpers;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class VideoFlashVarParser {

    private static final String HD_TAG = "hd";
    private static final String HOST_TAG = "host";
    private static final String VIDEO_TAG = "vtag";
    public static final String USER_ID_TAG = "uid";

    public static Map<Integer,String> createVideoUrls(String pFlashVars) {
        Map<Integer,String> urls;
        String host;
        String userId;
        String videoId;
        String videoVkId;
        String resolution;
        String flv;

        urls = new HashMap<Integer,String>();
        // Each offset is the key length plus one for '=': "host" gives 5, so "host=h&" yields "h".
        // Every key must be followed by an '&', otherwise substring throws.
        host = pFlashVars.substring(pFlashVars.indexOf(HOST_TAG) + 5, pFlashVars.indexOf("&", pFlashVars.indexOf(HOST_TAG)));
        userId = pFlashVars.substring(pFlashVars.indexOf(USER_ID_TAG) + 4, pFlashVars.indexOf("&", pFlashVars.indexOf(USER_ID_TAG)));
        videoId = pFlashVars.substring(pFlashVars.indexOf(VIDEO_TAG) + 5, pFlashVars.indexOf("&", pFlashVars.indexOf(VIDEO_TAG)));
        videoVkId = pFlashVars.substring(pFlashVars.indexOf("vkid") + 5, pFlashVars.indexOf("&", pFlashVars.indexOf("vkid")));
        resolution = pFlashVars.substring(pFlashVars.indexOf(HD_TAG) + 3,pFlashVars.indexOf("&", pFlashVars.indexOf(HD_TAG)));
        flv = pFlashVars.substring(pFlashVars.indexOf("no_flv") + 7,pFlashVars.indexOf("&", pFlashVars.indexOf("no_flv")));

        // When no_flv is 1, MP4 URLs are built from the hd value; otherwise a single FLV URL is
        // stored under key -1.
        if ( flv.equalsIgnoreCase("1")){
            int resolutionInt = -1;
            try{
                resolutionInt = Integer.parseInt(resolution);

            } catch (NumberFormatException e){
                Map<String, String> params = new HashMap<String, String>();
                params.put("pFlashVars", pFlashVars);
                params.put("resolutionString", resolution);
                params.put("host", host);
                params.put("uid", userId);
                params.put("vtag", videoId);
                params.put("vid", videoVkId);
                params.put("flvString", flv);
                FlurryAgent.logEvent("NumberFormatException in VideoFlashVarParser", params);
                // A non-numeric hd value is logged to Flurry with all parsed fields and returned
                // as key -1 mapped to an empty string.
                urls.put(-1, "");
                return urls;
            }

            // Key 0 (240) is always added, and each higher hd value adds one more: hd 2 gives keys
            // 0 to 2, and 3 or more also adds 720 under key 3.
            urls.put(0, String.format("%s/u%s/videos/%s.240.mp4", host, userId, videoId));
            if (resolutionInt > 0)
                urls.put(1,String.format("%s/u%s/videos/%s.360.mp4", host, userId, videoId));
            if (resolutionInt > 1)
                urls.put(2,String.format("%s/u%s/videos/%s.480.mp4", host, userId, videoId));
            if (resolutionInt > 2)
                urls.put(3, String.format("%s/u%s/videos/%s.720.mp4", host, userId, videoId));
        } else {
            if(!host.startsWith("http://")){
                urls.put(-1, String.format("http://%s/assets/videos/%s%s.vk.flv", host, videoId, videoVkId));
            } else {
                urls.put(-1, String.format("%s/assets/videos/%s-%s.vk.flv", host, videoId, videoVkId));
            }
        }
        return urls;
    }
}
