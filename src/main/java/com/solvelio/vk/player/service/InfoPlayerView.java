/*
 * Callbacks through which a player view receives the current track's artist, title, duration,
 * lyrics, artist info and poster URIs.
 */
package com.solvelio.vk.player.service;

import com.solvelio.media.audio.AudioTrack;

public interface InfoPlayerView {
    void updateArtist(String artist);
    void updateTitle(String title);
    void updateDuration(int duration);
    void updateLyrics(AudioTrack audio);
    void updateArtistInfo(String info);
    void updatePosters(String... uri);
}
