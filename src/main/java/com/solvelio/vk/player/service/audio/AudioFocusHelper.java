package com.solvelio.vk.player.service.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Bridges AudioManager focus callbacks to the AudioPlayerWrapper. This same instance is the
 * listener for both request and abandon, so abandoning matches the earlier request.
 */
public class AudioFocusHelper  implements AudioManager.OnAudioFocusChangeListener
{
    AudioManager      mAudioManager;
    AudioPlayerWrapper mAudioPlayerWrapper;

    public AudioFocusHelper(final Context ctx, final AudioPlayerWrapper pAudioPlayerWrapper) 
    {
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mAudioPlayerWrapper = pAudioPlayerWrapper;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus()
    {
        // Asks for lasting focus on the music stream. Any result other than
        // AUDIOFOCUS_REQUEST_GRANTED gives false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Abandons audio focus. Returns whether request was successful or not. */
    public boolean abandonFocus()
    {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    /**
     * Called by AudioManager on audio focus changes. The change is forwarded
     * to the AudioPlayerWrapper, which responds to each kind of event.
     */
    public void onAudioFocusChange(final int focusChange)
    {
        // Every focus change goes to the wrapper unfiltered; it decides per change kind.
        mAudioPlayerWrapper.AudioFocus(focusChange);
    }
}
