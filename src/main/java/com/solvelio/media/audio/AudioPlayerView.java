/*
 * Contract for a view that shows player toggles, progress text, buffering and the current track.
 */
package com.solvelio.media.audio;

public interface AudioPlayerView {

	public void setPause(boolean pPause);

	public void setRepeat(boolean pRepeat);

	public void setShuffle(boolean pShuffle);

	public void setProgress(int pProgress, String pProgressText);
	
	public void setBuffered(int pProgress);
	
	public void setCurrent(AudioTrack pTrack);

}
