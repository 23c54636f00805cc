/*
 * Covers the video detail opened from the media grid: resolution buttons, playback in
 * VideoActivity while the music pauses and then resumes, download with resume after the file is
 * cut short and then deletion, the tablet description pane, and opening the detail without the
 * player service. openGrid launches a main screen, stores it in mMain and opens menu row 1. tap
 * then binds a grid row, clicks it and launches the started detail, waiting until txt240 carries a
 * tag. answer clicks a button and presses one button of the dialog that it opens.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelio.media.video.DCTVideoView;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.activities.VideoActivity;
import com.solvelio.vk.player.views.activities.VideoPlayActivity;
import com.solvelio.vk.player.views.activities.VideoPlayBigActivity;
import com.solvelio.vk.player.views.widgets.VideoPagerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** J8: video detail from the grid: resolutions from the player page, play, download/resume/delete, tablet pane. */
@RunWith(AppTestRunner.class)
public class VideoDetailJobTest {
    /**
     * Main screen from openGrid; tap and grid read it, so openGrid must run first.
     */
    private FragmentActivity mMain;

    @Before
    public void setUp() {
        Host.signIn();
        // Every media source reports a 60000 ms duration and no preparation delay, so video
        // playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void chosenResolutionPlaysInVideoActivityWhileTheMusicPauses() {
        VideoPagerView grid = openGrid(MyMediaActivity.class);
        // The music is playing before the detail opens, so the pause and resume later can be
        // observed.
        startMusic();
        VideoPlayActivity detail = tap(grid, 0, VideoPlayActivity.class);
        // The 240, 360 and 480 buttons are enabled and 720 is not.
        assertEquals(Arrays.asList(true, true, true, false), Arrays.asList(enabled(detail, R.id.txt240),
                enabled(detail, R.id.txt360), enabled(detail, R.id.txt480), enabled(detail, R.id.txt720)));
        detail.findViewById(R.id.txt240).performClick();
        detail.findViewById(R.id.txt480).performClick();
        // After 480 is chosen, txt240 shows the 480 label, i.e. the chosen resolution.
        assertEquals(detail.getString(R.string.s480), text(detail, R.id.txt240));

        Host.find(detail.findViewById(R.id.videoView), ImageView.class, v -> v.getId() == R.id.videoView).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's URL ends with .480.mp4, the resolution that was chosen.
        assertTrue(view.getDataString().endsWith(".480.mp4"));
        assertEquals(VideoActivity.class.getName(),
                Host.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The music must stop once the video is started.
        Host.waitFor(() -> !Host.service(AudioService.class).isPlaying());

        VideoActivity player = Host.launch(VideoActivity.class, view);
        DCTVideoView video = (DCTVideoView) player.findViewById(R.id.videoPlayer);
        Host.waitFor(video::isPlaying);
        // Back finishes the player, and the music must start again.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        Host.waitFor(() -> Host.service(AudioService.class).isPlaying());
    }

    @Test
    public void downloadSavesTheFileResumesItWithARangeAndDeletesIt() throws Exception {
        VideoPlayActivity detail = tap(openGrid(MyMediaActivity.class), 0, VideoPlayActivity.class);
        Button download = (Button) detail.findViewById(R.id.btnVideoDownload);
        answer(download, DialogInterface.BUTTON_POSITIVE);
        // Name of the local file the download writes.
        File file = new File(LocalDataProvider.createCacheDirectory(detail), "video_1001_4001_240.mp4");
        Host.waitFor(() -> detail.getString(R.string.sDelete).equals(download.getText().toString()));
        // The full file is 240 * 40 = 9600 bytes.
        assertEquals(240 * 40, file.length());
        assertEquals("240", text(detail, R.id.txt240));

        byte[] whole = Files.readAllBytes(file.toPath());
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
            // Cuts the file to 1000 bytes, leaving a partial download to be resumed.
            cut.setLength(1000);
        }
        // The connectivity broadcast makes the app resume; done means full length and the queue
        // entry cleared, and identical bytes show the remaining part was appended correctly.
        mMain.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> file.length() == whole.length && !Host.app().getSharedPreferences(
                "video_download_queue", 0).contains("1001_4001"));
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        // Exactly one saved entry for the video, with no duplicate after the resume.
        assertEquals(1, saved(4001));

        // The same button now reads Delete, and confirming it removes the file.
        answer(download, DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> !file.exists() && detail.getString(R.string.sDownload).equals(download.getText().toString()));
        assertEquals(detail.getString(R.string.sVideoDeleted), ShadowToast.getTextOfLatestToast());
        // saved video was not opened in this run: its entry goes all the same
        Host.waitFor(() -> saved(4001) == 0);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletDetailShowsTheDescriptionPane() {
        VideoPlayBigActivity detail = tap(openGrid(MyBigMediaActivity.class), 0, VideoPlayBigActivity.class);
        detail.findViewById(R.id.btnShowHideDescription).performClick();
        // Pressing the show/hide button makes the description pane visible.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.description_fragment).getVisibility());
        assertEquals(detail.getString(R.string.sDescription) + ":\n\nNorthern Lines, summer show", text(detail, R.id.txtDescription));
    }

    /** The detail comes back first after the process was ended, before the player service runs. */
    @Test
    public void detailOpensBeforeThePlayerServiceRuns() {
        AbsListView list = openGrid(MyMediaActivity.class).getAbsListView();
        list.getAdapter().getView(0, null, list).performClick();
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        // Cleared after the intent is recorded but before launch, so the detail starts while no
        // player service is referenced.
        ReflectionHelpers.setStaticField(AudioService.class, "mAudioService", null);
        VideoPlayActivity detail = Host.launch(VideoPlayActivity.class, intent);
        // The detail still finishes loading without the service.
        Host.waitFor(() -> detail.findViewById(R.id.txt240).getTag() != null);
    }

    private VideoPagerView openGrid(Class<? extends FragmentActivity> type) {
        mMain = Host.launch(type, new Intent());
        Host.openSection(mMain, 1, MediaFragment.class);
        Host.waitFor(() -> grid() != null && grid().getAbsListView().getCount() > 0);
        return grid();
    }

    private VideoPagerView grid() {
        for (Fragment f : mMain.getSupportFragmentManager().getFragments())
            if (f instanceof MediaFragment && f.isVisible())
                return Host.find(f.getView(), VideoPagerView.class);
        return null;
    }

    private void startMusic() {
        // Starts AudioService with the owner's audio files as the playlist, then waits until it
        // plays.
        Host.app().startService(new Intent(AudioService.ACTION_CHANGE_PLAYLIST).setPackage(Host.app().getPackageName())
                .putExtra("playlist", new ArrayList<>(WebDataProvider.getInstance().getOwnerMedia().getAudioFiles())));
        Host.waitFor(() -> Host.service(AudioService.class).isPlaying());
    }

    private <T extends Activity> T tap(VideoPagerView grid, int position, Class<T> type) {
        AbsListView list = grid.getAbsListView();
        list.getAdapter().getView(position, null, list).performClick();
        T detail = Host.launch(type, shadowOf(mMain).getNextStartedActivity());
        // A tag on txt240 is the signal that the detail has finished loading.
        Host.waitFor(() -> detail.findViewById(R.id.txt240).getTag() != null);
        return detail;
    }

    /** How many saved-video entries the video has. */
    private static long saved(long vid) {
        // Counts saved entries with this video id; the tests expect 1 after a download and 0 after
        // deletion.
        return LocalDataProvider.getInstance().getVideos().stream().filter(v -> v.getVideoId() == vid).count();
    }

    /** Clicks the button and answers the dialog it brings up. */
    private static void answer(Button button, int which) {
        // The dialog shown before the click is kept, so only a new, showing dialog is answered.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
