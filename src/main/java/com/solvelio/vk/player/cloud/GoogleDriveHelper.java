/*
 * Browses a Google Drive account by sending intents to the in-app service bound to the
 * GOOGLE_DRIVE action, with answers arriving on a DetachableResultReceiver. The code exchange is
 * built inline in onReceiveResult from request, not by a separate method. Locations are named by
 * folder ids, starting at "root", and each folder reply is turned into CloudItems for the
 * listener. The token, current location and id stack are shared between these calls.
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
 * Google Drive helper. As in DropBoxHelper, the root asks for a code in CloudAuthActivity, the code
 * is exchanged for a token that is stored and lists the root, and folder history is a stack of ids.
 * Upload, remove and space queries do nothing.
 */
public class GoogleDriveHelper implements ICloudStorage, DetachableResultReceiver.Receiver {
	
	private static final String GOOGLE_DRIVE_TOKEN_KEY = "googledrive.token";
	private static final String CLIENT_KEY = "YOUR_GOOGLE_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
	private static final String GOOGLE_DRIVE_ROOT = "root";
	private static final String CLIENT_ID = "client_id=" + CLIENT_KEY;
	private static final String SUFFIX_FOR_MOBILE = "display=touch";
	private static final String ACCESS_TYPE = "access_type=offline";
	private static final String RESPONSE_TYPE = "response_type=code";
	private static final String AUTH_URI = "https://accounts.google.com/o/oauth2/auth?";
	private static final String REDIRECT_URI = "redirect_uri=http://localhost"; 
	private static final String SCOPE = "scope=openid%20profile%20https://www.googleapis.com/auth/drive";
	
	private Context mContext = VkPlayerApp.getAppContext();
	
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	
	private ICloudResultListener mCloudActivity;
	
	private SharedPreferences sp;
	
	private String token, currentLocation;
	
	private Stack<String> paths = new Stack<String>();
	
	/**
	 * The sign-in request asks for a code with offline access and the Drive scope. Its parts are
	 * joined with '&' after the base's '?'.
	 */
	private static final String AUTH_REQUEST_STR = AUTH_URI + CLIENT_ID + "&" + RESPONSE_TYPE + "&" + SCOPE + "&" +
			REDIRECT_URI + "&" + SUFFIX_FOR_MOBILE + "&" + ACCESS_TYPE;
	
	public GoogleDriveHelper() {
		mReceiver.setReceiver(this);
		sp = mContext.getSharedPreferences(CloudStorageProvider.TOKEN_STORAGE_FILE, Context.MODE_PRIVATE);
	}
	
	@Override
	public void downloadAudio(String id, String localPath) {
		Intent i = request(CloudActionList.GET_FILE);
		i.putExtra("cloud.file", id);
		i.putExtra("cloud.localpath", localPath);
		mContext.startService(i);
	}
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
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultCode == CloudStorageProvider.CODE_ACCEPTED) {
			// The exchange reuses request, so it also carries cloud.token: null on the first
			// sign-in, or the previous token on later ones.
			Intent i = request(CloudActionList.REQUEST_ACCESS_TOKEN);
			i.putExtra("cloud.code", resultData.getString("code"));
			i.putExtra("cloud.clientid", CLIENT_KEY);
			i.putExtra("cloud.clientsecret", CLIENT_SECRET);
			mContext.startService(i);
		} else if (resultCode == VQuickService.STATUS_FINISHED) {
			String response = resultData.getString("cloud.data");
			try {
				// Methods are compared by identity, which holds for enum constants. Replies for
				// other methods, such as GET_FILE, are ignored.
				if (resultData.getSerializable("cloud.method") == CloudActionList.REQUEST_ACCESS_TOKEN) {
					// A fresh token clears history and lists "root" forward, which pushes nothing
					// because the path is the root.
					token = new JSONObject(response).getString("access_token");
					sp.edit().putString(GOOGLE_DRIVE_TOKEN_KEY, token).commit();
					paths.clear();
					openFolder(GOOGLE_DRIVE_ROOT, true);
				} else if (resultData.getSerializable("cloud.method") == CloudActionList.GET_FOLDER)
					parseJsonList(response, resultData.getString("cloud.folder"), resultData.getBoolean("cloud.forward"));
			} catch (JSONException e) {
				Toast.makeText(mContext, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Lists "../" first, then folders and audio files; the history changes as in SkyDriveHelper.
	 */
	private void parseJsonList(String data, String path, boolean forward) throws JSONException {
		JSONArray jsonArray = new JSONObject(data).getJSONArray("items");
		List<CloudItem> items = new ArrayList<CloudItem>();
		// This entry's "root" path is never opened, because openItem turns every up entry into
		// goUp.
		items.add(new CloudItem("../", "back", CloudItem.CloudItemType.UpFolder, "root", this));
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			String mimeType = obj.getString("mimeType");
			// Folders are recognised by the Drive folder mime type, and other entries are kept
			// only with an audio mime type. Each stores its mime type as the second argument and
			// its id as the fourth.
			if (mimeType.equals("application/vnd.google-apps.folder"))
				items.add(new CloudItem(obj.getString("title"), mimeType, CloudItem.CloudItemType.Folder, obj.getString("id"), this));
			else if (mimeType.startsWith("audio/"))
				items.add(new CloudItem(obj.getString("title"), mimeType, CloudItem.CloudItemType.MediaFile, obj.getString("id"), this));
		}
		// History changes only when a listener received the list. From "root", entering ids A then
		// B pushes "root" then A. goUp pops A and reopens it backward without pushing, and an
		// empty stack hands control to the listener's root view.
		if (mCloudActivity != null) {
			mCloudActivity.onListReceived(this, items);
			if (!path.equals(GOOGLE_DRIVE_ROOT) && forward)
				paths.push(currentLocation);
			currentLocation = path;
		}
	}

	@Override
	public void getRootFolder() {
		// As in DropBoxHelper, every visit signs in again and the new token lists the root.
		startAuthActivity();
	}

	private void openFolder(String path, boolean forward) {
		Intent i = request(CloudActionList.GET_FOLDER);
		i.putExtra("cloud.folder", path);
		i.putExtra("cloud.forward", forward);
		mContext.startService(i);
	}

	/**
	 * Every request carries the token last stored, which stays null until the first exchange
	 * succeeds.
	 */
	private Intent request(CloudActionList method) {
		Intent i = new Intent("com.solvelio.vk.player.intent.action.GOOGLE_DRIVE");
		i.setPackage(mContext.getPackageName());
		i.putExtra("cloud.method", method);
		i.putExtra("cloud.token", token);
		i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_CLOUD", mReceiver);
		return i;
	}

	private boolean isTokenAvailable() {
		return false;
	}

	/**
	 * Media files are not handled here; only folders and the up entry change location.
	 */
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
