/*
 * Persists the VK login session in one private SharedPreferences file named by KEY, which every
 * method here shares. parseSession writes each key=value pair from a redirect URL's fragment into
 * that file. restore, isValidSession, getUserId and getAccessToken read access_token and user_id
 * back from it. clear empties the file, removes all WebView cookies and, when external storage is
 * mounted, deletes the files under the external cache directory. parseError reads the query part
 * of an error redirect into a Bundle.
 */
package com.solvelio.vk.player.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class VSessionStore {
	/**
	 * Name of the preferences file; parseSession stores keys here that the other methods read by
	 * name.
	 */
	private static final String KEY = "m-session";
    public static boolean restore(VCore session, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // A missing token is passed on as null, and a missing user_id as 0 from getUserId; the
        // result is whatever VCore.isSessionValid decides from them.
        session.setAccessToken(savedSession.getString("access_token", null));;
        session.setUserId(getUserId(context));
        return session.isSessionValid();
    }
    
    public static boolean isValidSession(Context context) {
    	String accessToken = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString("access_token", null);
    	
    	// Only the presence of a stored token is checked, not its content or expiry.
    	if (accessToken == null)
    		return false;
    	else
    		return true;
    }
    
    public static void parseSession(String url, Context context) throws Exception {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // With no '#', index is -1, so substring(0) decodes the whole URL.
        int index = url.indexOf("#");
        // Decoding happens before splitting, so an encoded '&' or '=' inside a value also acts as
        // a separator. Trace: "...blank.html#access_token=abc&user_id=42" gives the pairs
        // access_token=abc and user_id=42.
        String arg_list = URLDecoder.decode(url.substring(index+1, url.length()));
        String[] args = arg_list.split("&");
        for (String arg : args) {
            String[] param = arg.split("=");
            // A part with nothing after its '=' throws before commit, so no pair from this URL is
            // saved.
            if (param.length <= 1) {
                Map<String, String > payload = new HashMap<String, String>();
                // the fragment carries the access token, so it is not reported
                payload.put("url", index >= 0 ? url.substring(0, index) : url);
                FlurryAgent.logEvent("VSession invalid url", payload);
                throw new Exception("Invalid URL");
            }
            // Values are stored as strings; a key repeated in the URL keeps its last value.
            editor.putString(param[0], param[1]);
        }
        editor.commit();
    }
    
    /**
     * Reads the pairs after '?'; "error=access_denied&error_description=User%2Bdenied" gives
     * error="access_denied" and error_description="User denied". Only %2B is decoded here.
     */
    public static Bundle parseError(String url) {
        Bundle bundle = new Bundle();
        int index = url.indexOf("?");
        String arg_list = url.substring(index+1, url.length());
        String[] args = arg_list.split("&");
        for (String arg : args) {
            String[] param = arg.split("=");
            bundle.putString(param[0], param[1].replaceAll("%2B", " "));
        }
        return bundle;
    }
    
    public static long getUserId(Context context) {
        // The stored value is read twice. A stored value that is not a number makes Long.parseLong
        // throw NumberFormatException.
        return (context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString("user_id", null) != null)
        		? Long.parseLong(context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString("user_id", null)) : 0;
    }
    
    public static void clear(Context context) {
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
    		CookieSyncManager.createInstance(context);
    	    CookieManager cookieManager =  CookieManager.getInstance();
    	    cookieManager.removeAllCookie();

    	    // The cache is touched only when external storage is mounted.
    	    if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
    	    	deleteCache(context);
    	    }
    }
    
    public static void deleteCache(Context context) {
        // Any exception is swallowed, so a failure here does not reach clear.
        try {
        	File dir = context.getExternalCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {}
    }

    /**
     * Recurses into each child before acting on dir itself. For a cache holding a/b.mp3, the call
     * for a deletes b.mp3 and leaves a in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // only files are deleted, directories are kept
        if (!dir.isDirectory()) {
            dir.delete();
        }
        return true;
    }
    
    /**
     * Returns the same stored value that isValidSession tests for null.
     */
    public static String getAccessToken(Context pContext){
    	return pContext.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString("access_token", null);
    }
}
