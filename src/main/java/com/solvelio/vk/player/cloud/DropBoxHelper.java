package com.solvelio.vk.player.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.solvelio.vk.player.core.app.VkPlayerApp;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.model.CloudItem;
import com.solvelio.vk.player.views.activities.CloudAuthActivity;

import java.util.Stack;

/**
 * Dropbox helper. Authorization asks for a code in CloudAuthActivity, and requestToken then passes
 * that code to the service bound to the DROPBOX action. Listing and navigation are not
 * implemented.
 */
public class DropBoxHelper implements ICloudStorage, DetachableResultReceiver.Receiver {
	
	private static final String DROPBOX_TOKEN_KEY = "dropbox.token";
	
	private static final String CLIENT_ID = "YOUR_DROPBOX_CLIENT_ID";
	
	private static final String CLIENT_SECRET = "YOUR_DROPBOX_CLIENT_SECRET";
	
	private static final String RESPONSE_TYPE = "response_type=code";
	
	private static final String AUTH_URI = "https://www.dropbox.com/1/oauth2/authorize?";
	
	private static final String REDIRECT_URI = "redirect_uri=http://localhost"; 
	
	private static final String AUTH_REQUEST_STR = AUTH_URI + RESPONSE_TYPE + "&client_id=" + CLIENT_ID + "&" + REDIRECT_URI;
	
	private Context mContext = VkPlayerApp.getAppContext();
	
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	
	private SharedPreferences sp;
	
	private ICloudResultListener mCloudActivity;
	
	private String code;
	
	private Stack<String> pathes;
	
	public DropBoxHelper() {
		mReceiver.setReceiver(this);
		sp = mContext.getSharedPreferences(CloudStorageProvider.TOKEN_STORAGE_FILE, Context.MODE_PRIVATE);
		pathes = new Stack<String>();
	}
	
	@Override
	public void downloadAudio(String id, String localPath) {
		
	}

	@Override
	public void uploadAudio() {
		
	}

	@Override
	public void removeAudio() {
		
	}

	@Override
	public void getAvailableSpace() {
		
	}
	
	private void startAuthActivity(){
		Intent i = new Intent(mContext, CloudAuthActivity.class);
		i.putExtra(CloudStorageProvider.CLOUD_AUTH_RECEIVER, mReceiver);
		i.putExtra(CloudStorageProvider.AUTH_KEY, AUTH_REQUEST_STR);
		// mContext is the application context, not an Activity, and starting an activity from it
		// requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The authorization activity returns the code under CODE_ACCEPTED, and the token exchange
		// starts at once.
		if (resultCode == CloudStorageProvider.CODE_ACCEPTED) {
			code = resultData.getString("code");
			requestToken();
		} else if (resultCode == 3) {
			// Result of a cloud service request
			CloudActionList action = (CloudActionList) resultData.getSerializable("cloud.method");
			String response = resultData.getString("cloud.data");
			// Plain substring test: any response text containing "error" is routed to parseError.
			if (response.contains("error")) {
				parseError(response);
			} else {
				switch (action) {
				case REQUEST_ACCESS_TOKEN:
					break;
				case GET_FREE_SPACE:
					break;
				default:
					break;
				}	
			}
		}
	}
	
	private void parseError(String response) {
	}
	
	public void requestToken() {
		Intent i = new Intent("com.solvelio.vk.player.intent.action.DROPBOX");
		// Limits the implicit intent to this app's own package. Android refuses to start a service
		// from an implicit intent without it.
		i.setPackage(mContext.getPackageName());
		i.putExtra("cloud.method", CloudActionList.REQUEST_ACCESS_TOKEN);
		i.putExtra("cloud.code", code);
		i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_CLOUD", mReceiver);
		i.putExtra("cloud.clientid", CLIENT_ID);
		i.putExtra("cloud.clientsecret", CLIENT_SECRET);
		mContext.startService(i);
	}

	@Override
	public void getRootFolder() {
		// Always starts authorization; no stored token is read here.
		startAuthActivity();
	}

	private boolean isTokenAvailable() {
		return false;
	}

	@Override
	public void openItem(CloudItem item) {}

	@Override
	public void registerObserver(ICloudResultListener observer) {
		mCloudActivity = observer;
	}
	
	@Override
	public void goUp() {}

	@Override
	public String getCurrentPath() {
		return null;
	}
}
