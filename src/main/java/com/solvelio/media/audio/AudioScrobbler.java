/*
 * Receives the start point and ongoing playback progress used for scrobbling.
 */
package com.solvelio.media.audio;

public interface AudioScrobbler {

	void setStartScrobbleProgress(int pStartScrobbleProgress);
	
	void updateScrobbleProgress(int pProgressPosition);
}
