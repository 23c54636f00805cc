/*
 * Turns a VK error response into a throwable. The constructor reads the body's "error" field as
 * text, parses that text again as JSON and keeps error_code and error_msg, so
 * {"error":{"error_code":7,"error_msg":"x"}} gives code 7 and message "x". If any step throws
 * JSONException, the code becomes 0 and the message "JSON parsing error". The second argument is
 * stored as is for getFullError.
 */
package com.solvelio.vk.player.api;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiException extends Throwable {
	
	private String mFullError;
	private String mMessage;
	private int mErrorCode;
	
	public ApiException(String arg, String fullError) {
		mFullError = fullError;
		processException(arg);
	}
	
	private void processException(String arg){
		try {
			JSONObject err = new JSONObject((new JSONObject(arg).getString("error")));
			setErrorCode(err.getInt("error_code"));
			setMessage(err.getString("error_msg"));
		} catch (JSONException e) {
			setErrorCode(0);
			setMessage("JSON parsing error");
		}
	}
	
	public String getFullError() {
		return mFullError;
	}
	
	public String getErrorMessage(Context context) {
		return getMessage();
	}
	
	private void processException(Context context) {
		Resources res = context.getResources();
        int id = res.getIdentifier("error_" + getErrorCode(), "string", context.getPackageName());
        setMessage(res.getString(id));
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}

	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
