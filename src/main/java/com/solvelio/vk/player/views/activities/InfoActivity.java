package com.solvelio.vk.player.views.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvelio.vk.player.views.fragments.InfoFragment;
import com.flurry.android.FlurryAgent;

public class InfoActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fragment f = new InfoFragment();
		// replace() rather than add() keeps a recreated activity from stacking a second fragment.
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, f).commit();
	}

	// The analytics session starts in onStart and ends in onStop, so a return to the screen
	// starts it again.
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
