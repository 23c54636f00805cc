/*
 * Callback contract that reports a player state change together with its track.
 */
package com.solvelio.media.audio;

public interface AudioPlayerStateListener {

	public enum State {
		Retrieving, Stopped, Preparing, Prepared, Playing, Paused, Error, RadioTrackChanged
	};
	
	public void onStateChanged(State pState, AudioTrack pTrack);
	
}
