/*
 * Describes a playable track: its ids, owner, editable title and artist, duration, a stored time,
 * and audio and lyrics paths resolved against a given directory.
 */
package com.solvelio.media.audio;

import java.io.File;
import java.util.UUID;

public interface AudioTrack {
	
	public long getTrackId();
	
	public long getTrackOwner();
	
	public String getTrackTitle();
	
	public void setTrackTitle(String pTitle);
	
	public String getTrackArtist();
	
	public void setTrackArtist(String pArtist);
	
	public String getTrackPath(File pDir);
	
	public UUID getUUID();
	
	public int getTrackDuration();

	public void setTime(int pTime);
	
	public int getTime();
	
	public String getLyricsPath(File pDir);
}
