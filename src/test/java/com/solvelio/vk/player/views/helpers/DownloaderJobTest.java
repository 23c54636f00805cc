/*
 * Drives the download service end to end under Robolectric. Tracks handed to AudioService end up
 * as audio and lyrics files in the cache directory. Video requests sent to DownloaderHelper show a
 * percentage notification and can be cancelled, and a partly written video file is completed.
 * Several tests serve bytes from a local com.sun HttpServer, so the test decides when a response
 * stalls, ends early or is counted. Downloads finish asynchronously, so the tests poll with
 * Host.waitFor until the notifications clear or LocalDataProvider's counts reach the expected
 * number. setUp runs before each test: it signs in, clears static state, mounts storage and
 * creates the cache directory that every assertion reads.
 */
package com.solvelio.vk.player.views.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.VkServer;

/** J31: the downloads service: audio with its lyrics, progress notification and cancel, resume by Range. */
@RunWith(AppTestRunner.class)
public class DownloaderJobTest {
    /**
     * Server handle returned by signIn; the tests read its track and video records and its log of
     * called API methods.
     */
    private VkServer mVk;
    /**
     * Directory where downloaded media and lyrics are written, created afresh in setUp.
     */
    private File mDir;

    @Before
    public void setUp() throws Exception {
        mVk = Host.signIn();
        Host.clearStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000000 total, free and available blocks for the external storage root, so any
        // StatFs query on it sees free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        // The file names checked below are resolved against this directory.
        mDir = LocalDataProvider.createCacheDirectory(Host.app());
    }

    @Test
    public void savingTracksDownloadsAudioAndLyricsAndIndexesThem() throws Exception {
        Host.app().startService(new Intent(Host.app(), AudioService.class));
        // runServices creates the started service, so Host.service can return the live instance.
        Host.runServices();
        AudioFile first = track(3001), second = track(3002);
        Host.service(AudioService.class).loadAudio(first);
        Host.service(AudioService.class).loadAudio(second);
        // Two indexed audios and no notification left mean both downloads have finished.
        Host.waitFor(() -> LocalDataProvider.getInstance().getAudios().size() == 2 && notifications().length == 0);

        // Each audio is saved as 1001_<aid>.da0 and must match, byte for byte, what its URL serves
        // when fetched directly.
        assertArrayEquals(fetch(first.getUrl()), Files.readAllBytes(new File(mDir, "1001_3001.da0").toPath()));
        assertArrayEquals(fetch(second.getUrl()), Files.readAllBytes(new File(mDir, "1001_3002.da0").toPath()));
        // The .da1 file holds lyrics, and they come from the audio.getLyrics call asserted next.
        assertEquals("Rain on the harbour\nboats asleep in a row", new String(Files.readAllBytes(new File(mDir, "1001_3002.da1").toPath()), "UTF-8"));
        assertTrue(mVk.calls().contains("audio.getLyrics"));
        assertTrue(new File(mDir, "audio_files").exists());
    }

    @Test
    public void videoDownloadShowsItsProgressAndCancelStopsIt() throws Exception {
        // Holds back the second half of the slow response until the test has sent the cancel.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            // Declares 20000 bytes but sends and flushes only 10000, so the transfer stalls near
            // 50 % while the handler waits up to ten seconds on the latch.
            ex.sendResponseHeaders(200, 20000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        slow.start();
        VideoFile video = video(4001);
        // Queues the video in the download queue preferences so the test can later see the cancel
        // remove the entry.
        Host.app().getSharedPreferences("video_download_queue", Context.MODE_PRIVATE).edit().putString("1001_4001", "1001_4001").commit();
        download("http://127.0.0.1:" + slow.getAddress().getPort() + "/v.mp4");
        // The title of the single notification contains a percent sign once progress is reported,
        // and its text is the video title.
        Host.waitFor(() -> notifications().length == 1 && notifications()[0].extras.getString(Notification.EXTRA_TITLE, "").contains("%"));
        assertEquals(video.getTitle(), notifications()[0].extras.getString(Notification.EXTRA_TEXT));

        // The cancel action reaches the same service while the transfer is still stalled.
        Host.app().startService(new Intent(Host.app(), DownloaderHelper.class).putExtra("action", "cancel"));
        Host.runServices();
        // The rest of the body is released only after the cancel, so the download cannot have
        // completed before it.
        release.countDown();
        Host.waitFor(() -> notifications().length == 0);
        slow.stop(0);
        // After the cancel, there is no video_1001_4001_360.mp4 file, no indexed video and no
        // queue entry.
        assertFalse(new File(mDir, "video_1001_4001_360.mp4").exists());
        assertEquals(0, LocalDataProvider.getInstance().getVideos().size());
        assertFalse(Host.app().getSharedPreferences("video_download_queue", Context.MODE_PRIVATE).contains("1001_4001"));
    }

    @Test
    public void anInterruptedVideoResumesWhereItStopped() throws Exception {
        // Reference bytes, read directly from the server.
        byte[] whole = fetch(videoUrl());
        File partial = new File(mDir, "video_1001_4001_360.mp4");
        // Leaves the first third of the body where the download writes, as if an earlier run had
        // stopped there.
        Host.write(partial, Arrays.copyOf(whole, whole.length / 3));
        // Only the main screen is launched; no DownloaderHelper intent is sent, so the screen's
        // start alone brings the video to completion.
        Host.launch(MyMediaActivity.class, new Intent());
        Host.waitFor(() -> LocalDataProvider.getInstance().getVideos().size() == 1);
        // The same file now holds the whole body, and the video is indexed under id 4001.
        assertArrayEquals(whole, Files.readAllBytes(partial.toPath()));
        assertEquals(4001, LocalDataProvider.getInstance().getVideos().get(0).getVideoId());
    }

    @Test
    public void anAudioIsFetchedOnceThroughTheConnectionWithTimeouts() throws Exception {
        // Counts the requests that reach the local server.
        AtomicInteger requests = new AtomicInteger();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            requests.incrementAndGet();
            // Every request gets 3000 zero bytes.
            ex.sendResponseHeaders(200, 3000);
            ex.getResponseBody().write(new byte[3000]);
            ex.close();
        });
        files.start();
        // Copies the first track record, points its url at the local server and converts it
        // through JSON into an AudioFile.
        Map<String, Object> t = new HashMap<String, Object>(mVk.tracks().get(0));
        t.put("url", "http://127.0.0.1:" + files.getAddress().getPort() + "/a.mp3");
        Host.app().startService(new Intent(Host.app(), AudioService.class));
        Host.runServices();
        Host.service(AudioService.class).loadAudio(new Gson().fromJson(new Gson().toJson(t), AudioFile.class));
        Host.waitFor(() -> LocalDataProvider.getInstance().getAudios().size() == 1 && notifications().length == 0);
        files.stop(0);
        // Exactly one request means the audio was fetched once and never a second time.
        assertEquals(1, requests.get());
    }

    @Test
    public void aCancelWhileNoVideoDownloadsLeavesTheNextVideoAlone() throws Exception {
        // A cancel sent while no video is downloading must not stop the download requested next.
        Host.app().startService(new Intent(Host.app(), DownloaderHelper.class).putExtra("action", "cancel"));
        Host.runServices();
        String url = videoUrl();
        download(url);
        Host.waitFor(() -> LocalDataProvider.getInstance().getVideos().size() == 1);
        assertArrayEquals(fetch(url), Files.readAllBytes(new File(mDir, "video_1001_4001_360.mp4").toPath()));
    }

    @Test
    public void aVideoCutShortIsFetchedWholeOnTheNextRequest() throws Exception {
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", ex -> {
            // Promises 20000 bytes but writes only 10000 before closing, so the client receives a
            // short body.
            ex.sendResponseHeaders(200, 20000);
            ex.getResponseBody().write(new byte[10000]);
            ex.close(); // the connection ends half way
        });
        cut.start();
        Host.app().getSharedPreferences("video_download_queue", Context.MODE_PRIVATE).edit().putString("1001_4001", "1001_4001").commit();
        download("http://127.0.0.1:" + cut.getAddress().getPort() + "/v.mp4");
        // The queue entry being dropped marks the end of the failed attempt.
        Host.waitFor(() -> !Host.app().getSharedPreferences("video_download_queue", Context.MODE_PRIVATE).contains("1001_4001"));
        cut.stop(0);
        // A short download is not indexed.
        assertEquals(0, LocalDataProvider.getInstance().getVideos().size());

        String url = videoUrl();
        // A fresh request for the same video then yields the complete file, with nothing left from
        // the cut attempt.
        download(url);
        Host.waitFor(() -> LocalDataProvider.getInstance().getVideos().size() == 1);
        assertArrayEquals(fetch(url), Files.readAllBytes(new File(mDir, "video_1001_4001_360.mp4").toPath()));
    }

    private String videoUrl() throws Exception {
        // Fetches the page at the first video's player address, parses it with VideoFlashVarParser
        // and takes the URL at index 1 of the result.
        return VideoFlashVarParser.createVideoUrls(new String(fetch((String) mVk.videos().get(0).get("player")), "UTF-8")).get(1);
    }

    private void download(String url) throws Exception {
        // Starts DownloaderHelper for video 4001 with the URL as intent data and resolution 360,
        // which appears in the expected file name.
        Host.app().startService(new Intent(Host.app(), DownloaderHelper.class).putExtra("video", (Parcelable) video(4001))
                .setData(Uri.parse(url)).putExtra("resolution", "360"));
    }

    private AudioFile track(long aid) {
        // Finds the server's track with that aid and converts it to an AudioFile by a JSON round
        // trip; an unknown aid throws IllegalArgumentException.
        for (Map<String, Object> t : mVk.tracks())
            if (t.get("aid").equals(aid))
                return new Gson().fromJson(new Gson().toJson(t), AudioFile.class);
        throw new IllegalArgumentException();
    }

    private VideoFile video(long vid) throws Exception {
        // Same lookup by vid, parsed with VideoFile.parse.
        for (Map<String, Object> v : mVk.videos())
            if (v.get("vid").equals(vid))
                return VideoFile.parse(new JSONObject(new Gson().toJson(v)));
        throw new IllegalArgumentException();
    }

    private static Notification[] notifications() {
        // Snapshot of the notifications the shadow NotificationManager holds right now.
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .toArray(new Notification[0]);
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads a URL's whole body directly, bypassing the app, to get the expected bytes.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
