/*
 * Runs queued audio and video downloads one at a time on a background worker, saving each into the
 * app's cache directory and registering it with LocalDataProvider. onStartCommand reads a cancel
 * request as soon as it arrives and sets a static flag, which the video copy loop checks between
 * reads. onHandleIntent later sends each intent to videoDownloader when it carries a video extra
 * and to audioDownloader otherwise. Both paths show an ongoing notification and refresh its
 * percentage text as bytes arrive, and on failure they undo any registration already made and
 * delete the partial file. Video downloads also announce their start and finish by broadcast and
 * drop their entry from the video_download_queue preferences.
 */
package com.solvelio.vk.player.views.helpers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VResponse;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.util.LogUtil;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.LyricsFile;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.widgets.AudioPagerView;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloaderHelper extends IntentService {

    /**
     * Name of the SharedPreferences file holding one entry per queued video, keyed as owner_video;
     * videoDownloader removes the entry once that video's attempt ends, whatever the outcome.
     */
    private static final String VIDEO_DOWNLOAD_QUEUE = "video_download_queue";
    private static final String AUDIO_DOWNLOADING_TAG = "Audio_downloading";
    private static final String VIDEO_DOWNLOADING_TAG = "Video_downloading";
    /**
     * Both values are in milliseconds: 30 seconds for each blocking read and 120 seconds to
     * connect, applied to audio and video connections alike.
     */
    private final int TIMEOUT_READ = 30000;
    private final int TIMEOUT_CONNECT = 120000;

    // notification id's
    private static final int DOWNLOAD_AUDIO_NOTIFY_ID = 2;
    private static final int DOWNLOAD_VIDEO_NOTIFY_ID = 3;
    /**
     * Static, so the item being fetched and the cancel flag are shared across instances;
     * isCanceled is written on the main thread by onStartCommand and read on the worker thread
     * inside the video copy loop.
     */
    private static VideoFile mVideoFile;
    private static AudioFile audioFile;
    private static boolean isCanceled;
    /**
     * The builder serves API 11 and later except 13, and mNotification with its RemoteViews layout
     * serves API below 11 and exactly 13; the show and change methods pick between them with the
     * same version test.
     */
    private NotificationCompat.Builder mDownloadNotifyBuilder;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private RemoteViews mNotificationView;
    /**
     * True while the audio notification is showing, so a second audio request in that state gets a
     * toast instead of a fresh notification; hideDownloadNotification clears it.
     */
    private boolean mIsDownloadNotification;

    public DownloaderHelper() {
        super("DownloaderHelper");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds an indeterminate, ongoing builder up front so the hide check and the progress
        // updates find a builder even before a show method replaces it.
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mDownloadNotifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setOngoing(true).setProgress(0, 0, true)
                .setContentTitle(getString(R.string.sDownloading));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when an intent arrives, not when its turn in the queue comes, so
        // a cancel reaches a video loop that is already running. Any other value of the action
        // extra clears the flag, and intents without the extra leave it untouched.
        if (intent.hasExtra("action"))
            isCanceled = intent.getStringExtra("action").equals("cancel");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("action")) {
                // A cancel intent that reaches the queue downloads nothing; the downloads queued
                // behind it still run, and the service stops itself once the queue is empty.
                boolean cancel = intent.getStringExtra("action").equals("cancel");
                if (cancel) {
                    return;
                }
            }
            // The presence of a serializable video extra decides the path; every other intent is
            // treated as audio and must carry an audio_file extra.
            if (intent.getSerializableExtra("video") != null)
                videoDownloader(intent);
            else
                audioDownloader(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Runs once the queue has drained and the service stops, clearing whichever download
        // notification is still showing.
        mNotificationManager.cancel(DOWNLOAD_VIDEO_NOTIFY_ID);
        mNotificationManager.cancel(DOWNLOAD_AUDIO_NOTIFY_ID);
        super.onDestroy();
    }

    /**
     * Builds the key as owner_video, for example owner 5 and video 42 give 5_42; the same key
     * names the LocalDataProvider entry and the preferences queue entry.
     */
    private String getVideoKey(VideoFile pVideoFile) {
        return String.format("%s_%s", pVideoFile.getOwnerId(), pVideoFile.getVideoId());
    }

    private void hideDownloadNotification() {
        // Cancels only the audio notification id; the video notification is cancelled directly at
        // the end of videoDownloader.
        if ((mDownloadNotifyBuilder != null) || (mNotification != null)) {
            mNotificationManager.cancel(DOWNLOAD_AUDIO_NOTIFY_ID);
            mIsDownloadNotification = false;
        }
    }

    @SuppressWarnings("deprecation")
    private void showVideoDownloadNotification(VideoFile videoFile) {
        // API below 11 and API 13 use the custom RemoteViews layout, and every other level takes
        // the NotificationCompat branch below.
        if ((Build.VERSION.SDK_INT < 11) || (Build.VERSION.SDK_INT == 13)) {
            // The legacy notification and its view are built once and then reused, so later
            // downloads only rewrite their texts and content intent.
            if (mNotification == null) {
                mNotification = new Notification(R.drawable.logo, "", System.currentTimeMillis());
                mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                mNotificationView = new RemoteViews(getPackageName(), R.layout.notification);
                mNotification.contentView = mNotificationView;
            }
            // The is_big resource decides which activity a tap on the notification opens: the
            // big-screen activity when true, the regular one otherwise.
            if (!getResources().getBoolean(R.bool.is_big))
                mNotification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MyMediaActivity.class), 0);
            else
                mNotification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MyBigMediaActivity.class), 0);
            mNotificationView.setTextViewText(R.id.txtArtist, getString(R.string.sDownloading));
            mNotificationView.setTextViewText(R.id.txtTitle, videoFile.getTitle());
            mNotificationManager.notify(DOWNLOAD_VIDEO_NOTIFY_ID, mNotification);
        } else if (Build.VERSION.SDK_INT >= 11) {
            // A new indeterminate builder for each video replaces the one from onCreate, so the
            // title and text left by an earlier download do not carry over.
            mDownloadNotifyBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setOngoing(true).setProgress(0, 0, true)
                    .setContentTitle(getString(R.string.sDownloading));
            if (!getResources().getBoolean(R.bool.is_big))
                mDownloadNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MyMediaActivity.class), 0));

            else
                mDownloadNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MyBigMediaActivity.class), 0));
            mNotificationManager.notify(DOWNLOAD_VIDEO_NOTIFY_ID, mDownloadNotifyBuilder.
                    setContentText(mVideoFile.getTitle()).build());
        }
    }

    @SuppressWarnings("deprecation")
    public void showAudioDownloadNotification() {
        // The flag is still set when another audio notification is already up, in which case the
        // user is told the track was added to the queue.
        if (mIsDownloadNotification)
            Toast.makeText(getApplicationContext(), R.string.sAddToStack, Toast.LENGTH_LONG).show();
        else {
            if ((Build.VERSION.SDK_INT < 11) || (Build.VERSION.SDK_INT == 13)) {
                if (mNotification == null) {
                    mNotification = new Notification(R.drawable.logo, "", System.currentTimeMillis());
                    mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                    mNotificationView = new RemoteViews(getPackageName(), R.layout.notification);
                    mNotification.contentView = mNotificationView;
                }
                if (!getResources().getBoolean(R.bool.is_big))
                    mNotification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MyMediaActivity.class), 0);
                else
                    mNotification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MyBigMediaActivity.class), 0);
                mNotificationManager.notify(DOWNLOAD_AUDIO_NOTIFY_ID, mNotification);
            } else if (Build.VERSION.SDK_INT >= 11) {
                mDownloadNotifyBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo)
                        .setOngoing(true).setProgress(0, 0, true)
                        .setContentTitle(getString(R.string.sDownloading));
                if (!getResources().getBoolean(R.bool.is_big))
                    mDownloadNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MyMediaActivity.class), 0));
                else
                    mDownloadNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MyBigMediaActivity.class), 0));
                // The builder notification shows only the generic title until the first progress
                // update fills in the track and percentage.
                mNotificationManager.notify(DOWNLOAD_AUDIO_NOTIFY_ID, mDownloadNotifyBuilder.build());
            }
            mIsDownloadNotification = true;
        }
    }

    /**
     * pProgress arrives preformatted, such as 40%. The legacy branch writes it into the txtArtist
     * view and the builder branch into the title, and both rely on showAudioDownloadNotification
     * having created the view or builder first.
     */
    public void changeAudioNotificationText(String pTrackTitle, String pTrackArtist, String pProgress) {
        if ((Build.VERSION.SDK_INT < 11) || (Build.VERSION.SDK_INT == 13)) {
            mNotificationView.setTextViewText(R.id.txtArtist, pProgress + " " + getString(R.string.sDownloading));
            mNotificationView.setTextViewText(R.id.txtTitle, pTrackArtist + " - " + pTrackTitle);
            mNotificationManager.notify(DOWNLOAD_AUDIO_NOTIFY_ID, mNotification);
        } else if (Build.VERSION.SDK_INT >= 11) {
            mNotificationManager.notify(DOWNLOAD_AUDIO_NOTIFY_ID, mDownloadNotifyBuilder.setContentTitle(pProgress + " " + getString(R.string.sDownloading))
                    .setContentText(pTrackTitle + " - " + pTrackArtist).build());
        }
    }

    /**
     * In the legacy branch only the progress line changes, because the title was set once when the
     * video notification was shown.
     */
    public void changeVideoNotificationText(String pTrackTitle, String pProgress) {
        if ((Build.VERSION.SDK_INT < 11) || (Build.VERSION.SDK_INT == 13)) {
            mNotificationView.setTextViewText(R.id.txtArtist, pProgress + " " + getString(R.string.sDownloading));
            mNotificationManager.notify(DOWNLOAD_VIDEO_NOTIFY_ID, mNotification);
        } else if (Build.VERSION.SDK_INT >= 11) {
            mNotificationManager.notify(DOWNLOAD_VIDEO_NOTIFY_ID, mDownloadNotifyBuilder.setContentTitle(pProgress + " " + getString(R.string.sDownloading))
                    .setContentText(pTrackTitle).build());
        }
    }

    private void audioDownloader(Intent intent) {
        InputStream input = null;
        OutputStream output = null;
        OutputStream lyrOut = null;
        File audio = null;
        boolean wasAddedToPlayList = false;
        boolean wasSavedToDisc = false;
        boolean wasError = false;
        // Kept in the static field so that the progress updates and the indexOf lookup in the
        // failure path use the same object.
        audioFile = (AudioFile) intent.getSerializableExtra("audio_file");
        showAudioDownloadNotification();
        try {
            URL url = new URL(audioFile.getUrl());
            // Audio bytes go to key.da0 and lyrics to key.da1 in the cache directory, both named
            // from the intent's key extra.
            audio = new File(LocalDataProvider.createCacheDirectory(getApplicationContext()),
                    intent.getStringExtra("key") + ".da0");
            GetLyricsHelper lyricsHelper = new GetLyricsHelper();
            // Lyrics are fetched synchronously before the audio, so a slow lyrics request delays
            // the start of the track download.
            VResponse response = lyricsHelper.getLyrics(audioFile.getLyricsId(), VSessionStore.getAccessToken(getApplicationContext()));
            // save lyrics
            if ((response != null) && (response.getError() == null)) {
                // A failure while parsing or writing the lyrics is logged to Flurry with the
                // lyrics id and never stops the audio download.
                try {
                    GetLyrics lyrics = new Gson().fromJson(response.getResponse(), GetLyrics.class);
                    if ((lyrics != null) && (lyrics.mLyricsFiles != null)) {
                        File lyricsFile = new File(LocalDataProvider.createCacheDirectory(getApplicationContext()),
                                intent.getStringExtra("key") + ".da1");
                        lyrOut = new FileOutputStream(lyricsFile);
                        lyrOut.write(lyrics.mLyricsFiles.getText().getBytes());
                    }
                } catch (Exception ignored) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("lyrics_id", audioFile.getLyricsId());
                    FlurryAgent.logEvent("LyricsFromGson", params);
                } finally {
                    if (lyrOut != null)
                        try {
                            lyrOut.flush();
                            lyrOut.close();
                        } catch (IOException exc) {
                            LogUtil.e("UserIOError", "IO stream closing error");
                        }
                }
            }
            URLConnection connection = url.openConnection();
            connection.setReadTimeout(TIMEOUT_READ);
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(audio);
            byte data[] = new byte[1024];
            long audioContentLength = connection.getContentLength();
            long total = 0;
            int count;
            int readCount = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Refreshes the notification on the 1st, 201st, 401st read and so on, and each
                // read fills at most 1 KB. Multiplying before dividing keeps integer precision:
                // 1,000,000 of 5,000,000 bytes gives 100 * 1,000,000 / 5,000,000 = 20%.
                if (readCount % 200 == 0) {
                    changeAudioNotificationText(audioFile.getTrackTitle(),
                            audioFile.getTrackArtist(),
                            (100 * total / audioContentLength) + "%");
                }
                output.write(data, 0, count);
                readCount++;
            }
            output.flush();
            // Registration happens only after the whole stream has been copied; the two flags
            // record how far it got so the finally block knows whether there is an entry to roll
            // back.
            LocalDataProvider.getInstance().addAudio(intent.getStringExtra("key"), audioFile);
            wasAddedToPlayList = true;
            // add the track to the player if the saved playlist is the current one
            if (AudioService.getAudioPlayerService().getPlayerWrapper().getCurrentPlaylist() == AudioService.PLAYLIST_SAVED)
                AudioService.getAudioPlayerService().getPlayerWrapper().addTrack(audioFile);
            // Persists the provider's index into the cache directory so the saved track survives a
            // restart.
            LocalDataProvider.getInstance().save(LocalDataProvider.createCacheDirectory(getApplicationContext()));
            wasSavedToDisc = true;
            // Sends message 0 to the pager adapter's handler so the visible list can refresh; this
            // is skipped when there is no adapter or handler.
            if ((AudioPagerView.getAdapter() != null) && (AudioPagerView.getAdapter().getHandler() != null))
                AudioPagerView.getAdapter().getHandler().sendEmptyMessage(0);

        } catch (Exception e) {
            wasError = true;
        } finally {
            if (output != null)
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            if (input != null)
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            // On any failure the partial audio file is removed, and if the track was already
            // registered its entry is found with indexOf and removed as well; errors during that
            // cleanup are swallowed.
            if (wasError) {
                if (audio != null) {
                    audio.delete();
                }
                if (wasAddedToPlayList || wasSavedToDisc) {
                    try {
                        int index = LocalDataProvider.getInstance().getAudios().indexOf(audioFile);
                        if (index != -1)
                            LocalDataProvider.getInstance().removeDefined(getApplicationContext(), index);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Runs after success and failure alike, so the next queued audio gets a fresh
        // notification; updateObserver is then called on the provider.
        hideDownloadNotification();
        LocalDataProvider.getInstance().updateObserver();
    }

    /**
     * Scans the cache directory for .mp4 names that contain an underscore followed by the current
     * video id and returns the first match, or null if none matches. It reads the static
     * mVideoFile, so that field must be set before the call, and the match ignores owner and
     * resolution.
     */
    private File searchSavedFile() {
        File cachePathFiles = LocalDataProvider.createCacheDirectory(getApplicationContext());
        File[] cacheVideoFiles = cachePathFiles.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String f) {
                return f.toLowerCase().endsWith(".mp4");
            }
        });

        for (int i = 0; i < cacheVideoFiles.length; i++) {
            if (cacheVideoFiles[i].getName().contains(String.valueOf("_" + mVideoFile.getVideoId()))) {
                return cacheVideoFiles[i];
            }
        }
        return null;
    }

    private void videoDownloader(Intent intent) {
        BufferedInputStream inStream = null;
        FileOutputStream outStream = null;
        boolean wasAddedToPlayList = false;
        boolean wasSavedToDisc = false;
        boolean wasError = false;
        mVideoFile = (VideoFile) intent.getSerializableExtra("video");
        // A cancel that arrived while no video was downloading was not meant for this one.
        isCanceled = false;
        // Broadcasts the start before any network work, so listeners learn of it even if the
        // download then fails.
        sendBroadcast(new Intent("video_download").putExtra("video", (Parcelable) mVideoFile).putExtra("start", true));
        showVideoDownloadNotification(mVideoFile);
        String filePath = LocalDataProvider.createCacheDirectory(getApplicationContext()).getAbsolutePath() + "/";
        // Names the file video_owner_video_resolution.mp4; for example owner 5, video 42 and
        // resolution 720 give video_5_42_720.mp4.
        String fileName = String.format("video_%s_%s_%s.mp4", mVideoFile.getOwnerId(), mVideoFile.getVideoId(), intent.getStringExtra("resolution"));
        File file = new File(filePath + fileName);
        // An existing file is skipped, together with the finish broadcast, unless the request
        // resumes an interrupted download, in which case new bytes are added to it.
        if (!file.exists() || intent.getBooleanExtra("interrupted", false)) {
            try {
                URLConnection connection = new URL(intent.getData().toString()).openConnection();
                connection.setReadTimeout(TIMEOUT_READ);
                connection.setConnectTimeout(TIMEOUT_CONNECT);
                if (intent.getBooleanExtra("interrupted", false))
                    connection.setRequestProperty("Range", "bytes=" + intent.getIntExtra("already_downloaded", 0) + "-");
                File videoFile = new File(filePath + fileName);
                InputStream is = connection.getInputStream();
                // Both the stream buffer and the copy buffer are 5 KB, so each read returns at
                // most 5,120 bytes.
                inStream = new BufferedInputStream(is, 1024 * 5);
                outStream = new FileOutputStream(videoFile, true);
                byte[] buff = new byte[5 * 1024];
                long videoContentLength = connection.getContentLength();
                long total = 0;
                int len;
                int readCount = 0;
                // The cancel flag is checked after each read, so a cancel takes effect within one
                // chunk, and the chunk read just before the check is never written.
                while ((len = inStream.read(buff)) != -1 && !isCanceled) {
                    total += len;
                    // Updates roughly every 400 reads, which is about every 2 MB with full 5 KB
                    // chunks.
                    if (readCount % 400 == 0) {
                        changeVideoNotificationText(mVideoFile.getTitle(), (100 * total / videoContentLength) + "%");
                    }
                    outStream.write(buff, 0, len);
                    readCount++;
                }
                outStream.flush();
                // With a Range request the server reports only the remaining length, so this
                // compares bytes fetched in this session: resuming at 3,000,000 of 10,000,000
                // expects total to reach 7,000,000. A short read registers nothing, and the file
                // is deleted below.
                if (!isCanceled && total == videoContentLength) {
                    LocalDataProvider.getInstance().addVideo(getVideoKey(mVideoFile), mVideoFile);
                    wasAddedToPlayList = true;
                    LocalDataProvider.getInstance().videoSave(LocalDataProvider.createCacheDirectory(getApplicationContext()));
                    wasSavedToDisc = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                wasError = true;
            } finally {
                // Sits in the finally block, so the queue entry for this video is removed after
                // success, cancel and failure alike.
                SharedPreferences sp = getSharedPreferences(VIDEO_DOWNLOAD_QUEUE, MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(getVideoKey(mVideoFile))
                        .commit();
                if (outStream != null)
                    try {
                        outStream.close();
                    } catch (Exception ignored) {
                    }
                if (inStream != null)
                    try {
                        inStream.close();
                    } catch (Exception ignored) {
                    }
                // Rollback is needed only when the video had already been added or saved before
                // the exception was thrown.
                if (wasError && (wasAddedToPlayList || wasSavedToDisc))
                    try {
                        LocalDataProvider.getInstance().removeDefinedVideo(mVideoFile);
                    } catch (Exception ignored) {
                    }
                // A cancelled, failed or short download leaves no file behind, so the next
                // request fetches the video again. Resetting the flag here means the next queued
                // video is not cancelled by this request.
                if (wasError || !wasSavedToDisc) {
                    new File(filePath, fileName).delete();
                    isCanceled = false;
                }
            }
            // The notification is cleared and the finish broadcast is sent whatever the outcome;
            // receivers cannot tell success from failure by the broadcast alone.
            mNotificationManager.cancel(DOWNLOAD_VIDEO_NOTIFY_ID);
            sendBroadcast(new Intent("video_download").putExtra("video", (Parcelable) mVideoFile).putExtra("finish", true));
        }
    }

    /**
     * Gson target for the lyrics response: the response member maps to a single LyricsFile, whose
     * text is written to the .da1 file.
     */
    class GetLyrics {
        @SerializedName("response")
        private LyricsFile mLyricsFiles;
    }
}
