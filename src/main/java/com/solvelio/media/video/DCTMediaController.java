/*
 * Shows playback controls for a DCTVideoView as an overlay at the bottom of the activity's content
 * view, and drives the player through its play/pause button and seek bar. show adds the view,
 * refreshes the button, starts a once-a-second progress loop and re-arms a fade-out; hide detaches
 * the view and cancels both posted runnables. setMediaPlayer must be called before any show, click
 * or seek, since each of those paths reads the player.
 */
package com.solvelio.media.video;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelio.media.R;

/**
 * Play/pause button, seek bar and times for a DCTVideoView (layout media_controller). It shows at
 * the bottom of the activity's content and hides itself after three seconds.
 */
public class DCTMediaController extends FrameLayout {

    private static final int DEFAULT_TIMEOUT = 3000;

    private DCTVideoView mPlayer;
    private ImageButton mPauseButton;
    private SeekBar mProgress;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private boolean mShowing;
    private boolean mDragging;
    private final Handler mHandler = new Handler();

    public DCTMediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this);
        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        mEndTime = (TextView) findViewById(R.id.time);
        mCurrentTime = (TextView) findViewById(R.id.time_current);
        // A fixed 0..1000 scale, which setProgress and the seek listener convert to and from
        // milliseconds.
        mProgress.setMax(1000);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPlayer.isPlaying())
                    mPlayer.pause();
                else
                    mPlayer.start();
                updatePausePlay();
                show();
            }
        });
        mProgress.setOnSeekBarChangeListener(mSeekListener);
    }

    void setMediaPlayer(DCTVideoView player) {
        mPlayer = player;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Shows the controller for three seconds from now.
     */
    public void show() {
        if (!mShowing) {
            // The controller attaches to the player window's content frame, and mShowing keeps it
            // from being added twice.
            ViewGroup content = (ViewGroup) mPlayer.getRootView().findViewById(android.R.id.content);
            content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mShowing = true;
        }
        updatePausePlay();
        // Removing before posting keeps a single progress loop and restarts the three-second
        // countdown on each call, so every interaction extends the time the controls stay visible.
        mHandler.removeCallbacks(mShowProgress);
        mHandler.post(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
        mHandler.postDelayed(mFadeOut, DEFAULT_TIMEOUT);
    }

    public void hide() {
        if (mShowing) {
            ((ViewGroup) getParent()).removeView(this);
            mHandler.removeCallbacks(mShowProgress);
            mHandler.removeCallbacks(mFadeOut);
            mShowing = false;
        }
    }

    private void updatePausePlay() {
        mPauseButton.setImageResource(mPlayer.isPlaying() ? R.drawable.btn_play_small_on
                : R.drawable.btn_play_small_off);
    }

    /**
     * Moves the seek bar and the times to the player's position; returns it in ms.
     */
    private int setProgress() {
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // The long product avoids int overflow once the position passes about 35 minutes; for
        // example, 45000 of 180000 ms gives 250. The -1 duration of an unprepared player leaves
        // the bar unchanged.
        if (duration > 0)
            mProgress.setProgress((int) (1000L * position / duration));
        mEndTime.setText(stringForTime(duration));
        mCurrentTime.setText(stringForTime(position));
        return position;
    }

    /** m:ss, or h:mm:ss from one hour up. */
    private static String stringForTime(int timeMs) {
        // Negative values, such as the -1 duration, clamp to 0:00; 3725000 ms gives 3725 s and
        // prints 1:02:05.
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }

    private final Runnable mFadeOut = new Runnable() {
        public void run() {
            hide();
        }
    };

    private final Runnable mShowProgress = new Runnable() {
        public void run() {
            int position = setProgress();
            // Reschedules at the next whole second of playback (660 ms at position 12340), and
            // stops while dragging, hidden or paused.
            if (!mDragging && mShowing && mPlayer.isPlaying())
                mHandler.postDelayed(this, 1000 - (position % 1000));
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // Dragging freezes the progress loop and the fade-out, so the loop does not move the
            // bar back under the finger and the controls stay up.
            mDragging = true;
            mHandler.removeCallbacks(mShowProgress);
            mHandler.removeCallbacks(mFadeOut);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!fromUser)
                return;
            // Only user moves seek; progress 500 of a 200000 ms video seeks to 100000 ms.
            int position = (int) ((long) mPlayer.getDuration() * progress / 1000);
            mPlayer.seekTo(position);
            mCurrentTime.setText(stringForTime(position));
        }

        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            // show restarts the progress loop and a fresh three-second timeout.
            show();
        }
    };
}
