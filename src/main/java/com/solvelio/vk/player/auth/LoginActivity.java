/*
 * Entry screen that decides between logging in and going straight to the player. onCreate ends the
 * process when started with the extra exit=true. It starts AudioService when no instance exists
 * and no old-cache media are found. With no stored token, it clears cookies and starts the
 * LoginWebView flow. With a token, it first moves old cached media in a background task behind a
 * progress dialog, then opens the media activity. The field pd is shared between onCreate and that
 * task so onPostExecute can dismiss the dialog.
 */
package com.solvelio.vk.player.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.api.auth.LoginWebView;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.util.LogUtil;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.flurry.android.FlurryAgent;

import java.io.File;

/**
 * It's LoginActivity activity of the application
 */

public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";
	private ProgressDialog pd;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "[onCreate]");

		// System.exit does not return, so nothing after it runs when the extra is set.
		if (getIntent() != null && getIntent().getBooleanExtra("exit", false)) {
			finish();
			System.exit(0);
		}

		// The service is started here only when no instance exists and no media wait in the old
		// cache.
		if (AudioService.getAudioPlayerService() == null && !isMediaInCache())
			startService(new Intent(this, AudioService.class));

		// The layout must be set before findViewById(R.id.login) below.
		setContentView(R.layout.view_login);

		// getting access token from VSessionStore, if it is empty we should
		// re-authorize
		if (!VSessionStore.isValidSession(this)) {
			// clear stored cookies before the login procedure

			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();

			// redirects user to the web-view in LoginWebView class

			LoginWebView webView = (LoginWebView) findViewById(R.id.login);
			webView.setVkWebViewClient();
		}
		// if we already have an access token, start player activity
		else {

			if (isMediaInCache()) {
				pd = new ProgressDialog(this);
				String pdMoveFromCacheMessage = (String) getApplicationContext().getText(R.string.sMoveFromCache);
				pd.setTitle(R.string.sPleaseWait);
				pd.setMessage(pdMoveFromCacheMessage);
				pd.show();
				// The move runs off the main thread, and startMediaActivity waits for
				// onPostExecute.
				new replaceFromCacheTask().execute();
			} else {
				startMediaActivity();
			}
			// The analytics session starts only on the token path; onKeyDown ends it on back.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	}

	class replaceFromCacheTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			File cachedPath = new File(LocalDataProvider
					.createOldCacheDirectory(getApplicationContext())
					.getAbsolutePath());
			File storagePath = new File(LocalDataProvider
					.createCacheDirectory(getApplicationContext())
					.getAbsolutePath());

			if (cachedPath != null) {

				File[] filenames = cachedPath.listFiles();

				for (File tmpf : filenames) {
					// The same name filter as isMediaInCache: "song.mp3" or a folder named
					// "audio_files" is moved, while "cover.jpg" stays behind.
					if ((tmpf.getName().endsWith(".mp3"))
							|| (tmpf.getName().endsWith(".da0"))
							|| (tmpf.getName().endsWith(".da1"))
							|| (tmpf.getName().endsWith(".mp4"))
							|| (tmpf.getName().equals("audio_files")) ||
							(tmpf.getName().equals("video_files"))) {
						// Each entry is renamed into storagePath under the same name, so a
						// directory such as audio_files moves together with its contents.
						tmpf.renameTo(new File(storagePath + "/"
								+ tmpf.getName()));
					}
				}
			} else {
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}

			// Runs on the main thread once every matching entry has been handled.
			startMediaActivity();
		}
	}


	/**
	 * Checks whether the old cache directory still holds media files
	 */
	private boolean isMediaInCache() {
		// Becomes true on the first matching name and stays false when the old directory is null
		// or holds no match.
		boolean result = false;
		if (LocalDataProvider
				.createOldCacheDirectory(this.getApplicationContext()) != null) {
			File fileList = new File(LocalDataProvider
					.createOldCacheDirectory(this.getApplicationContext())
					.getAbsolutePath());
			if (fileList != null) {
				File[] fileNames = fileList.listFiles();

				for (File tmpf : fileNames) {
					if ((tmpf.getName().endsWith(".mp3"))
							|| (tmpf.getName().endsWith(".da0"))
							|| (tmpf.getName().endsWith(".da1"))
							|| (tmpf.getName().endsWith(".mp4"))
							|| (tmpf.getName().equals("audio_files")) ||
							(tmpf.getName().equals("video_files")))
						return true;
				}
			}
		}
		return result;
	}

	/**
	 * Any running instance of the chosen media activity is finished before a fresh one starts.
	 * This activity then finishes, so back does not return to the login screen.
	 */
	private void startMediaActivity() {
		if (!getResources().getBoolean(R.bool.is_big)) {
			if (MyMediaActivity.getMyMediaActivity() != null)
				MyMediaActivity.getMyMediaActivity().finish();
			Intent intent = new Intent(this
					.getApplicationContext(),
					MyMediaActivity.class);
            startActivity(intent);
            finish();
		} else {
			if (MyBigMediaActivity.getMyBigMediaActivity() != null)
				MyBigMediaActivity.getMyBigMediaActivity().finish();
			Intent intent = new Intent(this
					.getApplicationContext(),
					MyBigMediaActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the analytics session and closes this screen; returning true consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			FlurryAgent.onEndSession(this);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onStart() {
		LogUtil.d("LoginActivity", "[onStart]");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		LogUtil.d("LoginActivity", "[onRestart]");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		LogUtil.d("LoginActivity", "[onResume]");
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogUtil.d("LoginActivity", "[onPause]");
		super.onPause();
	}

	@Override
	protected void onStop() {
		LogUtil.d("LoginActivity", "[onStop]");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogUtil.d("LoginActivity", "[onDestroy]");
		super.onDestroy();
	}

}
