/*
 * Plays the video at the launching intent's data URI and coordinates with the app's audio service.
 * Once the video is prepared it hides the pFrame view and sends PAUSE if the audio service is
 * playing; on completion or Back it finishes and sends PLAY. The playback position lives in a
 * static field: onPause records it, the instance-state bundle carries it across recreation,
 * onResume seeks to it, and setPausePosition lets other code set it directly.
 */
package com.solvelio.vk.player.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.solvelio.media.video.DCTMediaController;
import com.solvelio.media.video.DCTVideoView;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.AudioService;
import com.flurry.android.FlurryAgent;

public class VideoActivity extends Activity {
    DCTVideoView mVideoView;
    private Uri mURI;
    /**
     * Static, so it outlives a single instance and is shared by every VideoActivity in the
     * process; zero means start from the beginning.
     */
    private static int mPausePosition = 0;
    DCTMediaController mMediaController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view_player);

        mVideoView = (DCTVideoView) findViewById(R.id.videoPlayer);
        mMediaController = new DCTMediaController(this);

        mURI = getIntent().getData();
        // Restored only when the activity is recreated from saved state; otherwise whatever the
        // static field already holds is kept.
        if (savedInstanceState != null) mPausePosition = savedInstanceState.getInt("position");

        mVideoView.setMediaController(mMediaController);
        mVideoView.setVideoURI(mURI);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                findViewById(R.id.pFrame).setVisibility(View.GONE);
                // PAUSE is sent only when the audio service exists and reports that it is playing.
                if (AudioService.getAudioPlayerService() != null)
                    if (AudioService.getAudioPlayerService().isPlaying())
                        getApplicationContext().startService(new Intent("com.solvelio.vk.player.intent.action.PAUSE").setPackage(getPackageName()));
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Finishing and sending PLAY happen together when playback ends.
                finish();
                getApplicationContext().startService(new Intent("com.solvelio.vk.player.intent.action.PLAY").setPackage(getPackageName()));
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back finishes and resumes audio the same way completion does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            getApplicationContext().startService(new Intent("com.solvelio.vk.player.intent.action.PLAY").setPackage(getPackageName()));
            handled = true;
        } else handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", mPausePosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored position above zero is sought to; at zero the view takes focus and starts from
        // the beginning.
        if (mPausePosition > 0) mVideoView.seekTo(mPausePosition);
        else {
            mVideoView.requestFocus();
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a positive current position overwrites the stored one, so a reading of 0 does not
        // erase it.
        if (mVideoView.getCurrentPosition() > 0) mPausePosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.stopPlayback();
    }

    /**
     * Writes the shared static field; for example setPausePosition(0) makes the next onResume
     * start playback from the beginning.
     */
    public static void setPausePosition(int mPausePosition) {
        VideoActivity.mPausePosition = mPausePosition;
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
