/*
 * A rating prompt with four buttons. Rate, feedback and never each set "never_show" in the
 * "crashes" preferences; later sets nothing. Any tap closes the dialog.
 */
package com.solvelio.vk.player.views.widgets;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.solvelio.vk.player.R;

public class RateDialog extends Dialog implements android.view.View.OnClickListener {
	private Button btnRate, btnFeedback, btnRemindLater, btnDismiss;
	private Context mContext;
	/**
	 * A single editor, opened in the constructor, is reused for every later write.
	 */
	private SharedPreferences.Editor prefs;

	public RateDialog(Context context) {
		super(context);
		mContext = context;
		this.setTitle(context.getResources().getString(R.string.sRateTitle));
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.rate_dialog);

		btnRate = (Button) this.findViewById(R.id.rButtonRate);
		btnFeedback = (Button) this.findViewById(R.id.rButtonFeedback);
		btnRemindLater = (Button) this.findViewById(R.id.rButtonLater);
		btnDismiss = (Button) this.findViewById(R.id.rButtonNever);

		btnRate.setOnClickListener(this);
		btnFeedback.setOnClickListener(this);
		btnRemindLater.setOnClickListener(this);
		btnDismiss.setOnClickListener(this);

		// Every time the dialog is built, "remind" is set to true and "runs" to 0, even if the
		// user then only taps later.
		prefs = mContext.getSharedPreferences("crashes", 0).edit();
		prefs.putBoolean("remind", true).putInt("runs", 0);
		prefs.commit();
	}

	private void neverShowAgain() {
		prefs.putBoolean("never_show", true).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rButtonRate:
			neverShowAgain();
			try {
				// With no app to handle the store link, a toast is shown instead. "never_show" has
				// already been set either way.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solvelio.vk.player")));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(mContext, R.string.sNoStoreClient, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rButtonLater:
			break;
		case R.id.rButtonFeedback:
			neverShowAgain();
			RateFeedback feedbackDialog = new RateFeedback(mContext);
			// The feedback dialog's window attributes are copied and widened to full width, then
			// applied after show().
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(feedbackDialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			feedbackDialog.show();
			feedbackDialog.getWindow().setAttributes(lp);
			break;
		case R.id.rButtonNever:
			neverShowAgain();
			break;
		default:
			break;
		}
		// Reached after every branch, including later and unknown ids, so each tap closes the
		// dialog.
		dismiss();
	}
}
