/*
 * Walks every section of the navigation list on the phone and tablet layouts and checks which
 * fragment is shown; it also checks the start screen when there is no network. SECTIONS and PAGES
 * run in step: row i maps to SECTIONS[i] and, for pager sections, to the page in PAGES[i]. settle
 * waits for a section's worker threads to end before the next row is clicked. visible idles the
 * main looper before asking Host for the shown section.
 */
package com.solvelio.vk.player.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.views.fragments.RefreshablePagerFragment;
import com.solvelio.vk.player.views.fragments.DeviceAudioListFragment;
import com.solvelio.vk.player.views.fragments.LastFmRecommended;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.fragments.MenuListFragment;
import com.solvelio.vk.player.views.fragments.OthersFragment;
import com.solvelio.vk.player.views.fragments.PopularFragment;
import com.solvelio.vk.player.views.fragments.RadiosFragment;
import com.solvelio.vk.player.views.fragments.RecommendationListFragment;
import com.solvelio.vk.player.views.fragments.SavedListFragment;
import com.solvelio.vk.player.views.fragments.StereoMoodFragment;
import com.solvelio.vk.player.views.fragments.VideoSavedGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** J3: each of the twelve sections, chosen from the drawer, shows its fragment. */
@RunWith(AppTestRunner.class)
public class MenuTest {
    /**
     * Holds one entry per list row, in order; MediaFragment and OthersFragment each appear twice
     * because two rows open different pages of the same pager.
     */
    private static final Class<?>[] SECTIONS = {MediaFragment.class, MediaFragment.class, OthersFragment.class,
            OthersFragment.class, RecommendationListFragment.class, LastFmRecommended.class, PopularFragment.class,
            SavedListFragment.class, VideoSavedGridFragment.class, RadiosFragment.class,
            DeviceAudioListFragment.class, StereoMoodFragment.class};
    /**
     * Gives the page each section's pager must show, or -1 for a section whose page is not checked
     * and which is therefore never cast.
     */
    private static final int[] PAGES = {0, 2, 0, 1, -1, -1, 0, -1, -1, -1, 0, 0};

    /** Every host the sections ask refuses at once, so each section's requests end quickly. */
    @Before
    public void offlineHosts() {
        for (String host : new String[] {"vk.api.uri", "lastfm.api.uri", "lastfm.api.secure.uri", "stereomood.uri",
                "rambler.radio.uri"}) {
            System.setProperty(host, "http://127.0.0.1:9/");
        }
    }

    @Test
    public void drawerSectionsShowTheirFragments() {
        Host.storeSession("t0ken", 1);
        MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < SECTIONS.length; i++) {
            drawer.performItemClick(null, i, i);
            settle();
            Fragment shown = visible(activity);
            assertTrue("section " + i, SECTIONS[i].isInstance(shown));
            // Only sections with a page of 0 or more are cast to RefreshablePagerFragment.
            if (PAGES[i] >= 0) {
                assertEquals("page of section " + i, PAGES[i], ((RefreshablePagerFragment) shown).getCurrentItem());
            }
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void menuListSectionsShowTheirFragmentsOnTablet() {
        Host.storeSession("t0ken", 1);
        MyBigMediaActivity activity = Host.launch(MyBigMediaActivity.class, new Intent());
        MenuListFragment menu = (MenuListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.lMenu);
        for (int i = 0; i < SECTIONS.length; i++) {
            menu.getListView().performItemClick(null, i, i);
            settle();
            assertTrue("section " + i, SECTIONS[i].isInstance(visible(activity)));
        }
    }

    @Test
    public void offlineStartWithoutSavedAudioOpensDeviceMusic() {
        Host.storeSession("t0ken", 1);
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at launch and no saved audio, the app must start in device music.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        assertTrue(visible(activity) instanceof DeviceAudioListFragment);
    }

    /**
     * Lets the requests of a section end before the next one is chosen: the service answers
     * whichever screen asked last.
     */
    private static void settle() {
        // Waits until no non-daemon thread still has Java's default name Thread-N, the name given
        // to threads started without one.
        Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !t.isDaemon() && t.getName().matches("Thread-\\d+")));
    }

    private static Fragment visible(android.support.v4.app.FragmentActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return Host.visibleSection(activity);
    }
}
