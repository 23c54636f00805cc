package com.solvelio.vk.player.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** J23: with auto-cache on, a VK track that the player has prepared is saved to the device. */
@RunWith(AppTestRunner.class)
public class AutoCacheJobTest {

    @Before
    public void setUp() {
        // Stored with commit rather than apply, so the flag is already on disk when a test
        // launches the app.
        Host.app().getSharedPreferences("auto_cache_setting", 0).edit().putBoolean("auto_cashe", true).commit();
        // 1000 MB free on the device
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 256000, 256000);
        // Both directories get the same figures, so a space check sees the same free amount
        // whichever one the cache directory is on; 256000 blocks of 4096 bytes make 1000 MiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 256000, 256000, 256000);
    }

    @Test
    public void aPlayedTrackIsSavedWithItsLyrics() throws Exception {
        Activity main = Playback.launch();
        Playback.play(main, 1);
        // Saving happens after the track is prepared, not during the tap, so the test polls for
        // the stored list to reach one entry instead of checking at once.
        Host.waitFor(() -> LocalDataProvider.getInstance().getAudios().size() == 1);
        assertEquals("Harbour Rain", LocalDataProvider.getInstance().getAudios().get(0).getTrackTitle());
        File dir = LocalDataProvider.createCacheDirectory(main);
        // The .da0 file holds the audio under the key "userId_aid"; here row 1 is user 1001's
        // track 3002, and it must match a fresh download of the same file.
        assertArrayEquals(served("1001_3002"), Files.readAllBytes(new File(dir, "1001_3002.da0").toPath()));
        // The .da1 file holds the track's lyrics as UTF-8 text.
        assertEquals("Rain on the harbour\nboats asleep in a row",
                new String(Files.readAllBytes(new File(dir, "1001_3002.da1").toPath()), "UTF-8"));
    }

    @Test
    public void wifiOnlyWaitsForWifiAndTheReservedSpaceIsKeptFree() throws Exception {
        // Wifi-only is switched on before launch, and no wifi network is set yet, so the first
        // track (row 0, aid 3001) is not saved while it plays.
        Host.app().getSharedPreferences("auto_cache_setting", 0).edit().putBoolean("wifi_only", true).commit();
        Activity main = Playback.launch();
        Playback.play(main, 0);
        ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi becomes connected only now, so just the track reached by Next (3002) can be saved.
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Playback.click(Playback.pane(main, R.id.playerFragment).findViewById(R.id.btnNext));
        // saves run one after another: once the second track is saved, the first was never asked for
        Host.waitFor(() -> LocalDataProvider.getInstance().getAudios().size() == 1);
        assertEquals("Harbour Rain", LocalDataProvider.getInstance().getAudios().get(0).getTrackTitle());
        // The first track's audio file was never written, even after wifi came up.
        assertFalse(new File(LocalDataProvider.createCacheDirectory(main), "1001_3001.da0").exists());

        // Reserving 1000, the whole free amount set up above, leaves no room for the third track,
        // so its save is refused with a toast and the stored count stays at one.
        main.getSharedPreferences("reserved_disc_space_settings", 0).edit().putInt("reserved_space", 1000).commit();
        Playback.click(Playback.pane(main, R.id.playerFragment).findViewById(R.id.btnNext));
        Host.waitFor(() -> main.getString(R.string.sNotEnoughSpace).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, LocalDataProvider.getInstance().getAudios().size());
    }

    /**
     * Builds the media URL the same way Playback.fail does, by swapping "/method/" for
     * "/media/audio/" in the API URI, and reads the whole body; try-with-resources closes the
     * stream.
     */
    private static byte[] served(String track) throws Exception {
        try (InputStream in = new URL(Playback.vk.apiUri().replace("/method/", "/media/audio/") + track + ".mp3").openStream()) {
            return in.readAllBytes();
        }
    }
}
