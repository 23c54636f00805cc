/*
 * Drives the saved-audio section through taps and long-press actions, and checks both what the
 * list shows and the files behind it. Each test first writes track files and a serialized index
 * into the cache directory with save, then opens the section through open and acts on rows. It
 * then checks the screen, the index read back by index, the player service, or the uploads and
 * tracks recorded by the VkServer in mVk. Most steps call settle so that services and the main
 * looper run before anything is asserted; texts, action and drag do this themselves.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.ringtone.RingtoneEditActivity;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.MediaStoreProvider;
import standin.VkServer;

/** J14: saved audio: list, play, delete, rearrange, resync, upload to VK, set as ringtone. */
@RunWith(AppTestRunner.class)
public class SavedAudioJobTest {
    /**
     * Server object returned by sign-in: save reads its tracks to build saved files, and the
     * upload test reads its uploads and tracks.
     */
    private VkServer mVk;
    /**
     * Cache directory holding the .da0 track files and the audio_files index; every path the tests
     * check is resolved against it.
     */
    private File mDir;
    /**
     * Main screen launched by open (or directly), used later to look up fragments by id or tag.
     */
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mVk = Host.signIn();
        Host.clearStatics();
        // Set before createCacheDirectory is called, so the directory is created while storage
        // reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mDir = LocalDataProvider.createCacheDirectory(Host.app());
        // Every media source reports a 200000 ms duration and no preparation delay, so the few
        // bytes save writes can still be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
    }

    @Test
    public void savedTracksAreListedAndATapPlaysTheSavedFile() throws Exception {
        // Both files are written and both are indexed, so the list shows two rows without any
        // resync.
        save(2, 3001, 3002);
        ListView list = open();
        assertEquals(Arrays.asList("First Light", "Harbour Rain"), texts(list, R.id.txtTitle));
        assertEquals(Arrays.asList("Northern Lines", "Northern Lines"), texts(list, R.id.txtArtist));

        // Row 1 is Harbour Rain (aid 3002), so the player's data source must be the local file
        // 1001_3002.da0 and not a network URL.
        list.getChildAt(1).performClick();
        Host.waitFor(() -> Host.playing("Harbour Rain"));
        assertEquals(DataSource.toDataSource(new File(mDir, "1001_3002.da0").getPath()),
                shadowOf(Host.service(AudioService.class).getPlayerWrapper().getMediaPlayer()).getDataSource());
        // binding a row while a track plays does not mark the list changed
        int[] changes = {0};
        // Counts onChanged calls, so the assertion below can prove that binding a row fires none.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Binds row 0 directly through the adapter while Harbour Rain is playing; the count must
        // stay at 0.
        list.getAdapter().getView(0, null, list);
        assertEquals(0, changes[0]);
    }

    @Test
    public void deleteRemovesOneTrackAndDeleteAllTheRest() throws Exception {
        // All three tracks are indexed, so after one delete the index must hold 3 - 1 = 2 entries.
        save(3, 3001, 3002, 3003);
        ListView list = open();
        list.getChildAt(0).performLongClick();
        action(R.string.sDelete);
        Host.waitFor(() -> texts(list, R.id.txtTitle).equals(Arrays.asList("Harbour Rain", "Long Road")));
        assertFalse(new File(mDir, "1001_3001.da0").exists());
        assertEquals(2, index().size());

        list.getChildAt(1).performLongClick();
        action(R.string.sAudioDeleteAll);
        // Delete all first asks for confirmation; only the positive button goes on with the
        // delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> texts(list, R.id.txtTitle).isEmpty());
        // Counts the .da0 files plus the audio_files index; 0 means both the track files and the
        // index file are gone.
        assertEquals(0, mDir.list((dir, name) -> name.endsWith(".da0") || name.equals("audio_files")).length);
    }

    /** A delete before the player service has come up still removes the track. */
    @Test
    public void deleteWorksBeforeThePlayerRuns() throws Exception {
        save(2, 3001, 3002);
        ListView list = open();
        // Clearing the static service reference puts the screen in the state it has before the
        // player service exists; the delete must still remove the row and the file.
        ReflectionHelpers.setStaticField(AudioService.class, "mAudioService", null);
        list.getChildAt(0).performLongClick();
        action(R.string.sDelete);
        Host.waitFor(() -> texts(list, R.id.txtTitle).equals(Arrays.asList("Harbour Rain")));
        assertFalse(new File(mDir, "1001_3001.da0").exists());
    }

    @Test
    public void rearrangingWhilePlayingReordersTheListAndThePlayerWithoutStopping() throws Exception {
        save(3, 3001, 3002, 3003);
        ListView list = open();
        // Playback starts first, so the reorder below happens while a track is playing.
        list.getChildAt(0).performClick();
        Host.waitFor(() -> Host.playing("First Light"));

        list.getChildAt(0).performLongClick();
        action(R.string.sRearrange);
        DragSortFragment sort = (DragSortFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.lContent);
        // Dragging row 0 to row 2 turns First Light, Harbour Rain, Long Road into Harbour Rain,
        // Long Road, First Light.
        drag(sort.getListView(), 0, 2);
        sort.getView().findViewById(R.id.btnSortOk).performClick();
        settle();

        List<String> order = Arrays.asList("Harbour Rain", "Long Road", "First Light");
        // After the sort screen closes, the saved list is found by its fragment tag, not by
        // container id.
        ListView shown = ((SavedListFragment) mActivity.getSupportFragmentManager().findFragmentByTag("saved")).getListView();
        assertEquals(order, texts(shown, R.id.txtTitle));
        // The persisted index and the player's playlist both reach the new order asynchronously,
        // so the test polls for both together.
        Host.waitFor(() -> titles(index()).equals(order)
                && titles(Host.service(AudioService.class).getPlayerWrapper().getPlaylistManagerSongs()).equals(order));
        // The track that was playing before the drag is still the one playing.
        assertTrue(Host.playing("First Light"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void resyncAddsSavedFilesThatLostTheirIndexEntry() throws Exception {
        // Three files but only the first in the index, so the two other rows can only come from
        // the resync.
        save(1, 3001, 3002, 3003);
        ListView list = open(MyBigMediaActivity.class);
        Host.waitFor(() -> texts(list, R.id.txtTitle).size() == 3);
        // Compared as sets because the resync gives no order to check.
        assertEquals(new HashSet<String>(Arrays.asList("First Light", "Harbour Rain", "Long Road")), new HashSet<String>(texts(list, R.id.txtTitle)));
        assertEquals(Host.app().getString(R.string.sAudioSynchronized), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> index().size() == 3);
    }

    @Test
    public void uploadToVkAddsTheTrackAndKeepsTheFilesOfLaterUploads() throws Exception {
        save(2, 3001, 3002);
        ListView list = open();
        list.getChildAt(1).performLongClick();
        action(R.string.sLoadSongToVK);
        // An upload counts as finished only once its record carries an aid.
        Host.waitFor(() -> mVk.uploads().size() == 1 && mVk.uploads().get(0).containsKey("aid"));
        Map<String, Object> added = mVk.tracks().get(0);
        assertEquals(Arrays.asList(1001L, "Northern Lines", "Harbour Rain"),
                Arrays.asList(added.get("owner_id"), added.get("artist"), added.get("title")));
        // The uploaded size must equal the local file's length, e.g. the 10 bytes of "audio 3002".
        assertEquals(new File(mDir, "1001_3002.da0").length(), mVk.uploads().get(0).get("size"));
        Host.waitFor(() -> Host.app().getString(R.string.sLoadSongToVKComplete).equals(ShadowToast.getTextOfLatestToast()));
        // No .mp3 copy is left in the old cache directory, and the saved .da0 file stays in place.
        assertFalse(new File(LocalDataProvider.createOldCacheDirectory(Host.app()), "1001_3002.mp3").exists());
        assertTrue(new File(mDir, "1001_3002.da0").exists());

        // a later upload from device music: its file is the user's own and must stay
        File mine = new File(Environment.getExternalStorageDirectory(), "Music/Band - Song.mp3");
        Host.write(mine, new byte[] {1, 2, 3});
        // The file is registered with the media store, so the device audio section lists it as row
        // 0.
        MediaStoreProvider.register().addTrack(mine, "Song", "Band", 60000);
        DeviceAudioListFragment device = Host.openSection(mActivity, 10, DeviceAudioListFragment.class);
        settle();
        device.getDeviceAudioView().getListView().getChildAt(0).performLongClick();
        action(R.string.sLoadSongToVK);
        Host.waitFor(() -> mVk.uploads().size() == 2 && mVk.uploads().get(1).containsKey("aid"));
        settle();
        // The user's own file must still exist after its upload finishes and the services have
        // run.
        assertTrue(mine.exists());
    }

    @Test
    public void uploadOfAFileNoLongerThereSaysItFailed() {
        // The track is registered but its file is never written, so the upload must end with the
        // IO error toast and record nothing.
        MediaStoreProvider.register().addTrack(new File(Environment.getExternalStorageDirectory(), "Music/Band - Gone.mp3"), "Gone", "Band", 60000);
        mActivity = Host.launch(MyMediaActivity.class, new Intent());
        DeviceAudioListFragment device = Host.openSection(mActivity, 10, DeviceAudioListFragment.class);
        settle();
        device.getDeviceAudioView().getListView().getChildAt(0).performLongClick();
        action(R.string.sLoadSongToVK);
        Host.waitFor(() -> Host.app().getString(R.string.sIOError).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mVk.uploads().isEmpty());
    }

    @Test
    public void setAsRingtoneOpensTheEditorWhichMakesTheTrackTheRingtone() throws Exception {
        save(2, 3001, 3002);
        // Registered before the editor runs, so the query at the end has a provider to answer it.
        MediaStoreProvider.register();
        ListView list = open();
        list.getChildAt(1).performLongClick();
        action(R.string.set_as_ringtone);
        // The action only starts the editor; the test reads the intent it started and builds the
        // editor from it.
        Intent editor = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(mDir, "1001_3002.da0").getPath(), editor.getStringExtra("trackPath"));
        assertEquals(1, editor.getIntExtra("orientation", -1));

        RingtoneEditActivity activity = Robolectric.buildActivity(RingtoneEditActivity.class, editor).setup().get();
        // The first child of the editor's content view holds the file name in child 0 and, in
        // child 1, the control that applies the ringtone.
        ViewGroup shown = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("1001_3002.da0", ((TextView) shown.getChildAt(0)).getText().toString());
        shown.getChildAt(1).performClick();
        // The default ringtone URI must resolve to a row whose DATA is the track path and whose
        // IS_RINGTONE is 1.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        Cursor c = Host.app().getContentResolver().query(ringtone, new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(editor.getStringExtra("trackPath"), c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
        assertTrue(activity.isFinishing());
    }

    // ---- helpers ----

    /** Saves the tracks as the downloader leaves them (OWNER_AID.da0); the index lists the first `indexed`. */
    private void save(int indexed, long... aids) throws IOException {
        Gson gson = new Gson();
        List<AudioFile> files = new ArrayList<AudioFile>();
        // For each aid the matching track map is turned into an AudioFile by a JSON round trip,
        // and a file with the text "audio <aid>" is written; the boxed Long aid only equals map
        // values stored as Long, and an aid with no match adds nothing.
        for (long aid : aids)
            for (Map<String, Object> t : mVk.tracks())
                if (t.get("aid").equals(aid)) {
                    files.add(gson.fromJson(gson.toJson(t), AudioFile.class));
                    Host.write(new File(mDir, "1001_" + aid + ".da0"), ("audio " + aid).getBytes("UTF-8"));
                }
        // indexed must not exceed the number of matched tracks, or subList throws; the ArrayList
        // copy is needed because a subList view is not Serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDir, "audio_files")))) {
            out.writeObject(new ArrayList<AudioFile>(files.subList(0, indexed)));
        }
    }

    @SuppressWarnings("unchecked")
    private List<AudioFile> index() throws Exception {
        // Reads back the same Java-serialized list that save and the app write, so tests see what
        // was actually persisted.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(mDir, "audio_files")))) {
            return (List<AudioFile>) in.readObject();
        }
    }

    /** Opens saved audio (menu row 7) from the drawer. */
    private ListView open() {
        return open(MyMediaActivity.class);
    }

    /** Opens saved audio (menu row 7) from the menu of this main screen (phone or tablet). */
    private ListView open(Class<? extends FragmentActivity> main) {
        mActivity = Host.launch(main, new Intent());
        // Row 7 of the menu is expected to show a SavedListFragment; settle lets its rows load
        // before the ListView is returned.
        SavedListFragment saved = Host.openSection(mActivity, 7, SavedListFragment.class);
        settle();
        return saved.getListView();
    }

    /** Long press on row `from`, move to row `to`, lift: the drag the sort list takes. */
    private static void drag(ListView list, int from, int to) {
        // Settles first so that both rows exist and have a layout; getChildAt would otherwise
        // return null or a zero-size view.
        settle();
        View a = list.getChildAt(from), b = list.getChildAt(to);
        long t = SystemClock.uptimeMillis();
        // Touches down at the centre of row from; e.g. a row 100 px high at top 0 is pressed at y
        // = 50.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.getWidth() / 2, a.getTop() + a.getHeight() / 2, 0));
        // Idles the main looper 50 ms past the long-press timeout, so the press becomes a drag
        // before the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Moves to the centre of row to and lifts there, with the event times following the down
        // event.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, b.getWidth() / 2, b.getTop() + b.getHeight() / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, b.getWidth() / 2, b.getTop() + b.getHeight() / 2, 0));
    }

    /** Taps the item of the quick-action popup that is showing. */
    private static void action(int label) {
        // Picks the popup item by its visible label, then settles so the action's work runs.
        Host.choose(Host.app().getString(label));
        settle();
    }

    /**
     * Reads only the row views that are currently laid out, and skips any child without the given
     * view id.
     */
    private static List<String> texts(ListView list, int id) {
        settle();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null)
                texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static List<String> titles(List<? extends AudioTrack> tracks) {
        List<String> r = new ArrayList<String>();
        for (AudioTrack t : tracks)
            r.add(t.getTrackTitle());
        return r;
    }

    /**
     * Runs pending service work, then advances the main looper 100 ms so posted callbacks and
     * layout complete.
     */
    private static void settle() {
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
