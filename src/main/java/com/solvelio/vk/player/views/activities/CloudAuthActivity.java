package com.solvelio.vk.player.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.cloud.CloudStorageProvider;

/**
 * <p>This class is responsible for the authorization of cloud components. It uses a WebView to get the token or authorization code from the source and passes it to the ResultReceiver given in the starting intent.</p>
 * 
 * */
public class CloudAuthActivity extends Activity {
	private WebView webView;
	private ResultReceiver mReceiver;
	
	private LinearLayout progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_auth_layout);
		webView = (WebView) findViewById(R.id.cloud_auth_webview);
		progressBar = (LinearLayout) findViewById(R.id.cloudAuthProgressBarLayout);
		
		webView.getSettings().setJavaScriptEnabled(true);
		CloudWebClient webClient = new CloudWebClient();
		webView.setWebViewClient(webClient);
		
		Intent intent = getIntent();
		// With no receiver, the token and code branches never match and only an error URL closes
		// the page.
		mReceiver = (ResultReceiver) intent.getParcelableExtra("cloud_auth_receiver");
		
		String authUrl = intent.getStringExtra("auth.str");
		webView.loadUrl(authUrl);
	}
	
	/**
	 * <p>This class overrides some default behaviors of the webview with the authorization page to send the received token or code to the result receiver</p> 
	 * */
	class CloudWebClient extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Decodes first so that encoded parameter names still match.
			String newUrl = Uri.decode(url);
			
			// access_token is checked before code and both before error, so a URL carrying several
			// of these reports only the first. code must be a parameter of its own (after '?', '&'
			// or '#'), so a page whose parameter name merely ends in "code" is not taken for it.
			if (newUrl.contains("access_token=") && mReceiver != null) {
				// Takes the value up to the next '&'. For example,
				// "...#access_token=abc&expires_in=3600" gives "abc".
				String token = newUrl.split("access_token=")[1].split("&")[0];
				Bundle bundle = new Bundle();
				bundle.putString("cloud.token", token);
				mReceiver.send(CloudStorageProvider.TOKEN_ACCEPTED, bundle);
				finish();
				return true;
			} else if (newUrl.matches(".*[?&#]code=.*") && mReceiver != null) {
				String code = newUrl.split("[?&#]code=")[1].split("&")[0];
				Bundle bundle = new Bundle();
				bundle.putString("code", code);
				mReceiver.send(CloudStorageProvider.CODE_ACCEPTED, bundle);
				finish();
				return true;
			} else if (newUrl.contains("error")) {
				Toast.makeText(getApplicationContext(), R.string.sAuthorizationFailed, Toast.LENGTH_SHORT).show();
				finish();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, newUrl);
		}
	}
}
