/*
 * Callbacks through which the player pushes the current track, pause, progress, buffering,
 * duration, shuffle and repeat state and button availability to a screen attached via
 * AudioPlayerService.registerPlayerView.
 */
package com.solvelio.vk.player.service;

public interface AudioPlayerView {

	public void setCurrent(String pArtist, String pTrack);

	public void setPause(boolean pState);

	public void setProgress(int pProgress, String pTime);

	public void setBuffered(int pBufferedCount);

	public void setDuration(int pEnd);

	public void setShuffle(boolean pEnabled);

	public void setRepeat(boolean pEnabled);

	public void enablePlay(boolean pEnabled);

	public void enableAdd(boolean pEnabled);

	public void enableSmallView(boolean pEnabled);

	public void setOwner(long pOwnerId, long pAudioId);

	public void post(Runnable pRunnable);

    public void enableInfo(boolean pEnabled);
}
