/*
 * Wraps a MediaPlayer around a SurfaceView and gives DCTMediaController start, pause, seek and
 * position calls. Setting a URI releases any old player and begins an asynchronous prepare. Until
 * onPrepared sets mPrepared, start and seekTo only record intent in mStartWhenPrepared and
 * mSeekWhenPrepared, which the prepared listener then applies. The surface callback attaches or
 * detaches the display whenever the surface and the player exist together, and video size changes
 * feed onMeasure to keep the aspect ratio. Open failures and player errors both go through one
 * error listener, which hides the controller and may show a dialog.
 */
package com.solvelio.media.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solvelio.media.R;

import java.io.IOException;

/**
 * Plays one video on a SurfaceView with a MediaPlayer, like the platform VideoView. The player is
 * prepared as soon as the URI is set; the picture goes to the surface once it exists.
 */
public class DCTVideoView extends SurfaceView {

    private static final String TAG = "DCTVideoView";

    private Uri mUri;
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private DCTMediaController mMediaController;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    /**
     * True only between onPrepared and a release or error; the public playback calls are gated on
     * it.
     */
    private boolean mPrepared;
    /** Whether playback should run once prepared. */
    private boolean mStartWhenPrepared;
    /**
     * Pending seek in ms, kept while the player is unprepared; 0 means none, so a seek to 0 before
     * preparation is not replayed.
     */
    private int mSeekWhenPrepared;
    private int mVideoWidth;
    private int mVideoHeight;

    public DCTVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(mSHCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Keeps the video's aspect ratio inside the space given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the video size as a preference within each spec. For example, a
        // 1280x720 video in 1080x1920 compares 1280*1920 with 1080*720, finds the video relatively
        // wider, and shrinks the height to 1080*720/1280 = 607.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoWidth * height > width * mVideoHeight)
                height = width * mVideoHeight / mVideoWidth;
            else
                width = height * mVideoWidth / mVideoHeight;
        }
        setMeasuredDimension(width, height);
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // A new source starts from the beginning and drops any seek stored for the previous one.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setMediaController(DCTMediaController controller) {
        if (mMediaController != null)
            mMediaController.hide();
        mMediaController = controller;
        mMediaController.setMediaPlayer(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    private void openVideo() {
        // Frees the previous player first, so the view holds at most one MediaPlayer; a null URI
        // just leaves the view empty.
        release();
        if (mUri == null)
            return;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        try {
            mMediaPlayer.setDataSource(getContext(), mUri);
            // The surface may not exist yet; in that case surfaceCreated attaches it later, so
            // preparation can begin before layout.
            if (mSurfaceHolder != null)
                mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            failOpen(e);
        } catch (IllegalArgumentException e) {
            failOpen(e);
        }
    }

    /**
     * Reports the failure once the view is attached, so the error dialog has a window.
     */
    private void failOpen(Exception e) {
        Log.w(TAG, "Unable to open content: " + mUri, e);
        // The failing player is captured before posting, because a later openVideo could replace
        // the field before the runnable runs.
        final MediaPlayer mp = mMediaPlayer;
        post(new Runnable() {
            public void run() {
                mErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        });
    }

    private void release() {
        if (mMediaPlayer != null) {
            // The player is reset before release, then the field is nulled and mPrepared cleared,
            // so no later call reaches a released player.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    public void start() {
        if (mPrepared)
            mMediaPlayer.start();
        // Set even when unprepared, so the prepared listener starts playback as soon as it can.
        mStartWhenPrepared = true;
    }

    public void pause() {
        if (mPrepared && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        mStartWhenPrepared = false;
    }

    public void stopPlayback() {
        if (mPrepared)
            mMediaPlayer.stop();
        release();
        mStartWhenPrepared = false;
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /** In ms, -1 before the video is prepared. */
    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    /**
     * A touch shows or hides the controller.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Acts only on the down event and only after preparation, so touches during loading do
        // nothing; the event still goes to the superclass.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mPrepared && mMediaController != null) {
            if (mMediaController.isShowing())
                mMediaController.hide();
            else
                mMediaController.show();
        }
        return super.onTouchEvent(ev);
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // mPrepared is set first so the client listener and the pending seekTo below reach the
            // real player; seekTo then clears the pending value.
            mPrepared = true;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            if (mOnPreparedListener != null)
                mOnPreparedListener.onPrepared(mp);
            if (mSeekWhenPrepared != 0)
                seekTo(mSeekWhenPrepared);
            if (mStartWhenPrepared)
                mMediaPlayer.start();
            // The new video size changes the measured size through onMeasure.
            requestLayout();
            if (mMediaController != null)
                mMediaController.show();
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            if (width > 0 && height > 0) {
                // Fixing the surface buffer to the video size lets the surface scale it; zero
                // sizes are ignored.
                getHolder().setFixedSize(width, height);
                requestLayout();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // Clearing the start intent keeps a later prepare from auto-playing.
            mStartWhenPrepared = false;
            if (mMediaController != null)
                mMediaController.hide();
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion(mp);
        }
    };

    /**
     * Shows the error dialog; its button ends playback through the completion listener.
     */
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(final MediaPlayer mp, int what, int extra) {
            Log.w(TAG, "Error: " + what + "," + extra);
            // Clearing mPrepared makes the controls report no duration and ignore touches until a
            // new URI is opened.
            mPrepared = false;
            mStartWhenPrepared = false;
            if (mMediaController != null)
                mMediaController.hide();
            // Without a window token no dialog can be shown, so the error is only logged.
            if (getWindowToken() != null) {
                int message = what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
                        ? R.string.VideoView_error_text_invalid_progressive_playback
                        : R.string.VideoView_error_text_unknown;
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.VideoView_error_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mOnCompletionListener != null)
                                    mOnCompletionListener.onCompletion(mp);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            // Returning true marks the error as handled, so the MediaPlayer does not also call the
            // completion listener; the dialog button calls it instead.
            return true;
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is kept so openVideo can attach a surface that appeared before the
            // player.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null)
                mMediaPlayer.setDisplay(holder);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detaching on destroy stops the player from drawing into a surface that no longer
            // exists.
            mSurfaceHolder = null;
            if (mMediaPlayer != null)
                mMediaPlayer.setDisplay(null);
        }
    };
}
