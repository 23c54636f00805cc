/*
 * Drives the Last.fm recommended section of MyMediaActivity against a LastFmServer. setUp signs in
 * to VK, prepares that server and launches the screen, and each test then opens the section.
 * signIn answers the credentials dialog that the section raises after its first request fails. The
 * artist list is the section's pager page that is not an AudioPagerView, and artists reads the
 * text cell of each of its rows, so the waits poll until those rows appear. Toasts are cleared
 * inside signIn, so toast assertions see only what came after the dialog was confirmed.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.LastFmServer;

import java.util.Arrays;
import java.util.List;

/** J12: Last.fm recommended artists: credentials dialog, sign-in, the list, a tap searches VK. */
@RunWith(AppTestRunner.class)
public class LastFmJobTest {
    private LastFmServer mFm;
    private MyMediaActivity mActivity;

    @Before
    public void setUp() {
        Host.signIn();
        mFm = FmScreens.lastFm();
        mActivity = FmScreens.launch();
    }

    @Test
    public void signInListsRecommendedArtistsAndATapListsTheirTracks() {
        LastFmRecommended fragment = Host.openSection(mActivity, 5, LastFmRecommended.class);
        signIn(mFm.user(), mFm.password());
        // The server returns three artists, and waiting on the size keeps the next assertion from
        // reading a list that is only partly filled.
        Host.waitFor(() -> artists(fragment).size() == 3);
        assertEquals(Arrays.asList("Paper Maps", "Glass Orchard", "Iron Meadow"), artists(fragment));
        assertEquals(Host.app().getString(R.string.sLastFmAuthSuccess), ShadowToast.getTextOfLatestToast());

        // Taps the first artist, Paper Maps. The section then fills an AudioPagerView with that
        // artist's tracks, and the wait below needs its two titles.
        artistList(fragment).performItemClick(null, 0, 0);
        AudioPagerView tracks = Host.find(fragment.getView(), AudioPagerView.class);
        Host.waitFor(() -> Host.texts(tracks.getAbsListView(), R.id.txtTitle).size() == 2);
        assertEquals(Arrays.asList("Long Road", "Night Train"), Host.texts(tracks.getAbsListView(), R.id.txtTitle));
        // "Long Road" is the user's own track: its long press offers saving it
        MediaScreens.row(tracks.getAbsListView(), 0).performLongClick();
        // Checking both the first item and the item count shows that saving is the only action the
        // popup offers for this row.
        assertEquals(Host.app().getString(R.string.sAudioSave), Host.popupItems().get(0).getText().toString());
        assertEquals(1, Host.popupItems().size());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsNoSession() {
        Host.openSection(mActivity, 5, LastFmRecommended.class);
        signIn(mFm.user(), "not-the-password");
        // The two calls are the first recommendations request and the rejected session request.
        // Waiting for both the count and the error toast keeps the assertions from running ahead
        // of the sign-in.
        Host.waitFor(() -> mFm.calls().size() == 2
                && Host.app().getString(R.string.sLastFmAuthError).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("user.getrecommendedartists", "auth.getmobilesession"), mFm.calls());
        // The stored token must still equal the empty default, so the rejected password left no
        // session in the fm_creds preferences.
        assertEquals("", Host.app().getSharedPreferences("fm_creds", Context.MODE_PRIVATE).getString("fmtoken", ""));
    }

    @Test
    public void theAnswerGoesToLastFmWhenMoodsWereOpenedMeanwhile() {
        // The moods server is prepared before the drawer taps, so the moods section has data when
        // it is opened second.
        FmScreens.stereomood();
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        // openSection uses drawer positions 5 and 11 for LastFmRecommended and StereoMoodFragment
        // in these tests. Idling the main looper after each tap lets that section change finish
        // before the next tap.
        drawer.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        drawer.performItemClick(null, 11, 11);
        shadowOf(Looper.getMainLooper()).idle();
        StereoMoodFragment moods = (StereoMoodFragment) Host.visibleSection(mActivity);
        // Passes only when the credentials dialog appears and the moods track list has more than
        // 10 rows, that is its ten tracks plus the trailing more row. This means the late Last.fm
        // answer did not take over the moods list.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Host.find(moods.getView(), AudioPagerView.class, v -> v.getAbsListView().getCount() > 10) != null);
    }

    /** Waits for the credentials dialog that the failed first request opens, fills it in and confirms. */
    private void signIn(String user, String password) {
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With toasts cleared here, getTextOfLatestToast can only return a toast raised by this
        // sign-in.
        ShadowToast.reset();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.fmLoginText)).setText(user);
        ((EditText) dialog.findViewById(R.id.fmPasswordText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ListView artistList(LastFmRecommended fragment) {
        // The artist page is told apart from the tracks page by not being an AudioPagerView. Until
        // the section has built it, null is returned and passed on to Host.texts.
        PagerItemView<?> page = Host.find(fragment.getView(), PagerItemView.class, v -> !(v instanceof AudioPagerView));
        return page == null ? null : (ListView) page.getAbsListView();
    }

    private static List<String> artists(LastFmRecommended fragment) {
        // Each artist name sits in the view_popular_genre_textview cell of its row.
        return Host.texts(artistList(fragment), R.id.view_popular_genre_textview);
    }
}
