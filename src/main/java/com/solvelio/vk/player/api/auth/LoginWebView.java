/*
 * Shows the VK login page in a pull-to-refresh WebView and turns its redirects into a stored
 * session. setVkWebViewClient installs VkClient and loads LoginBuilder.REQUEST_STR, and
 * VkClient.onPageStarted inspects each URL as it starts loading. A redirect to either blank page
 * without an error goes to VSessionStore.parseSession; then a LOGIN service intent is sent and a
 * media activity opens. An error redirect is shown as a toast. A cancel or denial reopens
 * LoginActivity with a warning.
 */
package com.solvelio.vk.player.api.auth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

/**
 * WebView that runs the VK OAuth login of the application
 */

public class LoginWebView extends PullToRefreshWebView {

    public LoginWebView(Context context) {
        super(context);
        initLoginWebView();
    }

    public LoginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoginWebView();
    }
    
    // application's API user interface (webView) initialization
    private void initLoginWebView() {
        WebSettings webSettings = getRefreshableView().getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        
        setOnRefreshListener(new OnRefreshListener<WebView>() {
	    	public void onRefresh(PullToRefreshBase<WebView> pRefreshView) {
	    		// Pulling down reloads whatever page is current, including the authorization page.
	    		getRefreshableView().reload();
	    	}
	    });
               
    }
    
    // installs the VK client and opens the authorization page
    public void setVkWebViewClient(){
    	// The constructors neither install this client nor load a page, so nothing is handled
    	// until this runs; LoginActivity calls it only when no token is stored.
    	getRefreshableView().setWebViewClient(new VkClient());
    	getRefreshableView().loadUrl(LoginBuilder.REQUEST_STR);
    }


    // handles the redirects of the authorization flow
    public class VkClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Cancel and denial are tested first, on the end of the whole URL, so a redirect
			// ending in cancel=1 takes the else branch even when it starts with a redirect prefix.
			if (!url.endsWith("cancel=1") && !url.endsWith("User denied your request")) {
				// Any other URL, such as the login form pages, passes with nothing done.
				if (url.startsWith(LoginBuilder.REDIRECT_URI) || url.startsWith(LoginBuilder.REDIRECT_OAUTH)) {
					if (!url.contains("#error")) {
						try {
							VSessionStore.parseSession(url, LoginWebView.this.getContext());
						} catch (Exception e) {
							Toast
									.makeText(LoginWebView.this.getContext(), R.string.sReAuthorize,
											Toast.LENGTH_LONG).show();
							// Returning here skips the service start and the activity launch,
							// leaving the user on the current page.
							return;
						}
						
						// setPackage limits this action intent to this app's own service.
						LoginWebView.this.getContext().startService(new Intent("com.solvelio.vk.player.intent.action.LOGIN").setPackage(LoginWebView.this.getContext().getPackageName()));
						// R.bool.is_big selects MyBigMediaActivity when true and MyMediaActivity
						// otherwise, the same choice LoginActivity.startMediaActivity makes.
						if (!getResources().getBoolean(R.bool.is_big)) {
				        	Intent intent = new Intent(LoginWebView.this.getContext(),
										MyMediaActivity.class);
				        	LoginWebView.this.getContext().startActivity(intent);
						} else {
				        	Intent intent = new Intent(LoginWebView.this.getContext(),
				        			MyBigMediaActivity.class);
				        	LoginWebView.this.getContext().startActivity(intent);
				        }
					} else {
						// Encoded spaces are turned into spaces here, after parseError has already
						// replaced %2B.
						Toast.makeText(
								LoginWebView.this.getContext(),
								VSessionStore.parseError(url)
										.getString(
												"error_description")
										.replace("%20", " "),
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// This restarts LoginActivity, which loads the authorization page again when no
				// token is stored.
				Intent intent = new Intent(LoginWebView.this.getContext(), LoginActivity.class);
				getContext().startActivity(intent);
				Toast
						.makeText(LoginWebView.this.getContext(), R.string.sAuthorizeWarning,
								Toast.LENGTH_LONG).show();
			}
        }
    }
}
