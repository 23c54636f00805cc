package com.solvelio.vk.player.views.activities;

import android.app.Activity;
import android.os.Bundle;

import com.solvelio.vk.player.R;
import com.flurry.android.FlurryAgent;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_help);
    }

    // The analytics session starts in onStart and ends in onStop, so a return to the screen
    // starts it again.
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop(){
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
}
