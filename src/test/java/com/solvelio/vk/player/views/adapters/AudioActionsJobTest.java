/*
 * Exercises the long-press popup on my audio's tracks and the selection-mode download, against the
 * VkServer from MediaScreens, which starts with four own tracks: First Light, Harbour Rain, Long
 * Road and Quiet Engines in rows 0 to 3. Each test acts through the Host and MediaScreens UI
 * helpers and waits for the asynchronous result with Host.waitFor. It then checks the list on
 * screen and either the server's track and album maps or the files in the cache directory. Row
 * numbers refer to the list as it stands at that step, so after a search or a deletion they index
 * the new order.
 */
package com.solvelio.vk.player.views.adapters;

import static com.solvelio.vk.player.Host.openSection;
import static com.solvelio.vk.player.Host.popupItems;
import static com.solvelio.vk.player.Host.press;
import static com.solvelio.vk.player.Host.texts;
import static com.solvelio.vk.player.views.fragments.MediaScreens.longPressAndChoose;
import static com.solvelio.vk.player.views.fragments.MediaScreens.page;
import static com.solvelio.vk.player.views.fragments.MediaScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.fragments.AudioListFragment;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.fragments.MediaScreens;
import com.solvelio.vk.player.views.widgets.AlbumPagerView;
import com.solvelio.vk.player.views.widgets.AudioPagerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J5: the long-press actions on tracks and the multi-select download, against the VK stand-in. */
@RunWith(AppTestRunner.class)
public class AudioActionsJobTest {
    private MyMediaActivity mActivity;
    private MediaFragment mMedia;
    private ListView mList;

    @Before
    public void setUp() {
        mActivity = MediaScreens.start();
        // Every test starts on the audio page of section 0 and waits for all four rows, so row
        // positions are fixed before any long press.
        mMedia = openSection(mActivity, 0, MediaFragment.class);
        mList = page(mMedia, AudioPagerView.class).getAbsListView();
        Host.waitFor(() -> mList.getCount() == 4);
    }

    @Test
    public void deletingAnOwnTrackRemovesItThereAndHere() {
        longPressAndChoose(mList, 0, text(R.string.sDelete));
        press(DialogInterface.BUTTON_POSITIVE);
        // The deletion on the server returns asynchronously; the count dropping from 4 to 3 shows
        // the list was reloaded.
        Host.waitFor(() -> mList.getCount() == 3);
        assertEquals(Arrays.asList("Harbour Rain", "Long Road", "Quiet Engines"), texts(mList, R.id.txtTitle));
        assertEquals(null, track(1001, "First Light"));
        assertEquals(text(R.string.sAudioDeleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOwnTrackMovesToAnAlbumAndToANewOne() {
        longPressAndChoose(mList, 3, text(R.string.sMoveToAlbum));
        // Item 1 of the album chooser is the album the server then records as 502 on the track.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.waitFor(() -> text(R.string.sAudioMovedToAlbum).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(502L, track(1001, "Quiet Engines").get("album"));

        longPressAndChoose(mList, 3, text(R.string.sMoveToAlbum));
        // The chooser's positive button opens a second dialog for a new album name, whose text
        // field has the id txtArtist; that dialog's positive button creates the album and moves
        // the track into it.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtArtist)).setText("Evening");
        press(DialogInterface.BUTTON_POSITIVE);
        // Both halves are needed: the album must exist on the server, and the track's album field
        // must equal the new album_id.
        Host.waitFor(() -> album("Evening") != null && album("Evening").get("album_id").equals(track(1001, "Quiet Engines").get("album")));
        // the app reloads my media: the new album is in the grid and lists the track
        GridView albums = page(mMedia, AlbumPagerView.class).getAbsListView();
        Host.waitFor(() -> texts(albums, R.id.txtTitle).equals(Arrays.asList("Morning", "Road Trip", "Evening")));
        albums.performItemClick(row(albums, 2), 2, 2);
        Host.waitFor(() -> Host.visibleSection(mActivity) instanceof AudioListFragment);
        assertEquals(Arrays.asList("Quiet Engines"), texts(((AudioListFragment) Host.visibleSection(mActivity)).getListView(), R.id.txtTitle));
    }

    @Test
    public void savingATrackWritesItAndItsLyricsToTheDevice() throws Exception {
        longPressAndChoose(mList, 1, text(R.string.sAudioSave));
        assertEquals(text(R.string.sStartDownload), ShadowToast.getTextOfLatestToast());
        File dir = LocalDataProvider.createCacheDirectory(mActivity);
        // Saved tracks are looked up by artist, a space and the title, so row 1 becomes Northern
        // Lines Harbour Rain.
        Host.waitFor(() -> LocalDataProvider.getInstance().isAudioInSaved("Northern Lines Harbour Rain"));
        // The .da0 file must have data and the .da1 file holds the lyrics as UTF-8 text; both
        // share the base name 1001_3002.
        assertTrue(new File(dir, "1001_3002.da0").length() > 0);
        assertEquals("Rain on the harbour\nboats asleep in a row", new String(
                java.nio.file.Files.readAllBytes(new File(dir, "1001_3002.da1").toPath()), "UTF-8"));
        Host.waitFor(() -> row(mList, 1).findViewById(R.id.savedIndicator).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchByArtistThenAddAnotherOwnersTrack() {
        longPressAndChoose(mList, 2, text(R.string.sSearchByArtist));
        // Searching by row 2's artist replaces the rows with the results; Night Train, now row 1,
        // is not yet among owner 1001's tracks.
        Host.waitFor(() -> texts(mList, R.id.txtTitle).equals(Arrays.asList("Long Road", "Night Train")));
        longPressAndChoose(mList, 1, text(R.string.sAudioAdd));
        Host.waitFor(() -> track(1001, "Night Train") != null);
        Host.waitFor(() -> text(R.string.sAudioAdded).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the search message returns to my own list: the four original tracks plus the
        // added one at the top, five in all.
        mMedia.getView().findViewById(R.id.btnClearMessage).performClick();
        Host.waitFor(() -> "Night Train".equals(texts(mList, R.id.txtTitle).get(0)));
        assertEquals(5, mList.getCount());
    }

    @Test
    public void selectedTracksDownloadFromTheMenu() {
        select();
        // In selection mode the popup offers six actions: the four usual ones plus the two
        // selection items whose removal is checked at the end.
        assertEquals(6, items(0).size());
        row(mList, 0).performClick();
        row(mList, 2).performClick();
        // With rows picked, choosing the menu item again asks to confirm the download, and the
        // positive button starts it.
        select();
        press(DialogInterface.BUTTON_POSITIVE);
        File dir = LocalDataProvider.createCacheDirectory(mActivity);
        // Only rows 0 and 2 are downloaded, as 1001_3001 and 1001_3003; row 1's file must not
        // appear.
        Host.waitFor(() -> LocalDataProvider.getInstance().getAudios().size() == 2);
        assertTrue(new File(dir, "1001_3001.da0").exists() && new File(dir, "1001_3003.da0").exists());
        assertFalse(new File(dir, "1001_3002.da0").exists());
        // the two selection items added to the popup are gone again
        assertEquals(Arrays.asList(text(R.string.sDelete), text(R.string.sAudioSave), text(R.string.sMoveToAlbum),
                text(R.string.sSearchByArtist)), items(0));
    }

    /** A track picked, then all picked, then that track unpicked: the download leaves it out. */
    @Test
    public void aTrackUnpickedAfterSelectAllIsNotDownloaded() {
        select();
        row(mList, 0).performClick();
        longPressAndChoose(mList, 1, text(R.string.sSelectAll));
        row(mList, 0).performClick();
        select();
        press(DialogInterface.BUTTON_POSITIVE);
        File dir = LocalDataProvider.createCacheDirectory(mActivity);
        // Waiting for at least three and then for background work to finish means a late fourth
        // download would break the exact count.
        Host.waitFor(() -> LocalDataProvider.getInstance().getAudios().size() >= 3);
        Host.waitForBackground();
        assertEquals(3, LocalDataProvider.getInstance().getAudios().size());
        assertFalse(new File(dir, "1001_3001.da0").exists());
    }

    private void select() {
        mMedia.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionSelectAudio)));
        // Lets queued main-thread work run, so the menu action has taken effect before the caller
        // continues.
        Host.waitFor(() -> true);
    }

    /** Titles of the actions the popup of a long press on the row offers. */
    private List<String> items(int position) {
        row(mList, position).performLongClick();
        List<String> r = new ArrayList<String>();
        for (TextView item : popupItems())
            r.add(item.getText().toString());
        // Dismissed so that the next long press's popup is the latest one.
        shadowOf(Host.app()).getLatestPopupWindow().dismiss();
        return r;
    }

    private String text(int id) {
        return mActivity.getString(id);
    }

    private static Map<String, Object> track(long owner, String title) {
        // owner is boxed to Long, so a track matches only when the server map holds owner_id as a
        // Long; null means no such track.
        for (Map<String, Object> t : MediaScreens.vk().tracks())
            if (t.get("owner_id").equals(owner) && t.get("title").equals(title))
                return t;
        return null;
    }

    private static Map<String, Object> album(String title) {
        for (Map<String, Object> a : MediaScreens.vk().albums())
            if (a.get("title").equals(title))
                return a;
        return null;
    }
}
