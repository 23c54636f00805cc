package com.solvelio.vk.player.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CloudStorageFacade {
	/**
	 * Ids and folders are appended straight after this slash, so they must not start with one.
	 */
	private static final String MS_LIVE_API_URL = "https://apis.live.net/v5.0/";
    private Runner runner;
    
    public CloudStorageFacade() {
        runner = new Runner();
    }
    
    /**
     * All SkyDrive calls are GETs with no parameter list, so the access token goes into the URL
     * query built here.
     */
    public void getSkyDriveSpace(String id, String token, RequestCompleteListener mListener) {
        String requestUrl = MS_LIVE_API_URL + id + "quota" + "?access_token=" + token;
        // The "sky.*" tags come back as the listener's method argument and are what callers can
        // use to tell responses apart.
        runner.request("sky.space", null, null, requestUrl, Runner.Method.GET, mListener);
    }
    
    public void getSkyDriveFolder(String folder, String token, RequestCompleteListener mListener) {
        String requestUrl = MS_LIVE_API_URL + folder + "/files?filter=folders,audio&access_token=" + token;
        runner.request("sky.getfolder", null, null, requestUrl, Runner.Method.GET, mListener);
    }
    
    public void getSkyDriveLink(String fid, String token, RequestCompleteListener mListener) {
        String requestUrl = MS_LIVE_API_URL + fid + "/content" + "?access_token=" + token;
        runner.request("sky.getlink", null, null, requestUrl, Runner.Method.GET, mListener);
    }
    
    public void getDropBoxFolder() {
        
    }
    
    /**
     * POST form body for an OAuth 2 authorization-code exchange. redirect_uri must match the one
     * used when the code was obtained.
     */
    public void getDropBoxToken(String code, String key, String secret, RequestCompleteListener mListener) {
        List<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
        qparams.add(new BasicNameValuePair("code", code));
        qparams.add(new BasicNameValuePair("grant_type", "authorization_code"));
        qparams.add(new BasicNameValuePair("client_id", key));
        qparams.add(new BasicNameValuePair("client_secret", secret));
        qparams.add(new BasicNameValuePair("redirect_uri", "http://localhost"));
        String requestUrl = "https://api.dropbox.com/1/oauth2/token";
        // Parameters go first and headers are null here, matching Runner's six-argument order.
        runner.request("drop.gettoken", qparams, null, requestUrl, Runner.Method.POST, mListener);
    }
}
