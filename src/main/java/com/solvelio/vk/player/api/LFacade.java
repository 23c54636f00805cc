/*
 * Calls the Last.fm API through one Runner, always as form POSTs on a background thread whose body
 * goes to the listener along with the method name. Each call builds api_sig by joining name and
 * value pairs in alphabetical name order, adding the secret, and passing the result to Util.md5.
 * The format pair is sent but left out of the signature. Batch scrobbling relies on the helper
 * methods and getLastFMSignature walking the track list in the same order, so that the indexed
 * names match the signed ones. Only getMobileSession, which sends the password, uses the HTTPS
 * base URL.
 */
package com.solvelio.vk.player.api;

import com.solvelio.vk.player.model.AudioFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class LFacade {
    private Runner lRunner;
    /**
     * System properties can override both base URLs.
     */
    private static final String API_URL_SECURE = System.getProperty("lastfm.api.secure.uri", "https://ws.audioscrobbler.com/2.0/");
    public static final String API_URL = System.getProperty("lastfm.api.uri", "http://ws.audioscrobbler.com/2.0/");
    public static final String API_KEY = "YOUR_LASTFM_API_KEY";
    private final String API_SECRET = "YOUR_LASTFM_API_SECRET";
    
    public LFacade() {
        lRunner = new Runner();
    }
    
    public void getMobileSession(String username, String password, RequestCompleteListener mListener) {
        // For user "bob" with password "pw" the signed text is "api_key" + key +
        // "methodauth.getMobileSessionpasswordpwusernamebob" + secret.
        String apiSig = Util.md5("api_key" + API_KEY + 
                    "method" + "auth.getMobileSession" + 
                    "password" + password + 
                    "username" + username + 
                    API_SECRET);
        
        // Form fields have no order, so the list may differ from the signature order as long as
        // the same names and values appear.
        List<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
        qparams.add(new BasicNameValuePair("password", password));
        qparams.add(new BasicNameValuePair("username", username));
        qparams.add(new BasicNameValuePair("api_key", API_KEY));
        qparams.add(new BasicNameValuePair("api_sig", apiSig));
        qparams.add(new BasicNameValuePair("method", "auth.getMobileSession"));
        qparams.add(new BasicNameValuePair("format", "json"));
        
        lRunner.request("auth.getMobileSession", qparams, API_URL_SECURE, mListener);
    }
    
    public void trackScrobble(String artist, String track, long timestamp, String sessionKey, RequestCompleteListener mListener) {
        // A single track still uses indexed names with [0]; their alphabetical order puts
        // artist[0] before method, and timestamp[0] and track[0] after sk.
        String apiSig = Util.md5("api_key" + API_KEY + 
                "artist[0]" + artist +
                "method" + "track.scrobble" + 
                "sk" + sessionKey + 
                "timestamp[0]" + String.valueOf(timestamp) +
                "track[0]" + track + 
                API_SECRET);
        List<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
        qparams.add(new BasicNameValuePair("api_key", API_KEY));
        qparams.add(new BasicNameValuePair("api_sig", apiSig));
        qparams.add(new BasicNameValuePair("artist[0]", artist));
        qparams.add(new BasicNameValuePair("format", "json"));
        qparams.add(new BasicNameValuePair("method", "track.scrobble"));
        qparams.add(new BasicNameValuePair("sk", sessionKey));
        qparams.add(new BasicNameValuePair("timestamp[0]", String.valueOf(timestamp)));
        qparams.add(new BasicNameValuePair("track[0]", track));
        lRunner.request("track.scrobble", qparams, API_URL, mListener);
    }
    
    public void tracksScrobble(List<AudioFile> offlineScrobbledTracks, String sessionKey, 
                                    RequestCompleteListener mRequestCompleteListener) {
        // With an empty list, only api_key, method and sk are signed, and no indexed pairs are
        // sent.
        String apiSig = getLastFMSignature(offlineScrobbledTracks, sessionKey);
        List<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
        qparams.add(new BasicNameValuePair("api_key", API_KEY));
        qparams.add(new BasicNameValuePair("api_sig", apiSig));
        addArtistToPairs(qparams, offlineScrobbledTracks);
        qparams.add(new BasicNameValuePair("format", "json"));
        qparams.add(new BasicNameValuePair("method", "track.scrobble"));
        qparams.add(new BasicNameValuePair("sk", sessionKey));
        addTitleToPairs(qparams, offlineScrobbledTracks);
        addTimestampToPairs(qparams, offlineScrobbledTracks);
        lRunner.request("track.scrobble", qparams, API_URL, mRequestCompleteListener);
    }
    
    // Signature: parameters in name order, followed by the secret, hashed with MD5
    private String getLastFMSignature(List<AudioFile> offlineScrobbledTracks, String key) {
        String signature = "";
        
        String artists = "";
        String timestamp = "";
        String tracks = "";
        
        // startIndex counts the same way as the loop index i in the add helpers, so each signed
        // name matches a sent pair.
        int startIndex = 0;
        for (AudioFile at : offlineScrobbledTracks) {
            artists = new StringBuilder(artists).append("artist[").append(startIndex).append("]").append(at.getTrackArtist()).toString();
            // The timestamp text must equal the value that addTimestampToPairs sends, so both use
            // Integer.toString on getTime.
            timestamp = new StringBuilder(timestamp).append("timestamp[").append(startIndex).append("]").append(Integer.toString(at.getTime())).toString();
            tracks = new StringBuilder(tracks).append("track[").append(startIndex).append("]").append(at.getTrackTitle()).toString();
            startIndex++;
        }   
        
        signature = "api_key" + API_KEY +
                artists +
                "method" + "track.scrobble" + 
                "sk" + key + 
                timestamp +
                tracks +
                API_SECRET;
        
        return Util.md5(signature);
    }
    
    /**
     * Each helper adds one pair per track, named with its position in the list.
     */
    private void addArtistToPairs(List<BasicNameValuePair> qparams, List<AudioFile> offlineScrobbledTracks) {
        for(int i = 0; i < offlineScrobbledTracks.size(); i++) {
            qparams.add(new BasicNameValuePair(new StringBuilder("artist[").append(i).append("]").toString(), 
                            offlineScrobbledTracks.get(i).getTrackArtist()));
        }
    }
    
    private void addTitleToPairs(List<BasicNameValuePair> qparams, List<AudioFile> offlineScrobbledTracks) {
        for(int i = 0; i < offlineScrobbledTracks.size(); i++) {
            qparams.add(new BasicNameValuePair(new StringBuilder("track[").append(i).append("]").toString(), 
                            offlineScrobbledTracks.get(i).getTrackTitle()));
        }
    }
    
    private void addTimestampToPairs(List<BasicNameValuePair> qparams, List<AudioFile> offlineScrobbledTracks) {
        for(int i = 0; i < offlineScrobbledTracks.size(); i++) {
            qparams.add(new BasicNameValuePair(new StringBuilder("timestamp[").append(i).append("]").toString(), 
                            Integer.toString(offlineScrobbledTracks.get(i).getTime())));
        }
    }
    
    public void getRecommendedArtists(String sessionKey, RequestCompleteListener mRequestCompleteListener) {
        // Signs api_key, method and sk in name order; format is not signed.
        String apiSig = Util.md5("api_key" + API_KEY +
                                    "method" + "user.getRecommendedArtists" + 
                                    "sk" + sessionKey + 
                                    API_SECRET);
        List<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
        qparams.add(new BasicNameValuePair("api_key", API_KEY));
        qparams.add(new BasicNameValuePair("api_sig", apiSig));
        qparams.add(new BasicNameValuePair("format", "json"));
        qparams.add(new BasicNameValuePair("method", "user.getRecommendedArtists"));
        qparams.add(new BasicNameValuePair("sk", sessionKey));
        lRunner.request("user.getRecommendedArtists", qparams, API_URL, mRequestCompleteListener);
    }
}
