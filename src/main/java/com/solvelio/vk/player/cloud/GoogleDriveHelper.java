package com.solvelio.vk.player.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.solvelio.vk.player.core.app.VkPlayerApp;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.model.CloudItem;
import com.solvelio.vk.player.views.activities.CloudAuthActivity;

/**
 * Google Drive helper. Only the authorization URL and its launcher exist; every ICloudStorage
 * method is empty, and getCurrentPath returns null.
 */
public class GoogleDriveHelper implements ICloudStorage, DetachableResultReceiver.Receiver {
	
	private static final String CLIENT_ID = "client_id=YOUR_GOOGLE_CLIENT_ID";
	private static final String SUFFIX_FOR_MOBILE = "display=touch";
	private static final String ACCESS_TYPE = "access_type=offline";
	private static final String RESPONSE_TYPE = "response_type=code";
	private static final String AUTH_URI = "https://accounts.google.com/o/oauth2/auth?";
	private static final String REDIRECT_URI = "redirect_uri=http://localhost"; 
	private static final String SCOPE = "scope=openid%20profile%20https://www.googleapis.com/auth/drive";
	
	private Context mContext = VkPlayerApp.getAppContext();
	
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	
	/**
	 * Only "&" separators are added, since each constant already has its "name=" prefix.
	 * access_type=offline asks Google to issue a refresh token along with the code.
	 */
	private static final String AUTH_REQUEST_STR = AUTH_URI + CLIENT_ID + "&" + RESPONSE_TYPE + "&" + SCOPE + "&" +
			REDIRECT_URI + "&" + SUFFIX_FOR_MOBILE + "&" + ACCESS_TYPE;
	
	public GoogleDriveHelper() {
		// Routes results delivered to the receiver back to this helper.
		mReceiver.setReceiver(this);
	}
	
	@Override
	public void downloadAudio(String id, String localPath) {}
	@Override
	public void uploadAudio() {}
	@Override
	public void removeAudio() {}
	@Override
	public void getAvailableSpace() {}
	
	private void startAuthActivity(){
		Intent i = new Intent(mContext, CloudAuthActivity.class);
		i.putExtra(CloudStorageProvider.CLOUD_AUTH_RECEIVER, mReceiver);
		i.putExtra(CloudStorageProvider.AUTH_KEY, AUTH_REQUEST_STR);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {}

	@Override
	public void getRootFolder() {}

	private boolean isTokenAvailable() {
		return false;
	}

	@Override
	public void openItem(CloudItem item) {}

	@Override
	public void registerObserver(ICloudResultListener observer) {}
	
	@Override
	public void goUp() {}

	@Override
	public String getCurrentPath() {
		return null;
	}

}
