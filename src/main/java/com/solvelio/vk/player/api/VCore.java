/*
 * Holds the VK access token and user id for a session and sends API calls through Util.openUrl
 * after adding the format, version and token parameters.
 */
package com.solvelio.vk.player.api;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VCore {

	/**
	 * Can be overridden with the system property "vk.api.uri".
	 */
	public static final String API_URI = System.getProperty("vk.api.uri", "https://api.vk.com/method/");
	
	private static final String API_URI_HTTP = "http://api.vk.com/api.php";
	
	private String mAccessToken;
	private long mUserId;

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getUserId() {
		return mUserId;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public void setUserId(long id) {
		mUserId = id;
	}

	public boolean isSessionValid()  {
		// Only checks that a token is set; the token is not checked against the server.
		return (getAccessToken() != null);
	}

	public VResponse request(String apiMethod, List<NameValuePair> params) throws IOException, ApiException {
		// These pairs are added to the caller's list, so reusing that list for another request
		// adds them a second time.
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("v", "4"));
		params.add(new BasicNameValuePair("access_token", getAccessToken()));
		return Util.openUrl(API_URI, apiMethod, params);
	}
	
	public void clear() {
		// Leaves the object in the state that isSessionValid reports as invalid.
		setAccessToken(null);
		setUserId(0);
	}
}
