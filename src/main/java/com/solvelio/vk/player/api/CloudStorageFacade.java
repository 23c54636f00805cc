/*
 * Builds request URLs and headers for SkyDrive (Live), Dropbox and Google Drive, and hands them to
 * one shared Runner. The Runner runs each request on its own thread and passes the raw body to the
 * listener along with a name such as "sky.getfolder", so one listener can tell the responses
 * apart. SkyDrive calls put the token in the query string, while Dropbox and Google calls send it
 * as a Bearer header built by bearer. Tokens are obtained by a form POST with the OAuth2
 * authorization-code grant. saveFile is the only call that blocks the calling thread, and each
 * base URL can be replaced through a system property.
 */
package com.solvelio.vk.player.api;

import android.net.Uri;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

public class CloudStorageFacade {
	private static final String MS_LIVE_API_URL = System.getProperty("live.api.uri", "https://apis.live.net/v5.0/");
	private static final String DROPBOX_API_URL = System.getProperty("dropbox.api.uri", "https://api.dropbox.com/1/");
	private static final String GOOGLE_OAUTH_URL = System.getProperty("google.oauth.uri", "https://accounts.google.com/o/oauth2/");
	private static final String GOOGLE_DRIVE_API_URL = System.getProperty("google.drive.uri", "https://www.googleapis.com/drive/v2/");
    private Runner runner;
    
    public CloudStorageFacade() {
        runner = new Runner();
    }
    
    public void getSkyDriveSpace(String id, String token, RequestCompleteListener mListener) {
        // id is joined directly to "quota", so it must end with a slash: id "me/skydrive/" gives
        // ".../v5.0/me/skydrive/quota?access_token=...".
        String requestUrl = MS_LIVE_API_URL + id + "quota" + "?access_token=" + token;
        runner.request("sky.space", null, null, requestUrl, Runner.Method.GET, mListener);
    }
    
    public void getSkyDriveFolder(String folder, String token, RequestCompleteListener mListener) {
        // The folder id is inserted as is, and the query asks for folders and audio items only.
        String requestUrl = MS_LIVE_API_URL + folder + "/files?filter=folders,audio&access_token=" + token;
        runner.request("sky.getfolder", null, null, requestUrl, Runner.Method.GET, mListener);
    }
    
    public void getSkyDriveLink(String fid, String token, RequestCompleteListener mListener) {
        // The file id is joined unencoded, and the listener gets the response body as text rather
        // than following a redirect.
        String requestUrl = MS_LIVE_API_URL + fid + "/content" + "?suppress_redirects=true&access_token=" + token;
        runner.request("sky.getlink", null, null, requestUrl, Runner.Method.GET, mListener);
    }
    
    public void getDropBoxFolder(String folder, String token, RequestCompleteListener mListener) {
        // Uri.encode keeps "/" and percent-encodes the rest, so "/My Music" becomes
        // ".../metadata/auto/My%20Music?list=true"; the path must start with "/" because it
        // follows "auto" directly.
        runner.request("drop.getfolder", null, bearer(token), DROPBOX_API_URL + "metadata/auto" + Uri.encode(folder, "/") + "?list=true", Runner.Method.GET, mListener);
    }
    
    public void getDropBoxLink(String file, String token, RequestCompleteListener mListener) {
        runner.request("drop.getlink", null, bearer(token), DROPBOX_API_URL + "media/auto" + Uri.encode(file, "/"), Runner.Method.GET, mListener);
    }
    
    public void getGoogleDriveToken(String code, String key, String secret, RequestCompleteListener mListener) {
        requestToken("google.gettoken", GOOGLE_OAUTH_URL + "token", code, key, secret, mListener);
    }
    
    public void getGoogleDriveFolder(String folder, String token, RequestCompleteListener mListener) {
        // %27 is an encoded single quote, so the query reads 'folder' in parents; the folder id
        // itself is not encoded.
        String requestUrl = GOOGLE_DRIVE_API_URL + "files?q=%27" + folder + "%27+in+parents";
        runner.request("google.getfolder", null, bearer(token), requestUrl, Runner.Method.GET, mListener);
    }
    
    public void getGoogleDriveLink(String fid, String token, RequestCompleteListener mListener) {
        runner.request("google.getlink", null, bearer(token), GOOGLE_DRIVE_API_URL + "files/" + fid, Runner.Method.GET, mListener);
    }
    
    /**
     * Saves the bytes at url into the file localPath. Blocks, so it runs on a request's thread.
     */
    public void saveFile(String url, String token, String localPath) throws Exception {
        HttpGet getRequest = new HttpGet(url);
        if (token != null)
            getRequest.addHeader("Authorization", "Bearer " + token);
        // Opening the stream creates or truncates the file at localPath before the request runs.
        FileOutputStream out = new FileOutputStream(localPath);
        // Uses a client from Runner.getNewHttpClient, so the same scheme and proxy setup applies
        // as for asynchronous requests.
        runner.getNewHttpClient().execute(getRequest).getEntity().writeTo(out);
        out.close();
    }
    
    /**
     * Returns a new one-element header list on each call.
     */
    private List<BasicNameValuePair> bearer(String token) {
        List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        headers.add(new BasicNameValuePair("Authorization", "Bearer " + token));
        return headers;
    }
    
    public void getDropBoxToken(String code, String key, String secret, RequestCompleteListener mListener) {
        requestToken("drop.gettoken", DROPBOX_API_URL + "oauth2/token", code, key, secret, mListener);
    }
    
    /**
     * The redirect_uri sent here must match the one used when the authorization code was issued,
     * as OAuth2 requires.
     */
    private void requestToken(String name, String requestUrl, String code, String key, String secret,
            RequestCompleteListener mListener) {
        List<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
        qparams.add(new BasicNameValuePair("code", code));
        qparams.add(new BasicNameValuePair("grant_type", "authorization_code"));
        qparams.add(new BasicNameValuePair("client_id", key));
        qparams.add(new BasicNameValuePair("client_secret", secret));
        qparams.add(new BasicNameValuePair("redirect_uri", "http://localhost"));
        runner.request(name, qparams, null, requestUrl, Runner.Method.POST, mListener);
    }
}
