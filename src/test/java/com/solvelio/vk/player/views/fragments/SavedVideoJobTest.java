package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelio.media.video.DCTVideoView;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.activities.VideoActivity;
import com.solvelio.vk.player.views.activities.VideoPlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J15: the saved-video grid lists downloaded videos (also one no longer on VK), resync restores the
 * entry of a file without one, and a tap opens the detail, which plays the local copy.
 */
@RunWith(AppTestRunner.class)
public class SavedVideoJobTest {
    private MyMediaActivity mMain;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        Host.signIn();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mDir = LocalDataProvider.createCacheDirectory(Host.app());
        LocalDataProvider.getInstance().getVideos().clear();
        LocalDataProvider.getInstance().addVideo("1003_4301", new VideoFile(4301, 0, 1003, "Old Clip", "", "video1003_4301",
                40, "", "", 0, 1356000000, ""));
        LocalDataProvider.getInstance().videoSave(mDir);
        Host.write(new File(mDir, "video_1003_4301_240.mp4"), new byte[4096]);
        Host.write(new File(mDir, "video_1002_4101_360.mp4"), new byte[4096]);
        mMain = Host.launch(MyMediaActivity.class, new Intent());
        Host.openSection(mMain, 8, VideoSavedGridFragment.class);
        Host.waitFor(() -> grid() != null && grid().getAdapter().getCount() == 2);
    }

    @Test
    public void savedGridListsTheDownloadsWithTheEntryRestoredByResync() {
        Host.waitFor(() -> Host.app().getString(R.string.sVideoSynchronized).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Glass Orchard Session: Downloaded 360p", "Old Clip: Downloaded 240p"), rows());
    }

    @Test
    public void tapOpensTheDetailWhichPlaysTheLocalCopy() {
        AbsListView grid = grid();
        grid.getAdapter().getView(0, null, grid).performClick();
        VideoPlayActivity detail = Host.launch(VideoPlayActivity.class, shadowOf(mMain).getNextStartedActivity());
        VideoActivity.setPausePosition(30000); // where an earlier video was left
        Host.find(detail.findViewById(R.id.videoView), ImageView.class, v -> v.getId() == R.id.videoView).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(new File(mDir, "video_1002_4101_360.mp4").getPath(), view.getData().getPath());
        assertEquals(VideoActivity.class.getName(),
                Host.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        VideoActivity player = Host.launch(VideoActivity.class, view);
        Host.waitFor(((DCTVideoView) player.findViewById(R.id.videoPlayer))::isPlaying);
    }

    private AbsListView grid() {
        for (Fragment f : mMain.getSupportFragmentManager().getFragments())
            if (f instanceof VideoSavedGridFragment && f.isVisible())
                return Host.find(f.getView(), AbsListView.class);
        return null;
    }

    /** "Title: label quality" of each row. */
    private List<String> rows() {
        List<String> r = new ArrayList<String>();
        AbsListView grid = grid();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            r.add(text(row, R.id.txtName) + ": " + text(row, R.id.txtVideoDownloaded) + " " + text(row, R.id.videoQuality));
        }
        return r;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
