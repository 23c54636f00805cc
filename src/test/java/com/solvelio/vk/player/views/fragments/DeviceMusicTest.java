/*
 * Checks the device music section against a MediaStore content provider that the test fills. It
 * covers tracks sorted by title, playlists that are created, renamed, filled, emptied and deleted,
 * and a folder page whose cue sheet splits one file into tracks. Each test writes small files
 * under Music/ with track(), which also gives Robolectric's media player their durations, then
 * opens the section with open() and reads rows with texts(). settle() runs the app's services and
 * idles the main looper for 100 ms; most helpers call it first, so that asynchronous loads and
 * dialogs are in place before a check.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.widgets.MusicFoldersView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MediaStoreProvider;

/** J17: device tracks, playlists, folders and cue sheets from the MediaStore stand-in. */
@RunWith(AppTestRunner.class)
public class DeviceMusicTest {
    private MediaStoreProvider mStore;
    private File mMusic;
    private DeviceAudioListFragment mDevice;

    @Before
    public void setUp() throws Exception {
        Host.signIn();
        Host.clearStatics();
        mStore = MediaStoreProvider.register();
        // External storage must read as mounted before any file is written under Music/.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mMusic = new File(Environment.getExternalStorageDirectory(), "Music");
    }

    @Test
    public void tracksListedByTitleAndATapPlaysTheList() throws Exception {
        track("Rock/b.mp3", "Beta", "Band B", 200);
        track("Rock/a.mp3", "Alpha", "Band A", 65);
        open();
        ListView tracks = mDevice.getDeviceAudioView().getListView();
        // Rows are sorted by title, not by the order added, so Alpha comes before Beta.
        assertEquals(Arrays.asList("Alpha", "Beta"), texts(tracks, R.id.txtTitle));
        // Durations are given in seconds and shown as m:ss, so 65 s becomes 1:05 and 200 s becomes
        // 3:20.
        assertEquals(Arrays.asList("1:05", "3:20"), texts(tracks, R.id.txtDuration));

        tracks.getChildAt(1).performClick();
        Host.waitFor(() -> Host.playing("Beta"));
        // binding a row while a track plays does not mark the list changed
        int[] changes = {0};
        // The counter is an array so the anonymous observer can increment it.
        tracks.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        tracks.getAdapter().getView(0, null, tracks);
        assertEquals(0, changes[0]);
    }

    @Test
    public void playlistsAreCreatedRenamedFilledAndDeleted() throws Exception {
        long alpha = track("a.mp3", "Alpha", "Band A", 65);
        long beta = track("b.mp3", "Beta", "Band B", 200);
        open();
        ListView tracks = mDevice.getDeviceAudioView().getListView();
        ListView playlists = mDevice.getPlaylistView().getListView();
        // Child 1 is Beta, the second row by title.
        tracks.getChildAt(1).performLongClick();
        action(R.string.sAddToPlaylist);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // create
        answer("Road");
        assertEquals(Arrays.asList("Road"), texts(playlists, R.id.playlist_item_name));
        assertEquals(Arrays.asList(String.valueOf(beta)), members());

        // texts lists only Road, so child 0 of the playlist list has no name view and the first
        // playlist is child 1.
        playlists.getChildAt(1).performLongClick();
        action(R.string.sRename);
        answer("Trip");
        assertEquals(Arrays.asList("Trip"), texts(playlists, R.id.playlist_item_name));

        tracks.getChildAt(0).performLongClick();
        action(R.string.sAddToPlaylist);
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list)).getChildAt(0).performClick();
        playlists.getChildAt(1).performClick();
        settle();
        assertEquals("Trip", mDevice.getPagerAdapter().getPageTitle(0));
        // Opening a playlist gives page 0 its name as title and lists its members in the order
        // they were added, Beta then Alpha.
        assertEquals(Arrays.asList("Beta", "Alpha"), texts(tracks, R.id.txtTitle));

        tracks.getChildAt(0).performLongClick();
        action(R.string.sRemoveFromPlaylist);
        assertEquals(Arrays.asList("Alpha"), texts(tracks, R.id.txtTitle));
        assertEquals(Arrays.asList(String.valueOf(alpha)), members());

        playlists.getChildAt(1).performLongClick();
        action(R.string.sDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(), texts(playlists, R.id.playlist_item_name));
        // Once the playlist is deleted, page 0 goes back to all tracks sorted by title under the
        // sTracks title.
        assertEquals(Arrays.asList("Alpha", "Beta"), texts(tracks, R.id.txtTitle));
        assertEquals(Host.app().getString(R.string.sTracks), mDevice.getPagerAdapter().getPageTitle(0));
    }

    @Test
    public void folderWithCueSheetListsItsTracksAndOneStartsAtItsStart() throws Exception {
        track("Live/album.flac", "Live album", "Band", 300);
        ShadowMediaMetadataRetriever.addMetadata(new File(mMusic, "Live/album.flac").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "300000");
        // Cue times are minutes:seconds:frames: track 2's INDEX 01 at 01:30:00 is 90 s, so Intro
        // lasts 1:30 and Song the remaining 210 s of the 300 s file, 3:30, while its INDEX 00 at
        // 88 s does not set its start.
        Host.write(new File(mMusic, "Live/album.cue"), ("PERFORMER \"Band\"\nTITLE \"Live\"\nFILE \"album.flac\" WAVE\n"
                + "  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Song\"\n    PERFORMER \"Singer\"\n    INDEX 00 01:28:00\n"
                + "    INDEX 01 01:30:00\n").getBytes("UTF-8"));
        track("Rock/a.mp3", "Alpha", "Band A", 65);
        open();
        // Page 2 of the section's pager is the folder list.
        mDevice.setCurrentItem(2);
        settle();
        ListView folders = Host.find(mDevice.getView(), MusicFoldersView.class).getAbsListView();
        assertEquals(Arrays.asList("Live", "Rock"), texts(folders, R.id.txtTitle));

        folders.getChildAt(0).performClick();
        settle();
        ListView tracks = mDevice.getDeviceAudioView().getListView();
        assertEquals(0, mDevice.getCurrentItem());
        assertEquals("Live", mDevice.getPagerAdapter().getPageTitle(0));
        assertEquals(Arrays.asList("Intro", "Song"), texts(tracks, R.id.txtTitle));
        // Intro has no PERFORMER of its own and takes the file-level Band; Song shows its own
        // Singer.
        assertEquals(Arrays.asList("Band", "Singer"), texts(tracks, R.id.txtArtist));
        assertEquals(Arrays.asList("1:30", "3:30"), texts(tracks, R.id.txtDuration));

        tracks.getChildAt(1).performClick();
        // The player must not only play Song but be at or past 90000 ms, Song's INDEX 01 start.
        Host.waitFor(() -> Host.playing("Song")
                && AudioService.getAudioPlayerService().getPlayerWrapper().getMediaPlayer().getCurrentPosition() >= 90000);

        // back to the folders: another folder's tracks replace the rows shown
        mDevice.setCurrentItem(2);
        settle();
        folders.getChildAt(1).performClick();
        settle();
        assertEquals(Arrays.asList("Alpha"), texts(tracks, R.id.txtTitle));

        // a folder removed from the device since the list was made still opens
        new File(mMusic, "Rock/a.mp3").delete();
        new File(mMusic, "Rock").delete();
        mDevice.setCurrentItem(2);
        settle();
        folders.getChildAt(1).performClick();
        settle();
        // Only the page title is checked, since the folder no longer has any tracks.
        assertEquals("Rock", mDevice.getPagerAdapter().getPageTitle(0));
    }

    /** Writes a small file under Music/ and adds it to the stand-in and to the player's sources. */
    private long track(String path, String title, String artist, int seconds) throws IOException {
        File file = new File(mMusic, path);
        Host.write(file, new byte[] {1, 2, 3});
        // The player gets this duration for the file's path; the provider gets the same value in
        // ms, and the id it returns is the one members() reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return mStore.addTrack(file, title, artist, seconds * 1000L);
    }

    /** Starts the app from its launcher and opens device music (menu row 10) from the drawer. */
    private void open() {
        MyMediaActivity activity = Host.startApp();
        mDevice = Host.openSection(activity, 10, DeviceAudioListFragment.class);
        settle();
    }

    /** Types the name into the open playlist-name dialog and confirms it. */
    private void answer(String name) {
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtArtist)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the item of the quick-action popup that is showing. */
    private void action(int label) {
        Host.choose(Host.app().getString(label));
        settle();
    }

    /** Audio ids of every playlist's members in the stand-in. */
    private static List<String> members() {
        List<String> ids = new ArrayList<String>();
        Cursor playlists = Host.app().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        while (playlists.moveToNext()) {
            Cursor c = Host.app().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri(
                    "external", playlists.getLong(0)), null, null, null, null);
            while (c.moveToNext()) {
                ids.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
            }
            c.close();
        }
        playlists.close();
        return ids;
    }

    /** The texts the laid-out rows of the list show in the view with this id. */
    private static List<String> texts(ListView list, int id) {
        settle();
        List<String> texts = new ArrayList<String>();
        // A hidden list yields no texts even if it still has child views.
        if (list.getVisibility() != View.VISIBLE) {
            return texts; // the empty view shows instead
        }
        // Only laid-out children are read, so rows outside the visible area are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static void settle() {
        // Services run before the looper is idled, so anything they post in this run is handled
        // within the same settle.
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
