/*
 * Covers the now-playing info screen opened from the player's info button: each test plays a track
 * from my audio through FmScreens, launches InfoActivity from the intent the button starts, and
 * reads its views. The tests check the text fields and photo pager against the VkServer and
 * Last.fm data, lyrics read from a saved file, the refresh menu item, a pause and resume while the
 * next track starts, and requests that end after the activity is destroyed. setUp signs in, resets
 * the Last.fm server, and launches the main screen once my audio has its rows.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.views.activities.InfoActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.activities.PhotoViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import standin.VkServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J21: now playing info: title, duration, lyrics, the artist's bio, tags and photos; photo viewer. */
@RunWith(AppTestRunner.class)
public class InfoJobTest {
    private VkServer mVk;
    private MyMediaActivity mActivity;

    @Before
    public void setUp() {
        mVk = Host.signIn();
        FmScreens.lastFm();
        mActivity = FmScreens.launch();
    }

    @Test
    public void infoShowsTrackLyricsBioTagsAndPhotosThatOpenTheViewer() {
        FmScreens.play(mActivity, mVk, 0);
        InfoActivity info = openInfo();
        // Bio, lyrics with a line break and the photo adapter arrive asynchronously; waiting for
        // all three keeps the checks off half-loaded fields.
        Host.waitFor(() -> text(info, R.id.bioInfo).length() > 0 && text(info, R.id.txtLyrics).contains("\n")
                && pager(info).getAdapter() != null);
        assertEquals("First Light", text(info, R.id.txtTitle));
        assertEquals("Northern Lines", text(info, R.id.txtArtist));
        assertEquals("3:34", text(info, R.id.songDuration));
        assertEquals("First light on the water\nwe were up before the sun", text(info, R.id.txtLyrics));
        assertEquals("Biography: Northern Lines are a four-piece band from the harbour town of Skarvik, named after an error on an old sea chart.", text(info, R.id.bioInfo));
        assertEquals("Genre: indie folk, acoustic.", text(info, R.id.gendreInfo));
        assertEquals(2, pager(info).getAdapter().getCount());

        // Tapping a photo only starts the viewer intent, so the test launches it by hand to check
        // its gallery and that the big image decodes to a bitmap.
        pager(info).getChildAt(0).performClick();
        Intent viewer = shadowOf(info).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewActivity photos = Host.launch(PhotoViewActivity.class, viewer);
        assertEquals(2, ((Gallery) photos.findViewById(R.id.gallery)).getAdapter().getCount());
        ImageSwitcher big = (ImageSwitcher) photos.findViewById(R.id.switcher);
        Host.waitFor(() -> ((ImageView) big.getCurrentView()).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) big.getCurrentView()).getDrawable()).getBitmap() != null);
    }

    @Test
    public void savedLyricsFileIsShownWithoutAskingVk() throws Exception {
        // This is the file name that saving Harbour Rain writes in AudioActionsJobTest, so playing
        // row 1 finds these lyrics and no audio.getLyrics call reaches the server.
        Host.write(new File(LocalDataProvider.createCacheDirectory(Host.app()), "1001_3002.da1"),
                "Saved words\nfrom the device".getBytes("UTF-8"));
        FmScreens.play(mActivity, mVk, 1);
        InfoActivity info = openInfo();
        Host.waitFor(() -> "Harbour Rain".equals(text(info, R.id.txtTitle)));
        assertEquals("Saved words\nfrom the device", text(info, R.id.txtLyrics));
        assertFalse(mVk.calls().contains("audio.getLyrics"));
    }

    @Test
    public void infoRefreshReloadsTheSectionChosenInTheDrawer() {
        Host.openSection(mActivity, 4, RecommendationListFragment.class);
        Host.waitFor(() -> Collections.frequency(mVk.calls(), "audio.getRecommendations") == 1);
        // The execute count is taken before the refresh, to show the refresh repeats only the
        // recommendations request.
        int scripts = Collections.frequency(mVk.calls(), "execute");
        InfoActivity info = openInfo();
        InfoFragment fragment = (InfoFragment) info.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionRefresh)));
        Host.waitFor(() -> Collections.frequency(mVk.calls(), "audio.getRecommendations") == 2);
        assertEquals(scripts, Collections.frequency(mVk.calls(), "execute"));
    }

    /** A dialog covers the info screen for a moment (paused, not stopped): the next track still shows. */
    @Test
    public void infoFollowsTheNextTrackAfterAShortPause() {
        FmScreens.play(mActivity, mVk, 0);
        InfoActivity info = openInfo();
        // The activity's Instrumentation is read by reflection so the test can pause and resume it
        // without stopping it.
        android.app.Instrumentation instrumentation = ReflectionHelpers.getField(info, "mInstrumentation");
        instrumentation.callActivityOnPause(info);
        instrumentation.callActivityOnResume(info);
        Host.app().startService(new Intent("com.solvelio.vk.player.intent.action.NEXT").setPackage(Host.app().getPackageName()));
        Host.waitFor(() -> Host.playing("Harbour Rain"));
        // One more wait lets the info screen handle the track change posted after playback
        // switched.
        Host.waitFor(() -> true);
        assertEquals("Harbour Rain", text(info, R.id.txtTitle));
    }

    /** The user leaves the info screen before its lyrics and artist requests come back. */
    @Test
    public void leavingInfoBeforeItsRequestsEndIsQuiet() {
        FmScreens.play(mActivity, mVk, 0);
        mActivity.findViewById(R.id.btnInfo).performClick();
        List<Runnable> requests = new ArrayList<Runnable>();
        // AsyncTasks are captured instead of run, so the screen's two requests are still pending
        // when it is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        Robolectric.buildActivity(InfoActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup()
                .pause().stop().destroy();
        // The executor is reset before the captured requests run; the test passes if running them
        // after destroy throws nothing.
        ShadowPausedAsyncTask.reset();
        assertEquals(2, requests.size());
        for (Runnable request : requests)
            request.run();
        // Drains whatever the late results post to the main thread.
        Host.waitFor(() -> true);
    }

    /** The player's info button. */
    private InfoActivity openInfo() {
        mActivity.findViewById(R.id.btnInfo).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        return Host.launch(InfoActivity.class, intent);
    }

    private static ViewPager pager(InfoActivity info) {
        return (ViewPager) info.findViewById(R.id.artistPhotosPager);
    }

    private static String text(InfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }
}
