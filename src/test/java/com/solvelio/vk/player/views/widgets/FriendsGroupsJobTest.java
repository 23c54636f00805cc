package com.solvelio.vk.player.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.activities.VideoPlayActivity;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.fragments.OthersFragment;
import com.solvelio.vk.player.views.helpers.NavigationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J10: friends and groups from the VK stand-in; a tap opens that owner's media, back returns. */
@RunWith(AppTestRunner.class)
@Config(shadows = FriendsGroupsJobTest.PostingReceiver.class)
public class FriendsGroupsJobTest {
    private MyMediaActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The app keeps its navigation in statics; each test starts from a fresh launch.
        NavigationHelper.topFragment = null;
        java.lang.reflect.Field stack = NavigationHelper.class.getDeclaredField("fragmentStack");
        stack.setAccessible(true);
        ((java.util.Stack<?>) stack.get(null)).clear();
        MyMediaActivity.setActiveItem(-1);
        Host.signIn();
        mActivity = Host.launch(MyMediaActivity.class, new Intent());
    }

    @Test
    public void friendTapListsTheFriendsTracksAndBackReturnsToTheList() {
        ListView friends = openSection(2).getAbsListView();
        assertEquals(Arrays.asList("Anna Volkova", "Maria Orlova"), texts(friends, R.id.txtName));
        friends.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Summer Static", "Night Train"), texts(audioList(), R.id.txtTitle));

        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible() instanceof OthersFragment);
        assertTrue(friends.isShown());
    }

    @Test
    public void groupTapListsTheGroupsTracks() {
        ListView groups = openSection(3).getAbsListView();
        assertEquals(Arrays.asList("Open Sound Club", "Backstage Circle"), texts(groups, R.id.txtName));
        groups.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Club Anthem", "Radio Silence"), texts(audioList(), R.id.txtTitle));
    }

    @Test
    public void closedGroupVideoShowsTheClosedWarning() {
        openSection(3).getAbsListView().performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Secret Chord"), texts(audioList(), R.id.txtTitle));
        ((MediaFragment) visible()).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        find(visible().getView(), VideoPagerView.class).getAbsListView().performItemClick(null, 0, 0);
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        VideoPlayActivity player = Host.launch(VideoPlayActivity.class, play);
        TextView warning = (TextView) player.findViewById(R.id.txtWarningMessage);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(player.getString(R.string.sVideoClosedWarn), warning.getText().toString());
    }

    /** Chooses the drawer row and waits for the friends (2) or groups (3) page. */
    private PagerItemView<ListView> openSection(int row) {
        ((ListView) mActivity.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        Host.waitFor(() -> visible() instanceof OthersFragment && page(row - 2) != null
                && page(row - 2).getAbsListView().getCount() > 0);
        return page(row - 2);
    }

    private PagerItemView<ListView> page(int index) {
        return index == 0 ? find(visible().getView(), FriendsPagerView.class) : find(visible().getView(), GroupsPagerView.class);
    }

    private ListView audioList() {
        Host.waitFor(() -> visible() instanceof MediaFragment && find(visible().getView(), AudioPagerView.class) != null
                && find(visible().getView(), AudioPagerView.class).getAbsListView().getCount() > 0);
        return find(visible().getView(), AudioPagerView.class).getAbsListView();
    }

    private Fragment visible() {
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments())
            if (f != null && f.isVisible() && f.getId() == R.id.lContent)
                return f;
        return null;
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T r = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (r != null)
                    return r;
            }
        return null;
    }

    private static List<String> texts(AbsListView list, int id) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return r;
    }

    /** Robolectric's ResultReceiver shadow replies on the sending thread; Android posts to the Handler. */
    @Implements(android.os.ResultReceiver.class)
    public static class PostingReceiver {
        @RealObject
        private android.os.ResultReceiver mReal;

        @Implementation
        protected void send(int code, android.os.Bundle data) {
            Reflector.reflector(Android.class, mReal).send(code, data);
        }

        @ForType(android.os.ResultReceiver.class)
        interface Android {
            @Direct
            void send(int code, android.os.Bundle data);
        }
    }
}
