package com.solvelio.vk.player.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.activities.VideoPlayActivity;
import com.solvelio.vk.player.views.fragments.MediaFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J7: my video grid from the VK stand-in: list, search with video history, more, long-press actions, tap. */
@RunWith(AppTestRunner.class)
public class MyVideoJobTest {
    private VkServer mVk;
    /**
     * Stays null until openMyVideo runs, so longPress(int) and the more-videos toast lookup must
     * come after it.
     */
    private MyMediaActivity mActivity;

    @Before
    public void setUp() {
        mVk = Host.signIn();
        // Turns the autoComplete preference on before any activity launches, so every test starts
        // with it set.
        Host.app().getSharedPreferences("autoComplete", Context.MODE_PRIVATE).edit()
                .putBoolean("isAutoCompleteOn", true).commit();
    }

    @Test
    public void myVideosAreListedAndSearchAddsMatchesToVideoHistory() {
        VideoPagerView page = openMyVideo();
        assertEquals(Arrays.asList("Live at the Pier", "Studio Diary"), titles(page));
        int calls = mVk.calls().size();
        search(page, "session");
        Host.waitFor(() -> items(page).contains("Glass Orchard Session"));
        // Lets background work finish, so the call log and the completion lists are final before
        // they are asserted.
        Host.waitForBackground();
        assertEquals(calls + 1, mVk.calls().size());
        assertEquals(Arrays.asList("Glass Orchard Session"), titles(page));
        // The typed term is what gets stored, not the matched title, and only in the video list.
        assertEquals(Arrays.asList("session"), MediaFragment.getInstance().getVideoCompletes());
        assertTrue(MediaFragment.getInstance().getAudioCompletes().isEmpty());
    }

    @Test
    public void failedSearchAddsNothing() {
        VideoPagerView page = openMyVideo();
        // Replaces the stored session token, so the request sent on Enter fails; the grid keeps
        // only the local "live" filter result and gains nothing.
        Host.storeSession("expired", mVk.userId());
        int calls = mVk.calls().size();
        search(page, "live");
        Host.waitFor(() -> mVk.calls().size() > calls);
        Host.waitForBackground();
        assertEquals(Arrays.asList("Live at the Pier"), titles(page));
    }

    @Test
    public void moreVideosAppendsTheNextPage() {
        // With 100 extra videos the user owns 102, but the first load shows 100; the more action
        // then appends the last 2, making index 101 the last row.
        mVk.addVideos(mVk.userId(), 100);
        VideoPagerView page = openMyVideo();
        assertEquals(100, page.getAbsListView().getAdapter().getCount());
        // Calls the fragment's menu handler directly with a wrapped Robolectric menu item instead
        // of going through an action bar.
        MediaFragment.getInstance().onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionMoreVideo)));
        Host.waitFor(() -> mActivity.getString(R.string.sMoreVideoComplete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(102, page.getAbsListView().getAdapter().getCount());
        assertEquals("Live at the Pier #100", title(page, 101));
    }

    @Test
    public void longPressSortsAddsAndDeletes() {
        VideoPagerView page = openMyVideo();
        longPress(page, 0, "Shortest first");
        assertEquals(Arrays.asList("Studio Diary", "Live at the Pier"), titles(page));
        longPress(page, 0, "Longest first");
        assertEquals(Arrays.asList("Live at the Pier", "Studio Diary"), titles(page));

        // After the two sorts the order is back to the original, so position 1 is "Studio Diary";
        // deleting needs the confirmation dialog's positive button.
        longPress(page, 1, R.string.sDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> items(page).equals(Arrays.asList("Live at the Pier")));
        assertEquals(Arrays.asList("Live at the Pier"), myVideos());

        search(page, "orchard");
        Host.waitFor(() -> items(page).contains("Glass Orchard Session"));
        // Position 0 is now the search result, which the user does not own; adding it makes the
        // server list hold two videos, with the new one first.
        longPress(page, 0, R.string.sAudioAdd);
        Host.waitFor(() -> myVideos().size() == 2);
        assertEquals(Arrays.asList("Glass Orchard Session", "Live at the Pier"), myVideos());
    }

    @Test
    public void tapOpensTheDetailAndKeepsTheGridOnScreenRefreshed() {
        VideoPagerView page = openMyVideo();
        row(page, 0).performClick();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), started.getComponent().getClassName());
        // 4001 is the id this test expects for the first listed video, passed to the player under
        // the "vid" extra.
        assertEquals(4001L, started.getLongExtra("vid", 0));
        assertSame(page, VideoPagerView.getVideoPagerView());
    }

    private VideoPagerView openMyVideo() {
        mActivity = Host.launch(MyMediaActivity.class, new Intent());
        Host.openSection(mActivity, 1, MediaFragment.class);
        Host.waitFor(() -> videos() != null);
        return videos();
    }

    private VideoPagerView videos() {
        Fragment shown = Host.visibleSection(mActivity);
        // Gives null while another section is visible, which keeps the waitFor in openMyVideo
        // polling.
        return shown instanceof MediaFragment ? Host.find(shown.getView(), VideoPagerView.class) : null;
    }

    private static void search(VideoPagerView page, String text) {
        TextView field = (TextView) page.findViewById(R.id.txtMessageText);
        field.setText(text);
        // Waits for the local filter to narrow the grid before Enter is sent; the match
        // lower-cases only the titles, so callers must pass lowercase text.
        Host.waitFor(() -> items(page).stream().allMatch(t -> t.toLowerCase().contains(text)));
        // one Enter press, as the host delivers it
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private void longPress(VideoPagerView page, int position, int action) {
        longPress(page, position, mActivity.getString(action));
    }

    private void longPress(VideoPagerView page, int position, String action) {
        row(page, position).performLongClick();
        Host.choose(action);
        Host.waitFor(() -> true);
    }

    private static View row(VideoPagerView page, int position) {
        AbsListView grid = page.getAbsListView();
        // Passes no convertView, so each call builds a fresh row from the adapter; clicks on it
        // work only through listeners the adapter sets on the row.
        return grid.getAdapter().getView(position, null, grid);
    }

    private List<String> myVideos() {
        List<String> r = new ArrayList<String>();
        for (Map<String, Object> v : mVk.videos())
            if (v.get("owner_id").equals(mVk.userId()))
                r.add((String) v.get("title"));
        return r;
    }

    private static List<String> titles(VideoPagerView page) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < page.getAbsListView().getAdapter().getCount(); i++)
            r.add(title(page, i));
        return r;
    }

    private static List<String> items(VideoPagerView page) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < page.getAbsListView().getAdapter().getCount(); i++)
            r.add(((VideoFile) page.getAbsListView().getAdapter().getItem(i)).getTitle());
        return r;
    }

    private static String title(VideoPagerView page, int position) {
        return ((TextView) row(page, position).findViewById(R.id.txtName)).getText().toString();
    }
}
