/*
 * Shows a captcha image and resends a failed request with the user's answer. onCreateView reads
 * the "errorMessage" JSON and the "params" request bundle from the arguments. onResume then parses
 * that JSON for captcha_img and captcha_sid, loads the image, and dismisses the dialog when the
 * "error" object is absent or the JSON cannot be parsed. Sending non-empty text puts the answer
 * and the sid into the request bundle and starts the RESEND_REQUEST_WITH_CAPTCHA service. show
 * adds the dialog to the caller's transaction and commits it.
 */
package com.solvelio.vk.player.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.RequestCompleteListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaDialogFragment extends DialogFragment{
	
	private EditText edtCaptcha = null;
	private ImageView imgCaptcha = null;
	private Button     button = null;
	private String 			mError = null;
    private String 			sMethod = null;
    @SuppressWarnings("unused")
	private Bundle 			mParams = null;
    private Bundle          mRequestParams;
    @SuppressWarnings("unused")
	private boolean			sExecutor;
	
    @SuppressWarnings("unused")
	private RequestCompleteListener pRequestCompleteListener;
    private CaptchaDialogListener mListener;
	
	 /**
	  * Filled by parseError during onResume and read by the send button, so it stays null if
	  * parsing never reached the error object.
	  */
	 String captcha_sid = null;

	  public interface CaptchaDialogListener {
		    public void onCaptchaEntered(DialogFragment dialog);
		  }
	  
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    View view = inflater.inflate(R.layout.captcha_dialog, container, true);
		    edtCaptcha = (EditText)view.findViewById(R.id.edt_captcha);
		    imgCaptcha = (ImageView)view.findViewById(R.id.img_captcha);
		    button = (Button)view.findViewById(R.id.bSendCaptcha);
		    button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty answer makes the click do nothing, and the dialog stays open.
					if(!"".equals(edtCaptcha.getText().toString())) {
						Intent i = new Intent("com.solvelio.vk.player.intent.action.RESEND_REQUEST_WITH_CAPTCHA").setPackage(getActivity().getPackageName());
		                   //============ delete captcha_key and captcha_sid ==============
		                mRequestParams.remove ("captcha_key");
		                mRequestParams.remove ("captcha_sid");
		                mRequestParams.putString ("captcha_key", edtCaptcha.getText().toString());
		                mRequestParams.putString ("captcha_sid", captcha_sid);
		                
		                // The original request parameters travel with the new captcha pair, so the
		                // service can issue the same call again.
		                i.putExtras(mRequestParams);
						getActivity().startService(i);
						dismiss(); 
					}
				}
			});
		    // The arguments are read before the view is returned, so mRequestParams is set before
		    // any click can reach the listener above; this assumes the arguments are non-null.
		    mError = getArguments().getString("errorMessage");
		    mRequestParams = getArguments().getBundle("params");
		    return view;
		  }
	  
	  @Override
	  public void onResume() {
	      super.onResume();
	      parseError();
	  }
	  

	  private void parseError() {
			String url = null;
			try {
				JSONObject root = new JSONObject(mError); 
				if(!root.isNull("error")) {
					JSONObject error = root.getJSONObject("error");
					
					// optString gives an empty string rather than null for a missing key, so url
					// stays null only when there is no "error" object or parsing fails, which
					// leads to the dismiss branch below.
					url = error.optString("captcha_img");
					captcha_sid = error.optString("captcha_sid");
				}
				else {
					dismiss(); 
				}
			} catch (JSONException e) { 
				dismiss(); 
			}
			if(url != null) { 
				
				// The image view is cleared before loading, and the result is cached in memory and
				// on disk.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				   .resetViewBeforeLoading()
				   .cacheInMemory()
				   .cacheOnDisc()
				   .build();
				
				ImageLoader.getInstance().displayImage(url, imgCaptcha, options);	 
			} else { 
				dismiss(); 
			}
	  }
	  
	  @Override
	  public int show(FragmentTransaction transaction, String tag) {
		    return show(transaction, tag, false);
		  }

		  /**
		   * When allowStateLoss is true, commitAllowingStateLoss lets the dialog be added after
		   * the host has saved its state, where a plain commit would throw.
		   */
		  public int show(FragmentTransaction transaction, String tag,
		      boolean allowStateLoss) {
		    transaction.add(this, tag);
		    return allowStateLoss ? transaction.commitAllowingStateLoss()
		        : transaction.commit();
		  }
}
