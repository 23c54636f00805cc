/*
 * Checks the My Audio section backed by the VK server's data. setUp turns on search history,
 * starts the main screen through MediaScreens, and keeps the section's list and search field.
 * Typed text filters the loaded list locally, while enter() sends a key press that searches the
 * server and adds the query to the field's history adapter. A row tap goes to AudioService, whose
 * playlist and current track the tests read back. frame reads a row's background resource to tell
 * which row carries the playing mark.
 */
package com.solvelio.vk.player.views.fragments;

import static com.solvelio.vk.player.Host.openSection;
import static com.solvelio.vk.player.Host.texts;
import static com.solvelio.vk.player.views.fragments.MediaScreens.page;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.widgets.AudioPagerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J4: my audio from the VK stand-in: list, local filter, server search with history, play a row. */
@RunWith(AppTestRunner.class)
public class MyAudioJobTest {
    /**
     * The user's own tracks in the order the list shows them; rows 2 and 3 are Long Road and Quiet
     * Engines.
     */
    private static final List<String> MINE = Arrays.asList("First Light", "Harbour Rain", "Long Road", "Quiet Engines");
    private MyMediaActivity mActivity;
    private ListView mList;
    private AutoCompleteTextView mSearch;

    @Before
    public void setUp() {
        // the search history setting is on (SettingsActivity keeps it under this name)
        Host.app().getSharedPreferences("autoComplete", Context.MODE_PRIVATE).edit().putBoolean("isAutoCompleteOn", true).commit();
        // The preference is committed before start, so it is already set when the screen and its
        // search field are built.
        mActivity = MediaScreens.start();
        openMyAudio();
    }

    private void openMyAudio() {
        // This is called again after another section has been opened, so that mList and mSearch
        // point at the My Audio page now in the view tree.
        AudioPagerView page = page(openSection(mActivity, 0, MediaFragment.class), AudioPagerView.class);
        mList = page.getAbsListView();
        mSearch = (AutoCompleteTextView) page.findViewById(R.id.txtMessageText);
    }

    @Test
    public void myTracksAreListedAndTypingFiltersThem() {
        assertEquals(MINE, texts(mList, R.id.txtTitle));
        // another audio section was built in between: typing still filters my list
        AudioPagerView popular = page(openSection(mActivity, 6, PopularFragment.class), AudioPagerView.class);
        // Waiting for the popular list's four rows makes sure that section has finished building
        // before My Audio is reopened.
        Host.waitFor(() -> popular.getAbsListView().getAdapter().getCount() == 4);
        openMyAudio();
        mSearch.setText("road");
        // road matches only Long Road; clearing the text brings back all four tracks.
        Host.waitFor(() -> mList.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Long Road"), texts(mList, R.id.txtTitle));
        mSearch.setText("");
        Host.waitFor(() -> mList.getAdapter().getCount() == 4);
    }

    @Test
    public void enterSearchesTheServerAndTheHistoryOffersTheQuery() {
        // Counting calls before the search lets the assertion check that exactly one server call
        // came from it.
        int calls = MediaScreens.vk().calls().size();
        mSearch.setText("paper maps");
        enter();
        Host.waitFor(() -> texts(mList, R.id.txtTitle).contains("Night Train"));
        // Background work is allowed to finish first, so a late second call would also be counted.
        Host.waitForBackground();
        assertEquals(calls + 1, MediaScreens.vk().calls().size());
        // The server's results replace the own list: Long Road and Night Train.
        assertEquals(Arrays.asList("Long Road", "Night Train"), texts(mList, R.id.txtTitle));
        // The history adapter now offers only the query that was just sent.
        assertEquals(Arrays.asList("paper maps"), items(mSearch.getAdapter()));
    }

    @Test
    public void enterOnAnEmptyQuerySearchesNothing() {
        List<String> before = MediaScreens.vk().calls();
        mSearch.setText("");
        enter();
        // An empty enter leaves the own list unchanged.
        assertEquals(MINE, texts(mList, R.id.txtTitle));
        // searches run one after another: once the next one is listed, an empty one would have run
        mSearch.setText("night");
        enter();
        Host.waitFor(() -> texts(mList, R.id.txtTitle).equals(Arrays.asList("Night Train")));
        // Exactly one new call, from the night search, means the empty enter sent none.
        assertEquals(before.size() + 1, MediaScreens.vk().calls().size());
    }

    @Test
    public void tappingARowPlaysTheListFromThatRow() {
        // Row 2 is Long Road; the whole list becomes the playlist and playback starts at that row.
        MediaScreens.row(mList, 2).performClick();
        Host.waitFor(() -> AudioService.getAudioPlayerService().getCurrentTrack() != null);
        List<String> playlist = new ArrayList<String>();
        for (AudioTrack t : AudioService.getAudioPlayerService().getPlayerWrapper().getPlaylistManagerSongs())
            playlist.add(t.getTrackTitle());
        assertEquals(MINE, playlist);
        assertEquals("Long Road", AudioService.getAudioPlayerService().getCurrentTrack().getTrackTitle());
    }

    /** Binding rows does not mark the list changed; the player's next track moves the mark there. */
    @Test
    public void drawingRowsChangesNothingAndThePlayingMarkFollowsTheTrack() {
        MediaScreens.row(mList, 2).performClick();
        Host.waitFor(() -> Host.playing("Long Road"));
        // A one-element array lets the anonymous observer count changes, since a captured local
        // must be effectively final.
        int[] changes = {0};
        mList.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Reading the titles binds every row. The count must stay 0, so binding rows alone
        // notifies no observer.
        texts(mList, R.id.txtTitle);
        assertEquals(0, changes[0]);
        // ACTION_NEXT, sent as a service intent, moves playback from Long Road (row 2) to Quiet
        // Engines (row 3).
        Host.app().startService(new Intent(AudioService.ACTION_NEXT).setPackage(Host.app().getPackageName()));
        Host.waitFor(() -> Host.playing("Quiet Engines"));
        // The playing selector has moved to row 3, and row 2 has gone back to the plain selector.
        assertEquals(R.drawable.playing_audiolist_selector, frame(3));
        assertEquals(R.drawable.audiolist_selector, frame(2));
    }

    /** The background that the row at the position shows, as the list draws it now. */
    private int frame(int position) {
        // getCreatedFromResId gives the drawable resource that the gFrame background was loaded
        // from, so it can be compared with R.drawable ids.
        return shadowOf(MediaScreens.row(mList, position).findViewById(R.id.gFrame).getBackground()).getCreatedFromResId();
    }

    private void enter() {
        // Both a down and an up event are dispatched, as a real key press sends them.
        mSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        mSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static List<Object> items(ListAdapter adapter) {
        // The field may have no adapter before any history exists; an empty list is returned then.
        if (adapter == null)
            return Collections.emptyList();
        List<Object> r = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++)
            r.add(adapter.getItem(i));
        return r;
    }
}
