/*
 * Drives a Dropbox account by sending intents to an in-app service and taking the answers on a
 * DetachableResultReceiver. getRootFolder opens the sign-in screen. When a code comes back with
 * CODE_ACCEPTED, requestToken sends it with the client credentials, and a STATUS_FINISHED reply
 * holding access_token is saved to the shared token preferences and triggers a listing of "/".
 * Folder listings come back the same way and become CloudItems for the listener. Folder and file
 * requests carry whatever token the last exchange stored.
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

/**
 * Dropbox helper. Authorization asks for a code in CloudAuthActivity, and requestToken then passes
 * that code to the service bound to the DROPBOX action. The token it gets back is stored and lists
 * the root; folder history is kept as a stack of paths, as in SkyDriveHelper.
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
	
	/**
	 * The Handler is created together with the helper, so results are delivered on that thread's
	 * looper. The same receiver goes into every service intent and into the sign-in activity.
	 */
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	
	private SharedPreferences sp;
	
	private ICloudResultListener mCloudActivity;
	
	private String code;
	
	private String token, currentLocation;
	
	private Stack<String> paths;
	
	private static final String DROPBOX_ROOT = "/";
	
	public DropBoxHelper() {
		mReceiver.setReceiver(this);
		sp = mContext.getSharedPreferences(CloudStorageProvider.TOKEN_STORAGE_FILE, Context.MODE_PRIVATE);
		paths = new Stack<String>();
	}
	
	@Override
	public void downloadAudio(String id, String localPath) {
		Intent i = request(CloudActionList.GET_FILE);
		i.putExtra("cloud.file", id);
		i.putExtra("cloud.localpath", localPath);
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
		
	}
	
	private void startAuthActivity(){
		Intent i = new Intent(mContext, CloudAuthActivity.class);
		// The activity gets the receiver itself, so whatever it sends back reaches
		// onReceiveResult. The new-task flag is needed because an application context, not an
		// activity, starts it.
		i.putExtra(CloudStorageProvider.CLOUD_AUTH_RECEIVER, mReceiver);
		i.putExtra(CloudStorageProvider.AUTH_KEY, AUTH_REQUEST_STR);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultCode == CloudStorageProvider.CODE_ACCEPTED) {
			code = resultData.getString("code");
			requestToken();
		} else if (resultCode == VQuickService.STATUS_FINISHED) {
			// Result of a cloud service request
			CloudActionList action = (CloudActionList) resultData.getSerializable("cloud.method");
			String response = resultData.getString("cloud.data");
			// A reply whose object has an "error" member is routed to parseError.
			if (isError(response)) {
				parseError(response);
			} else {
				switch (action) {
				case REQUEST_ACCESS_TOKEN:
					try {
						token = new JSONObject(response).getString("access_token");
						sp.edit().putString(DROPBOX_TOKEN_KEY, token).commit();
						// A fresh token restarts navigation: history is cleared and "/" is listed
						// as a forward step, which pushes nothing because it is the root.
						paths.clear();
						openFolder(DROPBOX_ROOT, true);
					} catch (JSONException e) {
						Toast.makeText(mContext, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
					}
					break;
				case GET_FOLDER:
					// The folder and the direction come back in the reply, so each listing says
					// which folder it shows and how it was reached.
					parseJsonList(response, resultData.getString("cloud.folder"), resultData.getBoolean("cloud.forward"));
					break;
				case GET_FREE_SPACE:
					break;
				default:
					break;
				}	
			}
		}
	}
	
	private static boolean isError(String response) {
		try {
			// Text that is not a JSON object counts as no error and is left to the normal parsing.
			return new JSONObject(response).has("error");
		} catch (JSONException e) {
			return false;
		}
	}

	private void parseError(String response) {
	}
	
	public void requestToken() {
		// Unlike request, this intent carries no token, only the code and the client credentials
		// for the exchange.
		Intent i = new Intent("com.solvelio.vk.player.intent.action.DROPBOX");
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
		startAuthActivity();
	}

	private boolean isTokenAvailable() {
		return false;
	}

	/**
	 * Lists "../" first, then folders and audio files; the history changes as in SkyDriveHelper.
	 */
	private void parseJsonList(String data, String path, boolean forward) {
		try {
			JSONArray jsonArray = new JSONObject(data).getJSONArray("contents");
			List<CloudItem> items = new ArrayList<CloudItem>();
			items.add(new CloudItem("../", "back", CloudItem.CloudItemType.UpFolder, "root", this));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String itemPath = obj.getString("path");
				// The name is the text after the last '/' of the path, so "/Music/a.mp3" gives
				// "a.mp3". Entries that are neither folders nor audio by mime type are dropped.
				String name = itemPath.substring(itemPath.lastIndexOf('/') + 1);
				if (obj.getBoolean("is_dir"))
					items.add(new CloudItem(name, itemPath, CloudItem.CloudItemType.Folder, itemPath, this));
				else if (obj.optString("mime_type").startsWith("audio/"))
					items.add(new CloudItem(name, itemPath, CloudItem.CloudItemType.MediaFile, itemPath, this));
			}
			// Without a listener the list is discarded, and neither the history nor the current
			// location changes.
			if (mCloudActivity != null) {
				mCloudActivity.onListReceived(this, items);
				// A forward move into a non-root folder pushes the folder being left. After "/",
				// "/Music" and "/Music/Rock" the stack holds "/" and "/Music". Each goUp pops one
				// without pushing, and a goUp on an empty stack hands off to the listener's root
				// view.
				if (!path.equals(DROPBOX_ROOT) && forward)
					paths.push(currentLocation);
				currentLocation = path;
			}
		} catch (JSONException e) {
			// A reply lacking "contents", or with entries missing "path" or "is_dir", shows a
			// failure toast and lists nothing.
			Toast.makeText(mContext, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
		}
	}

	private void openFolder(String path, boolean forward) {
		Intent i = request(CloudActionList.GET_FOLDER);
		i.putExtra("cloud.folder", path);
		i.putExtra("cloud.forward", forward);
		mContext.startService(i);
	}

	/**
	 * Used by folder and file requests. Each carries the token from the last exchange, which is
	 * null before the first one succeeds.
	 */
	private Intent request(CloudActionList method) {
		Intent i = new Intent("com.solvelio.vk.player.intent.action.DROPBOX");
		i.setPackage(mContext.getPackageName());
		i.putExtra("cloud.method", method);
		i.putExtra("cloud.token", token);
		i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_CLOUD", mReceiver);
		return i;
	}

	@Override
	public void openItem(CloudItem item) {
		if (item.getType() == CloudItem.CloudItemType.Folder)
			openFolder(item.getPath(), true);
		else if (item.getType() == CloudItem.CloudItemType.UpFolder)
			goUp();
	}

	@Override
	public void registerObserver(ICloudResultListener observer) {
		mCloudActivity = observer;
	}
	
	@Override
	public void goUp() {
		if (paths.empty()) {
			if (mCloudActivity != null)
				mCloudActivity.openRootFolder();
		} else
			openFolder(paths.pop(), false);
	}

	@Override
	public String getCurrentPath() {
		return currentLocation;
	}
}
