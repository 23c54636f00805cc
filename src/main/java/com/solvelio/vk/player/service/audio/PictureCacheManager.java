/*
 * Finds artist pictures by sending an artist.search request and caches one URL array per exact
 * artist string. findArtistPicJson fetches the reply through findArtistUrl, lets fillArtistImages
 * pick the URLs, and stores the array. containsArtist and findCachedArtist read the cache, and
 * clearImages empties it.
 */
package com.solvelio.vk.player.service.audio;

import android.text.TextUtils;

import com.solvelio.vk.player.api.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureCacheManager {
    private final int IMAGE_COUNT = 5;
    /**
     * An empty array marks a failed lookup, so containsArtist still returns true for that artist.
     */
    private Map<String, String[]> mArtistImages = new HashMap<String, String[]>();

    public String[] findCachedArtist(String artist) {
        return mArtistImages.get(artist);
    }

    public boolean containsArtist(String artist) {
        return mArtistImages.containsKey(artist);
    }

    public void clearImages() {
        mArtistImages.clear();
    }

    /**
     * On a JSON or IO error, pArtist is stored with an empty array. A non-200 reply arrives as an
     * empty string, which new JSONObject rejects, so that case ends the same way.
     */
    public void findArtistPicJson(String pArtist) {
        try {
            String response = findArtistUrl(pArtist);
            JSONArray artist = new JSONObject(response)
                    .getJSONObject("results").getJSONObject("artistmatches")
                    .getJSONArray("artist");
            mArtistImages.put(pArtist, fillArtistImages(artist));
        } catch (JSONException e) {
            mArtistImages.put(pArtist, new String[] {});
            e.printStackTrace();
        } catch (IOException e) {
            mArtistImages.put(pArtist, new String[] {});
            e.printStackTrace();
        }
    }

    private String[] fillArtistImages(JSONArray artist) throws JSONException {
        List<String> images = new ArrayList<String>();
        for (int i = 0; i < artist.length(); i++) {
            JSONArray image = artist.getJSONObject(i).getJSONArray("image");
            // Uses the last entry of each artist's image list. An empty list makes index -1 throw
            // JSONException, which discards the whole search result for this artist.
            String img = image.getJSONObject(image.length() - 1).getString("#text");
            if (img != null && !TextUtils.isEmpty(img) && !isKeepStats(img))
                images.add(img);
        }
        String[] realImages = new String[images.size()];
        images.toArray(realImages);
        return realImages;
    }

    private boolean isKeepStats(String img) {
        // Pattern.matches needs a whole-string match, so the surrounding .* lets any of these
        // fragments appear anywhere in the URL.
        return Pattern.matches(".*((s|S)(TATS|tats)|(c|C)(LEAN|lean)|(k|K)(EEP|eep)|(248817)|(15286997)|(tag)).*", img);
    }

    public String findArtistUrl(String artist) throws IOException {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("method", "artist.search"));
        params.add(new BasicNameValuePair("artist", artist));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("api_key", "YOUR_LASTFM_API_KEY"));
        String url, response = "";
        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
        // When the lastfm.api.uri system property is set, it replaces the default base. The entity
        // renders the URL-encoded query, so an artist "A B" becomes artist=A+B.
        url = System.getProperty("lastfm.api.uri", "http://ws.audioscrobbler.com/2.0/") + "?" + EntityUtils.toString(ent);
        HttpURLConnection conn = (HttpURLConnection) new URL(url)
                .openConnection();
        if (conn.getResponseCode() == 200) {
            response = Util.read(conn.getInputStream());
        }
        return response;
    }
}
