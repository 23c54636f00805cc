package com.solvelio.vk.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.RadioBitrate;
import com.solvelio.vk.player.model.RadioStation;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.fragments.FmScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.LastFmServer;
import standin.VkServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** J22: scrobbling a track played past fm_percent; offline scrobbles kept and sent with the next one. */
@RunWith(AppTestRunner.class)
public class ScrobbleJobTest {
    private VkServer mVk;
    private LastFmServer mFm;
    private MyMediaActivity mActivity;

    @Before
    public void setUp() {
        mVk = Host.signIn();
        mFm = FmScreens.lastFm();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("is_scrobbled", true).putInt("fm_percent", 50).commit();
        mActivity = FmScreens.launch();
    }

    @Test
    public void playedPastThePercentIsScrobbledAndOfflineOnesGoWithTheNext() throws Exception {
        signInToLastFm(mFm.session());
        // an own radio station is saved: the backlog must not start with it
        LocalDataProvider.getInstance().addSavedRadioStation(LocalDataProvider.createCacheDirectory(Host.app()),
                new RadioStation("Harbour FM", "", new ArrayList<RadioBitrate>(), false));
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept, so it can be restored after the offline stretch.
        NetworkInfo online = cm.getActiveNetworkInfo();

        FmScreens.play(mActivity, mVk, 0);
        // With no active network the first track plays offline, so its scrobble has to be kept
        // rather than sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        playFor(1000);
        assertTrue(mFm.scrobbles().isEmpty());
        // 3 s of play in all is enough for a scrobble, yet nothing reaches the server while
        // offline.
        playFor(2000);
        // Coming back online sends nothing by itself; the kept scrobble waits for the next one.
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(mFm.scrobbles().isEmpty());

        FmScreens.play(mActivity, mVk, 2);
        playFor(3000);
        // Two arrive: the kept offline play and row 2's new one. They are compared as a set
        // because their order is not fixed.
        Host.waitFor(() -> mFm.scrobbles().size() == 2);
        List<String> sent = new ArrayList<String>();
        for (Map<String, String> s : mFm.scrobbles())
            sent.add(s.get("artist") + " - " + s.get("track"));
        assertEquals(new HashSet<String>(Arrays.asList("Northern Lines - First Light", "Paper Maps - Long Road")), new HashSet<String>(sent));
    }

    @Test
    public void aBacklogOfMoreThanFiftyIsClearedWhenSent() throws Exception {
        signInToLastFm(mFm.session());
        File dir = LocalDataProvider.createCacheDirectory(Host.app());
        long now = System.currentTimeMillis() / 1000;
        // 51 plays stamped an hour back and one second apart, more than fifty, so the backlog goes
        // out as a batch larger than that.
        for (int i = 0; i < 51; i++)
            LocalDataProvider.getInstance().addOfflineScrobbleTrack(dir, new AudioFile("Band " + i, "Song " + i, now - 3600 + i));
        FmScreens.play(mActivity, mVk, 0);
        playFor(3000);
        Host.waitFor(() -> !mFm.scrobbles().isEmpty());
        // the backlog is taken out to be sent, not kept to be sent again
        Host.waitFor(() -> LocalDataProvider.getInstance().getOfflineScrobbleTracks(dir).isEmpty());
        // the batch's reply, whatever it is, is handled before the next test starts
        Host.waitFor(() -> mFm.scrobbles().size() == 51
                || !PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("is_scrobbled", true));
        Host.waitFor(() -> true);
    }

    @Test
    public void aRefusedScrobbleTurnsScrobblingOff() {
        signInToLastFm("a-session-key-last-fm-never-gave");
        FmScreens.play(mActivity, mVk, 0);
        playFor(3000);
        Host.waitFor(() -> Host.app().getString(R.string.sLastFmScrobbleError).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal flips is_scrobbled to false, and nothing is recorded on the server.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("is_scrobbled", true));
        assertTrue(mFm.scrobbles().isEmpty());
    }

    private static void signInToLastFm(String sessionKey) {
        // The session key is stored under "fmtoken", which the test sets in place of a real
        // Last.fm sign-in.
        Host.app().getSharedPreferences("fm_creds", Context.MODE_PRIVATE).edit().putString("fmtoken", sessionKey).commit();
    }

    /** Lets the player's clock run, a second at a time, handing on what the app starts. */
    private static void playFor(long ms) {
        // Rounds up to whole seconds: 1500 ms runs two steps. Services are run after each step, so
        // a request the player starts mid-play is handed on.
        for (long t = 0; t < ms; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Host.runServices();
        }
    }
}
