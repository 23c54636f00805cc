package com.solvelio.vk.player.views.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.helpers.NavigationHelper;
import com.solvelio.vk.player.views.widgets.AudioPagerView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.LastFmServer;
import standin.StereomoodServer;
import standin.VkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helper for the Last.fm, info and mood jobs: their stand-ins and a few view look-ups. */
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

    /** Taps a drawer row and waits until the section's fragment shows. */
    public static <T extends Fragment> T open(MyMediaActivity activity, int row, Class<T> type) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        Host.waitFor(() -> type.isInstance(visible(activity)) && visible(activity).getView() != null);
        return type.cast(visible(activity));
    }

    /**
     * Launches the main screen on its first section (the section and the shown fragment's tag are
     * kept in statics between activities, so between tests too) and waits until my audio lists its tracks, so that its
     * result has come back before another section is opened.
     */
    public static MyMediaActivity launch() {
        MyMediaActivity.setActiveItem(-1);
        NavigationHelper.topFragment = null;
        MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        Host.waitFor(() -> visible(activity) != null && visible(activity).getView() != null
                && find(visible(activity).getView(), AudioPagerView.class,
                        v -> !rows(v.getAbsListView(), R.id.txtTitle).isEmpty()) != null);
        return activity;
    }

    /**
     * Lets the player know each of the VK stand-in's track urls as a 4 s track, taps row
     * {@code row} of my audio and waits until the player plays it.
     */
    public static AudioTrack play(MyMediaActivity activity, VkServer vk, int row) {
        for (Map<String, Object> t : vk.tracks())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) t.get("url")), new ShadowMediaPlayer.MediaInfo(4000, 0));
        AudioPagerView page = find(visible(activity).getView(), AudioPagerView.class, v -> true);
        String title = rows(page.getAbsListView(), R.id.txtTitle).get(row);
        page.getAbsListView().performItemClick(null, row, row);
        Host.waitFor(() -> AudioService.getAudioPlayerService() != null && AudioService.getAudioPlayerService().getCurrentTrack() != null
                && title.equals(AudioService.getAudioPlayerService().getCurrentTrack().getTrackTitle())
                && AudioService.getAudioPlayerService().isPlaying());
        return AudioService.getAudioPlayerService().getCurrentTrack();
    }

    /** Forgets the player service of an earlier test (its handle is a static of AudioService). */
    public static void forgetPlayer() {
        ReflectionHelpers.setStaticField(AudioService.class, "mAudioService", null);
    }

    public static Fragment visible(MyMediaActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f != null && f.isVisible() && f.getId() == R.id.lContent)
                return f;
        return null;
    }

    /** The first view of the type under v that also passes the test (depth first). */
    public static <T> T find(View v, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(v) && test.test(type.cast(v)))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), type, test);
                if (r != null)
                    return r;
            }
        return null;
    }

    /** The texts of the TextView textId in each row the list's adapter makes (footers left out). */
    public static List<String> rows(AbsListView list, int textId) {
        List<String> r = new ArrayList<String>();
        if (list == null || list.getAdapter() == null)
            return r;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(textId) != null)
                r.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return r;
    }
}
