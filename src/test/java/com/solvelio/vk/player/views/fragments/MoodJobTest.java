/*
 * Exercises StereoMoodFragment against a StereomoodServer. setUp opens the section while holding
 * the server's monitor and, during that time, fires a finish for another request at the service's
 * latest receiver. It then waits for the default mood's first ten tracks. The tests read the mood
 * list and the track list through the fragment's pager pages, tap moods, and call more() to click
 * the last adapter row. seedTitles builds the expected order straight from the server's data, and
 * count tallies the server's recorded requests for one mood.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.widgets.AudioPagerView;
import com.solvelio.vk.player.views.widgets.PagerItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.StereomoodServer;
import standin.VkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J18: moods: the mood list, the default mood's tracks, "more" until the mood is complete, another mood. */
@RunWith(AppTestRunner.class)
public class MoodJobTest {
    private VkServer mVk;
    private StereomoodServer mMood;
    private StereoMoodFragment mFragment;
    private AudioPagerView mTracks;

    @Before
    public void setUp() {
        mVk = Host.signIn();
        mMood = FmScreens.stereomood();
        MyMediaActivity activity = FmScreens.launch();
        synchronized (mMood) { // the stand-in answers nothing until the block ends
            mFragment = Host.openSection(activity, 11, StereoMoodFragment.class);
            Host.runServices();
            // This finish arrives while the server is still held, so the section sees another
            // request end before its own answer comes. Its tracks must still load once the block
            // ends.
            MediaScreens.otherRequestFinishes();
        }
        // mTracks is assigned inside the condition, so the wait ends holding the page that showed
        // ten titles.
        Host.waitFor(() -> (mTracks = Host.find(mFragment.getView(), AudioPagerView.class)) != null
                && titles().size() == 10);
    }

    @Test
    public void moodListDefaultMoodAndMoreUntilComplete() {
        assertEquals(12, Host.texts(moods(), R.id.view_popular_genre_textview).size());
        // happy is first in the list and is also the mood loaded by default, as the next assertion
        // shows with its first ten seeded titles.
        assertEquals(Arrays.asList("happy", "sad", "relaxed"), Host.texts(moods(), R.id.view_popular_genre_textview).subList(0, 3));
        assertEquals(seedTitles("happy").subList(0, 10), titles());

        more();
        // The happy seed has twelve tracks: ten from the first page plus two from more. After that
        // the fully-loaded toast is shown.
        Host.waitFor(() -> titles().size() == 12);
        assertEquals(seedTitles("happy"), titles());
        assertEquals(Host.app().getString(R.string.sMoodIsFullyLoaded), ShadowToast.getTextOfLatestToast());

        // Once the mood is complete, another more must show exactly one toast and send no request,
        // so the request count is taken before it.
        int asked = mMood.requests().size();
        ShadowToast.reset();
        more();
        Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(asked, mMood.requests().size());
    }

    @Test
    public void pickingAnotherMoodLoadsItFromItsFirstPage() {
        moods().performItemClick(null, 0, 0); // happy, shown already: nothing to load
        for (int round = 0; round < 2; round++) {
            moods().performItemClick(null, 4, 4); // in love
            Host.waitFor(() -> titles().equals(seedTitles("in love")));
            moods().performItemClick(null, 0, 0);
            Host.waitFor(() -> titles().size() == 10);
            more();
            Host.waitFor(() -> titles().size() == 12);
        }
        assertEquals(seedTitles("happy"), titles());
        // The expected 52 is written as 10 for the load in setUp plus, for each of the two rounds,
        // 10 and 11 more requests. The first tap on happy adds none.
        assertEquals(10 + 2 * (10 + 11), count("happy"));
    }

    @Test
    public void myAudioStillPlaysItsOwnTracksOnceTheMoodsHaveOpened() {
        MyMediaActivity activity = (MyMediaActivity) mFragment.getActivity();
        Host.openSection(activity, 0, MediaFragment.class);
        // FmScreens.play returns the track played from row 0. Its title must match the first VK
        // seed track, not a mood track.
        assertEquals(mVk.tracks().get(0).get("title"), FmScreens.play(activity, mVk, 0).getTrackTitle());
        // The moods page still holds its first ten happy titles after the user has left the
        // section.
        assertEquals(seedTitles("happy").subList(0, 10), titles());
    }

    private int count(String mood) {
        int n = 0;
        // A request counts only if it starts with the mood name and a space, so a mood whose name
        // merely begins with this one is not counted.
        for (String r : mMood.requests())
            if (r.startsWith(mood + " "))
                n++;
        return n;
    }

    private void more() {
        ListView list = mTracks.getAbsListView();
        // The last adapter position is the more row. getView with a null convertView builds a
        // fresh row, its click asks for the next page, and runServices is then called so that
        // request runs.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        Host.runServices();
    }

    private ListView moods() {
        PagerItemView<?> page = Host.find(mFragment.getView(), PagerItemView.class, v -> !(v instanceof AudioPagerView));
        // Unlike the artist lookup in LastFmJobTest, this casts without a null check, so it relies
        // on setUp's wait having found the built pages.
        return (ListView) page.getAbsListView();
    }

    private List<String> titles() {
        return Host.texts(mTracks.getAbsListView(), R.id.txtTitle);
    }

    private List<String> seedTitles(String mood) {
        List<String> r = new ArrayList<String>();
        for (com.google.gson.JsonObject t : mMood.tracks(mood))
            r.add(t.get("title").getAsString());
        return r;
    }
}
