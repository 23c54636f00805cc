/*
 * Contract for reporting player state changes: each int constant names a state, passed to
 * onStateChanged together with the track's JSON object.
 */
package com.solvelio.vk.player.service.audio;

import org.json.JSONObject;

public interface AudioPlayerStateObserver
{
    public static final int PREPARED = 0;
    public static final int STARTED  = 1;
    public static final int PAUSED   = 2; 
    public static final int STOPPED  = 3;
    public static final int TRACK_END = 4;
    public void onStateChanged(int pState, JSONObject pTrack);
}
