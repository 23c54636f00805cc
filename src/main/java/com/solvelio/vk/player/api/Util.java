/*
 * Static helpers for the API classes: sending a form-encoded GET request and splitting the reply
 * into a body or an error text, reading a stream into one string, building an MD5 request
 * signature, joining strings with commas, checking whether a media URL can be prepared for
 * playback, and making random ids. openUrl uses read for both success and error bodies, and
 * calculateSig uses md5, so changes to those helpers affect both callers.
 */
package com.solvelio.vk.player.api;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.util.EntityUtils;

public final class Util {
	
	public static final String FLURRY_UNIQUE_KEY = "YOUR_FLURRY_API_KEY";
	
	public static final String SONG_PATH = "songPath";
	
	public static final int RENAME_ALBUM = 0;
	public static final int DELETE_ALBUM = 1;
	
	public static final String ABOUT_DIALOG_TAG = "tagAboutDialog";
	
    public static final String AUTO_COMPLETE_SETTINGS = "autoComplete";
    public static final String VIDEO_DOWNLOAD_QUEUE = "video_download_queue";
    public static final String AUTO_CACHE_SETTING = "auto_cache_setting";
    public static final String ADDITIONAL_CONTENT_SETTINGS = "addtional_settings";
    public static final String RESERVED_DISC_SPACE_SETTINGS = "reserved_disc_space_settings";
    public static final String DEFAULT_VIDEO_RESOLUTION = "def_video_resolution";
	
	/**
	 * Shared by every caller for the life of the process; generateId adds the ids it records here.
	 */
	static List<UUID> idList = new LinkedList<UUID>();
	
	/**
	 * encodes list of strings to one stringa with comma-separated entries
	 * @param entryList - list to encode
	 * @return encoded string
	 */
	public static String encodeList(List<String> entryList) {
		// Adds a comma after each entry and then drops the last one, so ["a","b"] becomes "a,b,",
		// then "a,b"; a null or empty list gives "".
		StringBuilder builder = new StringBuilder();
		if (entryList != null && entryList.size() > 0) {
			for (String s : entryList) {
				builder.append(s).append(",");
			}
			// This stays inside the non-empty branch because deleteCharAt(-1) on an empty builder
			// would throw.
			builder.deleteCharAt(builder.length()-1);
		}
		return builder.toString();
	}
	
	/**
	 * Make a request to VK server 
	 * @param url - the URL of VK server
	 * @param method - method name
	 * @param params - parameters list
	 */
	public static VResponse openUrl(String url, String method, List<NameValuePair> params) throws IOException {
        String response = "";
        String errorStr = null;
        // Parameters are form-encoded as UTF-8 and put in the query string, so for method
        // "users.get" with uids=1 the URL ends "users.get?uids=1".
        UrlEncodedFormEntity postBody =  new UrlEncodedFormEntity(params, "UTF-8");
        String urlString = url + method + "?" + EntityUtils.toString(postBody);
        URL myurl = new URL(urlString);
    	HttpURLConnection conn= (HttpURLConnection)myurl.openConnection();
    	try {
    		// On 200 the body is the response, and if it starts with an error object it is also
    		// the error text; on 400 only the error stream is read and the response stays ""; any
    		// other code returns "" with a null error.
    		if(conn.getResponseCode() == 200) {
    			response = read(conn.getInputStream());
    			if (response.startsWith("{\"error\":{"))
    				errorStr = response;
	    	} else if(conn.getResponseCode() == 400) {
	    		errorStr = read(conn.getErrorStream());
	    	}
    	} catch (FileNotFoundException e) {
    		// getInputStream throws FileNotFoundException for some failing replies, so the error
    		// stream is read instead.
    		errorStr = read(conn.getErrorStream());
    	}
        return new VResponse(response, errorStr);
    }
	
	/**
	 * Joins all lines with no separators, using a 1000-character buffer, and closes the stream
	 * after the last line.
	 */
	public static String read(InputStream in) throws IOException {
		StringBuilder builder = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		String oneLine = r.readLine();
		while (oneLine != null) {
			builder.append(oneLine);
			oneLine = r.readLine();
		}
		in.close();
		return builder.toString();
	}
	
	public static String calculateSig(String uid, List<NameValuePair> params, String secret) {
		// The caller's list is sorted in place by parameter name, so its order changes after this
		// call.
		Collections.sort(params, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair first, NameValuePair second) {
				return first.getName().compareTo(second.getName());
			} 
		});

		// For uid "1", pairs b=2 and a=1, and secret "s", the signed text is "1a=1b=2s", which is
		// then hashed.
		StringBuilder string = new StringBuilder(uid);
		for (NameValuePair key : params) {
			if (key.getName() == null || key.getValue() == "")
				continue;
			string.append(key.getName()).append("=").append(key.getValue());
		}
		string.append(secret);
		return md5(string.toString());
	}

	public static String md5(String arg) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			md.update(arg.getBytes());
			
			byte[] messageDigest = md.digest();
			
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				// The mask stops sign extension: byte -1 becomes "ff", and byte 5 becomes "5" and
				// is padded to "05", so the result is always 32 hex digits.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
	        }
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable.
		return "";
	}
	
	public static boolean isCorrectUrl(String url) {
		MediaPlayer mediaPlayer = null;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(url);
			// prepare is synchronous and blocks until the source is ready or fails; any exception
			// makes the result false.
			mediaPlayer.prepare();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The player is released on both success and failure, so no player outlives the check.
			if (mediaPlayer != null)
				mediaPlayer.release();
		}
		return false;
	}
	
    public static String generateId() {
    	// Returns a random UUID as a string; a UUID not already in idList is recorded there.
    	UUID id = UUID.randomUUID();
    	if (idList.contains(id)) {
    		id = UUID.randomUUID();
    	} else
    		idList.add(id);
    	return id.toString();
    }
}
