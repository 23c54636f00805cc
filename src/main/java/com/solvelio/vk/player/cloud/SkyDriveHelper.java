/*
 * Browses a SkyDrive account by sending intents to the service bound to the MS_SKY_DRIVE action,
 * with replies arriving on a DetachableResultReceiver. Sign-in asks for a token directly, which
 * comes back as TOKEN_ACCEPTED. The root is listed without signing in again whenever a token is
 * stored. openFolder loads the token from preferences and opens the sign-in screen when there is
 * none, and a listing reply carrying an expired-token error reopens it too. Folder replies become
 * CloudItems for the listener, while a stack of folder ids records forward moves for goUp.
 */
package com.solvelio.vk.player.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.app.VkPlayerApp;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.model.CloudItem;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.activities.CloudAuthActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveHelper implements ICloudStorage, DetachableResultReceiver.Receiver {
	
	private static final String SKY_DRIVE_TOKEN_KEY = "skydrive.token";
	
	public static final String SKY_DRIVE_ROOT = "me/skydrive";
	
	private static final String SUFFIX_FOR_MOBILE = "display=touch";
	
	private static final String CLIENT_ID = "client_id=YOUR_LIVE_CLIENT_ID";
	
	private static final String RESPONSE_TYPE = "response_type=token";
	
	private static final String AUTH_URI = "https://login.live.com/oauth20_authorize.srf?";
	
	private static final String REDIRECT_URI = "redirect_uri=https://login.live.com/oauth20_desktop.srf"; 
	
	private static final String SCOPE = "scope=wl.signin%20wl.basic%20wl.offline_access%20wl.skydrive_update";
	
	private Context mContext = VkPlayerApp.getAppContext();
	
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	
	private ICloudResultListener mCloudActivity;
	
	private SharedPreferences sp;
	
	private String token, currentLocation;
	
	private Stack<String> paths;
	
	/**
	 * Asks for a token response rather than a code, which matches the TOKEN_ACCEPTED branch that
	 * reads cloud.token.
	 */
	private static final String AUTH_REQUEST_STR = AUTH_URI + CLIENT_ID + "&" + SCOPE + "&" + RESPONSE_TYPE + "&" +
			REDIRECT_URI + "&" + SUFFIX_FOR_MOBILE;
	
	public SkyDriveHelper() {
		mReceiver.setReceiver(this);
		sp = mContext.getSharedPreferences(CloudStorageProvider.TOKEN_STORAGE_FILE, Context.MODE_PRIVATE);
		
		paths = new Stack<String>();
	}
	

	@Override
	public void getRootFolder() {
		// Clearing first makes the root the bottom of the history. The forward flag has no effect
		// for the root path.
		paths.clear();
		openFolder(SKY_DRIVE_ROOT, true);
	}
	
	@Override
	public void downloadAudio(String id, String localPath) {
		Intent i = new Intent("com.solvelio.vk.player.intent.action.MS_SKY_DRIVE");
		i.setPackage(mContext.getPackageName());
		i.putExtra("cloud.method", CloudActionList.GET_FILE);
		i.putExtra("cloud.file", id);
		i.putExtra("cloud.localpath", localPath);
		i.putExtra("cloud.token", token);
		i.putExtra("cloud.localpath", localPath);
		i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_CLOUD", mReceiver);
		mContext.startService(i);
	}

	@Override
	public void uploadAudio() {
		
	}

	@Override
	public void removeAudio() {
		
	}

	@Override
	public void getAvailableSpace() {
		// The free-space reply has no handler in onReceiveResult, whose switch acts only on
		// GET_FOLDER.
		Intent i = new Intent("com.solvelio.vk.player.intent.action.MS_SKY_DRIVE");
		i.setPackage(mContext.getPackageName());
		i.putExtra("cloud.method", CloudActionList.GET_FREE_SPACE);
		i.putExtra("cloud.token", token);
		i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_CLOUD", mReceiver);
		mContext.startService(i);
	}
	
	private void startAuthActivity(){
		Intent i = new Intent(mContext, CloudAuthActivity.class);
		i.putExtra(CloudStorageProvider.CLOUD_AUTH_RECEIVER, mReceiver);
		i.putExtra(CloudStorageProvider.AUTH_KEY, AUTH_REQUEST_STR);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultCode == CloudStorageProvider.TOKEN_ACCEPTED) {
			// The token is stored in preferences, where isTokenAvailable looks whenever the field
			// is null, before the root is listed.
			token = resultData.getString("cloud.token");
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(SKY_DRIVE_TOKEN_KEY, token);
			ed.commit();
			getRootFolder();
		} else if (resultCode == VQuickService.STATUS_FINISHED) {
			// Result of a cloud service request
			CloudActionList action = (CloudActionList) resultData.getSerializable("cloud.method");
			// The folder and the direction come back in the reply, so each listing says what it
			// shows and how it was reached.
			boolean forward = resultData.getBoolean("cloud.forward");
			switch (action) {
				case GET_FOLDER:			
					String response = resultData.getString("cloud.data");
					String path = resultData.getString("cloud.folder");
					parseJsonList(response, path, forward);
					break;
				default:
					break;
			}
		}
	}
	
	private void parseJsonList(String data, String path, boolean forward) {
		// Errors are checked first, so an error object never reaches the "data" lookup.
		if (isError(data)) {
			parseError(data);
		} else {
			try {
				JSONArray jsonArray = new JSONObject(data).getJSONArray("data");
				List<CloudItem> skyDriveItems = new ArrayList<CloudItem>();
				skyDriveItems.add(new CloudItem("../", "back", CloudItem.CloudItemType.UpFolder, "root", this));
				int arrayLength = jsonArray.length();
				for (int i = 0; i < arrayLength; i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					String type = obj.getString("type");
					CloudItem.CloudItemType ourType = null;
					
					// Only "folder" and "audio" entries are kept. Each stores its description as
					// the second argument and its id as the fourth.
					if (type.equals("folder")) {
						ourType = CloudItem.CloudItemType.Folder;
					} else if (type.equals("audio")) {
						ourType = CloudItem.CloudItemType.MediaFile;
					}
					
					if (ourType != null) {
						CloudItem item = new CloudItem(obj.getString("name"), obj.getString("description"), ourType,
								obj.getString("id"), this);	
						skyDriveItems.add(item);
					}					
				}
				if (mCloudActivity != null) {
					mCloudActivity.onListReceived(this, skyDriveItems);
					// From the root, entering A then B pushes the root, then A. goUp pops A and
					// lists it backward without pushing, and once the stack is empty goUp hands
					// off to the listener's root view. Without a listener the list is dropped and
					// nothing changes.
					if (!path.equals(SKY_DRIVE_ROOT)) {
						if (forward)
							paths.push(currentLocation);
					}
					currentLocation = path;
				}
			}
			catch (JSONException e) {
				Toast.makeText(mContext, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * A reply is an error when its object has an "error" member; a listing whose items name
	 * "error" is not.
	 */
	private static boolean isError(String data) {
		try {
			return new JSONObject(data).has("error");
		} catch (JSONException e) {
			return false;
		}
	}

	private void parseError(String data) {
		try {
			// Only an error code naming both "token" and "expired" restarts sign-in. Any other
			// well-formed error is ignored, and a malformed one shows a failure toast.
			String errorCode = new JSONObject(data).getJSONObject("error").getString("code");
			if (errorCode.contains("token") && errorCode.contains("expired"))
				startAuthActivity();
		} catch (JSONException e) {
			Toast.makeText(mContext, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	public void registerObserver(ICloudResultListener observer) {
		mCloudActivity = observer;
	}

	/**
	 * Falls back to the stored token only when the field is null. An empty result opens sign-in
	 * and blocks the request, and the TOKEN_ACCEPTED branch later lists the root.
	 */
	private boolean isTokenAvailable() {
		if (token == null)
			token = sp.getString(SKY_DRIVE_TOKEN_KEY, "");
		if (token.equals("")) {
			startAuthActivity();
			return false;
		}
		return true;
	}

	@Override
	public void openItem(CloudItem item) {
		// Media files and other types do nothing here; only folders and the up entry move.
		switch (item.getType()) {
			case Folder:
				openFolder(item.getPath(), true);
				break;
			case UpFolder:
				goUp();				
				break;
			default:
				break;
		}	
	}
	
	@Override
	public void goUp() {
		if (paths.empty()) {
			// Root folder
			if (mCloudActivity != null)
				mCloudActivity.openRootFolder();
		} else 
			openFolder(paths.pop(), false);
	}

	/**
	 * With no token no request is sent and the requested path is not remembered, so after sign-in
	 * the root is listed instead.
	 */
	private void openFolder(String path, boolean forward) {
		if (isTokenAvailable()) {
			Intent i = new Intent("com.solvelio.vk.player.intent.action.MS_SKY_DRIVE");
			i.setPackage(mContext.getPackageName());
			i.putExtra("cloud.method", CloudActionList.GET_FOLDER);
			i.putExtra("cloud.folder", path);
			i.putExtra("cloud.token", token);
			i.putExtra("cloud.forward", forward);
			i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_CLOUD", mReceiver);
			mContext.startService(i);
		}
	}

	@Override
	public String getCurrentPath() {
		return currentLocation;
	}
}
