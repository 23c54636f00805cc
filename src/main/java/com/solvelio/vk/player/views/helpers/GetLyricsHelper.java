/*
 * Fetches lyrics by id through the shared API request helper. It sends the id, a JSON format flag,
 * API version 4 and the caller's access token to the audio.getLyrics method.
 */
package com.solvelio.vk.player.views.helpers;

import com.solvelio.vk.player.api.Util;
import com.solvelio.vk.player.api.VCore;
import com.solvelio.vk.player.api.VResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetLyricsHelper {

    public VResponse getLyrics(String lyrics_id, String pAccessToken) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lyrics_id", lyrics_id));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("v", "4"));
        params.add(new BasicNameValuePair("access_token", pAccessToken));
        VResponse data = null;
        try {
            // An IOException is printed and swallowed, so callers get null and must check for it.
            data = Util.openUrl(VCore.API_URI, "audio.getLyrics", params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}
