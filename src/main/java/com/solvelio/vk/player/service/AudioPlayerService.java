/*
 * Runs playback as an Android service: it owns an AudioPlayerWrapper that plays the playlist and
 * reports state back through onStateChanged, and that state drives the ongoing notification, the
 * Wi-Fi lock and background caching of each prepared track via AudioCacheManager. Intents carrying
 * the ACTION_* strings control playback from outside, while activities reach the running instance
 * through the static getAudioPlayerService and attach their views to the wrapper. onCreate stores
 * that static instance, which AudioCacheManager's constructor reads, before restoring the cached
 * list; onDestroy saves the list and clears the instance.
 */
package com.solvelio.vk.player.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.audio.AudioPlayerStateObserver;
import com.solvelio.vk.player.service.audio.AudioPlayerWrapper;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerService extends Service implements AudioPlayerStateObserver {

    /**
     * Matched case-insensitively in onStartCommand; ACTION_START matches no branch there, so such
     * an intent changes no playback state.
     */
    public static final String ACTION_NEXT = "com.solvelio.vk.player.intent.action.NEXT";
    public static final String ACTION_PLAY = "com.solvelio.vk.player.intent.action.PLAY";
    public static final String ACTION_PAUSE = "com.solvelio.vk.player.intent.action.PAUSE";
    public static final String ACTION_PREVIOUS = "com.solvelio.vk.player.intent.action.PREVIOUS";
    public static final String ACTION_START = "com.solvelio.vk.player.intent.action.START";
    public static final String ACTION_STOP = "com.solvelio.vk.player.intent.action.STOP";
    public static final String ACTION_TURN_REPEAT = "com.solvelio.vk.player.intent.action.TURN_REPEAT";
    public static final String ACTION_TURN_SHUFFLE = "com.solvelio.vk.player.intent.action.TURN_SHUFFLE";

    /**
     * One fixed id, so each sendNotification replaces the previous notification and cancel removes
     * it.
     */
    private static final int NOTIFY_ID = 1;

    private NotificationManager mNotificationManager;
    private static AudioPlayerService mAudioPlayerService;
    private WifiManager.WifiLock mWifiLock;
    private AudioPlayerWrapper mPlayerWrapper;
    private DownloadManager mDownloadManager;

    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; clients reach the service through getAudioPlayerService instead.
        return null;
    }

    @Override
    public void onCreate() {
        // Bound to the thread running onCreate; loadAudio posts its error toasts through it.
        mHandler = new Handler();
        // Must be set before restoreState below, because that first call builds AudioCacheManager,
        // whose constructor reads this field.
        mAudioPlayerService = this;
        mDownloadManager = new DownloadManager(new Handler());
        mPlayerWrapper = new AudioPlayerWrapper(this, this);
        // Keeps Wi-Fi fully on while streaming; acquired on STARTED and released on PAUSED and in
        // onDestroy.
        mWifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "vk_player_lock");
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        AudioCacheManager.getInstance().restoreState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing and just returns the default result.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase(ACTION_STOP)) {
                releaseAll();
            } else if (intent.getAction().equalsIgnoreCase(ACTION_NEXT)) {
                mPlayerWrapper.playNext();
            } else if (intent.getAction().equalsIgnoreCase(ACTION_PREVIOUS)) {
                mPlayerWrapper.playPrevious();
            } else if (intent.getAction().equalsIgnoreCase(ACTION_PAUSE)) {
                mPlayerWrapper.pausePlayer(true);
            } else if (intent.getAction().equalsIgnoreCase(ACTION_PLAY)) {
                mPlayerWrapper.pausePlayer(false);
            } else if (intent.getAction().equalsIgnoreCase(ACTION_TURN_REPEAT)) {
                // A missing extra reads as false and turns the mode off.
                mPlayerWrapper.turnRepeat(intent.getBooleanExtra("repeat", false));
            } else if (intent.getAction().equalsIgnoreCase(ACTION_TURN_SHUFFLE)) {
                mPlayerWrapper.turnShuffle(intent.getBooleanExtra("shuffle", false));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles ACTION_STOP: releases the player and removes the notification while the service
     * keeps running; the Wi-Fi lock is released only through PAUSED or onDestroy.
     */
    private void releaseAll() {
        mPlayerWrapper.release();
        mNotificationManager.cancel(NOTIFY_ID);
    }

    @Override
    public void onDestroy() {
        mPlayerWrapper.release();
        releaseWifiLock();
        // Writes the cache list before the static instance is cleared.
        AudioCacheManager.getInstance().saveState();
        // From here getAudioPlayerService returns null, so callers need to check it.
        mAudioPlayerService = null;
        mPlayerWrapper = null;
        super.onDestroy();
    }

    private void releaseWifiLock() {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public void registerPlayerView(AudioPlayerView pAudioPlayerView) {
        mPlayerWrapper.attachView(pAudioPlayerView);
    }

    public void unregisterPlayerView(AudioPlayerView pAudioPlayerView) {
        mPlayerWrapper.detachView(pAudioPlayerView);
    }

    public JSONObject getCurrentTrack() {
        return mPlayerWrapper.getCurrentTrack();
    }

    public void changePlaylist(List<JSONObject> pList, int pPosition) {
        mPlayerWrapper.changePlaylist(pList, pPosition);
    }

    public void seekTo(int position) {
        mPlayerWrapper.seekTo(position);
    }

    public static AudioPlayerService getAudioPlayerService() {
        return mAudioPlayerService;
    }

    /**
     * Hands addToStorage to the download manager as a Runnable; parse and IO failures are posted
     * to mHandler so the toast shows on that handler's thread.
     */
    private void loadAudio(final JSONObject pObject) {
        mDownloadManager.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioCacheManager.getInstance().addToStorage(pObject);
                } catch (JSONException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AudioPlayerService.this, AudioPlayerService.this.getString(R.string.sParseError), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AudioPlayerService.this, AudioPlayerService.this.getString(R.string.sIOError), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStateChanged(int pState, JSONObject pObject) {
        switch (pState) {
            // Each prepared track is shown and queued for caching; addToStorage skips the download
            // when its file already exists.
            case PREPARED :
                sendNotification(pObject);
                loadAudio(pObject);
                break;
            case STARTED :
                sendNotification(pObject);
                // The lock counts acquires, and state 2 releases it once, so it is taken only once.
                if (!mWifiLock.isHeld())
                    mWifiLock.acquire();
                break;
            case PAUSED :
                // Pausing removes the notification; the next STARTED shows it again.
                mNotificationManager.cancel(NOTIFY_ID);
                releaseWifiLock();
                break;
        }
    }

    public void releaseNotification() {
        mNotificationManager.cancel(NOTIFY_ID);
    }

    private void sendNotification(JSONObject pSong) {
        if (pSong == null)
            return;
        // Empty ticker text; the visible content comes from the custom RemoteViews layout below.
        Notification notification = new Notification(R.drawable.logo, "", System.currentTimeMillis());
        // FLAG_NO_CLEAR keeps the user from swiping the notification away.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        // Tapping the notification opens MyMediaActivity with resume=true.
        Intent intent = new Intent(this, MyMediaActivity.class).putExtra("resume", true);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        // Artist and title may carry HTML entities, so they are decoded to plain text first.
        contentView.setTextViewText(R.id.txtArtist, Html.fromHtml(pSong.optString("artist")).toString());
        contentView.setTextViewText(R.id.txtTitle, Html.fromHtml(pSong.optString("title")).toString());
        notification.contentIntent = pIntent;
        notification.contentView = contentView;
        mNotificationManager.notify(NOTIFY_ID, notification);
    }

    public void attachInfoView(InfoPlayerView pInfoPlayerView) {
        mPlayerWrapper.attachInfoView(pInfoPlayerView);
    }

    public void detachInfoView(InfoPlayerView pInfoPlayerView) {
        mPlayerWrapper.detachInfoView(pInfoPlayerView);
    }
}
