/*
 * Checks the others section of the main screen. The friends and groups pages list names, a tap
 * opens that owner's media with its own tracks, back returns to the list, and a closed group's
 * video opens a player with a warning. setUp signs in, clears statics and launches MyMediaActivity
 * afresh for each test. openSection picks drawer row 2 or 3, which become pager pages 0 and 1
 * through row - 2. audioList then polls until a MediaFragment with a filled AudioPagerView is
 * visible.
 */
package com.solvelio.vk.player.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.activities.VideoPlayActivity;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.fragments.OthersFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** J10: friends and groups from the VK stand-in; a tap opens that owner's media, back returns. */
@RunWith(AppTestRunner.class)
public class FriendsGroupsJobTest {
    /**
     * Main screen launched in setUp; the helpers find the visible section through it.
     */
    private MyMediaActivity mActivity;

    @Before
    public void setUp() {
        Host.signIn();
        Host.clearStatics(); // each test starts from a fresh launch
        mActivity = Host.launch(MyMediaActivity.class, new Intent());
    }

    @Test
    public void friendTapListsTheFriendsTracksAndBackReturnsToTheList() {
        ListView friends = openSection(2).getAbsListView();
        assertEquals(Arrays.asList("Anna Volkova", "Maria Orlova"), Host.texts(friends, R.id.txtName));
        // Tapping position 0 replaces the visible section with that friend's MediaFragment.
        friends.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Summer Static", "Night Train"), Host.texts(audioList(), R.id.txtTitle));
        // the clear button of the search field lists this friend's tracks again, not mine
        Host.find(visible().getView(), AudioPagerView.class).findViewById(R.id.btnClearMessage).performClick();
        assertEquals(Arrays.asList("Summer Static", "Night Train"), Host.texts(audioList(), R.id.txtTitle));

        // Sends the back key, then idles the main looper so the fragment change runs before the
        // checks.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible() instanceof OthersFragment);
        // The list view captured before the tap is on screen again.
        assertTrue(friends.isShown());
    }

    @Test
    public void groupTapListsTheGroupsTracks() {
        ListView groups = openSection(3).getAbsListView();
        assertEquals(Arrays.asList("Open Sound Club", "Backstage Circle"), Host.texts(groups, R.id.txtName));
        // Tapping the first group opens its media, listing that group's tracks.
        groups.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Club Anthem", "Radio Silence"), Host.texts(audioList(), R.id.txtTitle));
    }

    @Test
    public void closedGroupVideoShowsTheClosedWarning() {
        // The group at position 1 is the closed one, and its audio page lists a single track.
        openSection(3).getAbsListView().performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Secret Chord"), Host.texts(audioList(), R.id.txtTitle));
        ((MediaFragment) visible()).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Host.find(visible().getView(), VideoPagerView.class).getAbsListView().performItemClick(null, 0, 0);
        // The tap asked to start an activity; the test launches that intent itself as a
        // VideoPlayActivity.
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        VideoPlayActivity player = Host.launch(VideoPlayActivity.class, play);
        TextView warning = (TextView) player.findViewById(R.id.txtWarningMessage);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(player.getString(R.string.sVideoClosedWarn), warning.getText().toString());
    }

    /** Chooses the drawer row and waits for the friends (2) or groups (3) page. */
    private PagerItemView<ListView> openSection(int row) {
        Host.openSection(mActivity, row, OthersFragment.class);
        // Row 2 maps to page 0 and row 3 to page 1; the wait ends once that page exists and has
        // rows.
        Host.waitFor(() -> page(row - 2) != null && page(row - 2).getAbsListView().getCount() > 0);
        return page(row - 2);
    }

    private PagerItemView<ListView> page(int index) {
        // Index 0 finds the friends page, and any other index finds the groups page.
        return index == 0 ? Host.find(visible().getView(), FriendsPagerView.class) : Host.find(visible().getView(), GroupsPagerView.class);
    }

    private ListView audioList() {
        // Waits until the visible section is a MediaFragment whose audio page has loaded at least
        // one row.
        Host.waitFor(() -> visible() instanceof MediaFragment && Host.find(visible().getView(), AudioPagerView.class) != null
                && Host.find(visible().getView(), AudioPagerView.class).getAbsListView().getCount() > 0);
        return Host.find(visible().getView(), AudioPagerView.class).getAbsListView();
    }

    private Fragment visible() {
        // Whatever section the activity shows at the moment of the call.
        return Host.visibleSection(mActivity);
    }
}
