/*
 * Requests and releases audio focus for the music stream through the system audio service. It
 * forwards every focus change it receives to the AudioPlayerWrapper given at construction. Both
 * request methods return true only when the system reports the request as granted.
 */
package com.solvelio.media.audio;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	AudioManager mAudioManager;
	AudioPlayerWrapper mAudioPlayerWrapper;
	
	public AudioFocusHelper(Context pContext, AudioPlayerWrapper pAudioPlayerWrapper) {
		mAudioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
		mAudioPlayerWrapper = pAudioPlayerWrapper;
	}

	public boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                        mAudioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		mAudioPlayerWrapper.onAudioFocus(focusChange);
	}

}
