package com.solvelio.vk.player.views.fragments;

import static com.solvelio.vk.player.Host.find;
import static com.solvelio.vk.player.Host.texts;
import static com.solvelio.vk.player.Host.visibleSection;

import android.content.Intent;

import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.widgets.AudioPagerView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.LastFmServer;
import standin.StereomoodServer;
import standin.VkServer;

import java.util.Map;

/** Test helper for the Last.fm, info and mood jobs: their stand-ins, the main screen and playing a track. */
public final class FmScreens {
    private static LastFmServer sFm;
    private static StereomoodServer sMood;

    private FmScreens() {
    }

    /** Starts the Last.fm stand-in once per JVM (before LFacade loads) and resets it on later calls. */
    public static LastFmServer lastFm() {
        if (sFm == null) {
            sFm = LastFmServer.start();
            System.setProperty("lastfm.api.uri", sFm.apiUri());
            System.setProperty("lastfm.api.secure.uri", sFm.apiUri());
        } else {
            sFm.reset();
        }
        return sFm;
    }

    public static StereomoodServer stereomood() {
        if (sMood == null) {
            sMood = StereomoodServer.start();
            System.setProperty("stereomood.uri", sMood.baseUri());
        } else {
            sMood.reset();
        }
        return sMood;
    }

    /**
     * Launches the main screen on its first section (in a fresh process) and waits until my audio
     * lists its tracks, so that its result has come back before another section is opened.
     */
    public static MyMediaActivity launch() {
        Host.clearStatics();
        MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        Host.waitFor(() -> visibleSection(activity) != null && visibleSection(activity).getView() != null
                && find(visibleSection(activity).getView(), AudioPagerView.class,
                        v -> !texts(v.getAbsListView(), R.id.txtTitle).isEmpty()) != null);
        return activity;
    }

    /**
     * Lets the player know each of the VK stand-in's track urls as a 4 s track, taps row
     * {@code row} of my audio and waits until the player plays it.
     */
    public static AudioTrack play(MyMediaActivity activity, VkServer vk, int row) {
        for (Map<String, Object> t : vk.tracks())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) t.get("url")), new ShadowMediaPlayer.MediaInfo(4000, 0));
        AudioPagerView page = find(visibleSection(activity).getView(), AudioPagerView.class);
        String title = texts(page.getAbsListView(), R.id.txtTitle).get(row);
        page.getAbsListView().performItemClick(null, row, row);
        Host.waitFor(() -> Host.playing(title));
        return AudioService.getAudioPlayerService().getCurrentTrack();
    }
}
