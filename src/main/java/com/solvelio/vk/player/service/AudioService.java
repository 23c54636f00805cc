/*
 * Runs the music player as a started Android service: it owns one AudioPlayerWrapper and turns
 * intent actions from widgets, notifications, media keys and other screens into calls on it. The
 * wrapper reports back through onStateChanged, which drives the foreground notification, the Wi-Fi
 * lock, both home-screen widgets, the info view, auto-caching and the radio and track observers.
 * Progress reaches updateScrobbleProgress, which also moves through cue-sheet tracks and sends
 * scrobble intents. A static instance is set in onCreate and cleared in onDestroy;
 * getAudioPlayerService and RemoteControlReceiver read it. onDestroy serializes the playlist to a
 * "current_list" file, and widget buttons reload it through GetSavedListTask when no track is
 * loaded.
 */
package com.solvelio.vk.player.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solvelio.media.audio.AudioPlayerStateListener;
import com.solvelio.media.audio.AudioPlayerView;
import com.solvelio.media.audio.AudioPlayerWrapper;
import com.solvelio.media.audio.AudioScrobbler;
import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.CFacade;
import com.solvelio.vk.player.api.RequestCompleteListener;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.EQPreset;
import com.solvelio.vk.player.model.OfflineAudioFile;
import com.solvelio.vk.player.model.RadioFile;
import com.solvelio.vk.player.service.audio.PictureCacheManager;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.fragments.PlayerFragmentBig;
import com.solvelio.vk.player.views.fragments.PlayerFragmentSmall;
import com.solvelio.vk.player.views.widgets.PlayerWidget;
import com.solvelio.vk.player.views.widgets.PlayerWidgetNew;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

/**
 * The wrapper built in onCreate gets this object both as its state listener and as its scrobbler.
 * So every playback change comes back through onStateChanged, and progress comes back through
 * updateScrobbleProgress and setStartScrobbleProgress.
 */
public class AudioService extends Service implements AudioPlayerStateListener, AudioScrobbler {

    /**
     * onStartCommand handles this action only by clearing the in-memory playlist kept by
     * setNewPlayList.
     */
    public static final String DO_NOTHING = "com.solvelio.vk.player.intent.action.DO_NOTHING";
    /**
     * Both toggles read a boolean extra, "shuffle" or "repeat", and it defaults to false when
     * absent, so an intent without the extra turns the mode off.
     */
    public static final String ACTION_TURN_SHUFFLE = "com.solvelio.vk.player.intent.action.TURN_SHUFFLE";
    public static final String ACTION_TURN_REPEAT = "com.solvelio.vk.player.intent.action.TURN_REPEAT";
    public static final String ACTION_PLAY = "com.solvelio.vk.player.intent.action.PLAY";
    public static final String ACTION_PREVIOUS = "com.solvelio.vk.player.intent.action.PREVIOUS";
    public static final String ACTION_PAUSE = "com.solvelio.vk.player.intent.action.PAUSE";
    public static final String ACTION_NEXT = "com.solvelio.vk.player.intent.action.NEXT";
    /**
     * Takes an int extra "position" (default 0). The list comes from a serializable "playlist"
     * extra, or from the object passed to setNewPlayList when that extra is missing.
     */
    public static final String ACTION_CHANGE_PLAYLIST = "com.solvelio.vk.player.intent.action.CHANGE_PLAYLIST";
    /**
     * Acts only while the wrapper's current playlist is PLAYLIST_SAVED. The list is swapped with
     * false as changePlaylist's last argument, where CHANGE_PLAYLIST passes true.
     */
    public static final String ACTION_CHANGE_PLAYLIST_WITHOUT_STOP_PLAYING = "com.solvelio.vk.player.intent.action.CHANGE_PLAYLIST_WITHOUT_STOP_PLAYING";
    /**
     * The widget sub-command is in the char-sequence extra "waction": "play", "next", "previous",
     * "update" or "updateNew".
     */
    public static final String ACTION_WIDGET = "com.solvelio.vk.player.intent.action.WIDGET";
    /**
     * Reads the extras "name", "url", "bitrate" and the boolean "isFormattingNeeded" (default
     * true).
     */
    public static final String ACTION_RADIO = "com.solvelio.vk.player.intent.action.RADIO";
    /**
     * Sent as a broadcast, not a service intent: the receiver from setupSleepReceiver listens for
     * it.
     */
    public static final String SLEEP = "com.solvelio.vk.player.intent.action.SLEEP";

    /**
     * Ids for the wrapper's current playlist, used with setCurrentPlaylist and getCurrentPlaylist.
     * The logic here only tests PLAYLIST_SAVED and PLAYLIST_RADIO.
     */
    public static final int PLAYLIST_AUDIO = 0;
    public static final int PLAYLIST_RECOMMENDED = 1;
    public static final int PLAYLIST_SAVED = 2;
    public static final int PLAYLIST_RADIO = 3;
    public static final int PLAYLIST_CUE = 4;
    public static final int PLAYLIST_NO_LIST = -1;


    private static String TAG = AudioService.class.getName();
    private InfoPlayerView mInfoPlayerView;
    private DownloadManager mDownloadManager;
    private Handler mHandler;
    private AudioPlayerWrapper mPlayerWrapper;
    private PictureCacheManager mPictureCacheMaster;
    private AudioTrack mCurrentTrack;
    private File mCacheDirectory;
    /**
     * One id serves both startForeground and the cancel in onDestroy, so each new notification
     * replaces the previous one rather than stacking.
     */
    private static final int AUDIO_NOTIFY_ID = 1;
    private Notification mNotification;
    private RemoteViews mNotificationView;
    private NotificationCompat.Builder mNotifyBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Last reported state other than RadioTrackChanged. It stays null until the first
     * onStateChanged call. The widget icons and the widget "play" toggle read it.
     */
    private AudioPlayerStateListener.State mState;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Static handle to the running service, set at the top of onCreate and set to null in
     * onDestroy.
     */
    private static AudioService mAudioService;
    private BroadcastReceiver sleepReceiver;
    private MusicIntentReceiver myReceiver;
    /**
     * Creation time in whole seconds; onDestroy subtracts it to add this run's uptime to a stored
     * total.
     */
    private long initTime;
    /**
     * Percent setting loaded from "fm_percent" (default 50). updateScrobbleProgress scales it by
     * ten, and scrobbleCue compares it directly to a computed percentage.
     */
    private int scrobblePercent;
    private boolean isScrobbled;
    /**
     * Last track a scrobble was sent for, compared by reference so each track object is scrobbled
     * at most once in a row.
     */
    private AudioTrack mScrobbledTrack;
    private AudioManager mAudioManager;
    /**
     * Progress baseline the wrapper sets through setStartScrobbleProgress; updateScrobbleProgress
     * measures gained progress from it.
     */
    private int startScrobbleProgress = 0;
    /**
     * Copy of the playlist taken when shuffle is turned on or a new list arrives under shuffle; it
     * is what shufflePreviousPlay receives when stepping back.
     */
    List<AudioTrack> totalHistory;
    /**
     * One-shot flag consumed by the next Playing state. When true, that track is not appended to
     * the shuffle history. It is reset to false after every Playing callback.
     */
    private boolean notAdd = false;
    /**
     * A single observer; onStateChanged calls update(null, null) on it for every state,
     * RadioTrackChanged included.
     */
    private Observer mRadioObserver;
    /**
     * The lists that mark the playing row, told of every change of the player's state or track.
     * Static, as a list may be shown before the service is up.
     */
    private static final DataSetObservable sTrackObservable = new DataSetObservable();
    /**
     * Playlist handed over in memory by setNewPlayList. DeserializeTask takes it when the intent
     * carries no "playlist" extra, then clears it.
     */
    private Object newPlayList = null;
    /**
     * Position in milliseconds where the current cue track ends. Zero means "not computed yet",
     * and processingCueTrack fills it in on the next progress tick.
     */
    private int cueNextTrackPosition;
    /**
     * The "auto_cache_setting" preferences, read for the auto-cache and Wi-Fi-only flags.
     */
    SharedPreferences mSharedPreferences;

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate() {
        //create the service
        super.onCreate();

        // Seconds, not milliseconds, matching the subtraction in onDestroy.
        initTime = System.currentTimeMillis() / 1000;

        // Published before the wrapper exists, so a caller of getAudioPlayerService during the
        // rest of onCreate sees a service whose fields may still be null.
        mAudioService = this;
        mHandler = new Handler();
        mPictureCacheMaster = new PictureCacheManager();
        mDownloadManager = new DownloadManager(mHandler);
        // The service is passed as the context and as the state listener.
        mPlayerWrapper = new AudioPlayerWrapper(this,this);
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Must follow the wrapper's creation because it reads the wrapper's equalizer, bass boost
        // and virtualizer.
        setCurrentEQSetup();

        mPlayerWrapper.setAudioManager(mAudioManager);
        mPlayerWrapper.attachScrobbler(this);
        // Both scrobble settings are read once here; setScrobbleParams can change them later
        // without writing them back to preferences.
        isScrobbled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_scrobbled", false);
        scrobblePercent = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("fm_percent", 50);

        myReceiver = new MusicIntentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, filter);

        // Uses the high-performance Wi-Fi mode on API 12 and later, where it exists, and the plain
        // full mode before that. The lock is taken while playing and let go on pause, error and
        // destroy.
        int lockType = WifiManager.WIFI_MODE_FULL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        }
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(lockType, "vk_player_lock");
        mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Clears any foreground notification left over before a track plays.
        hideNotification();

        // Directory where loadAudio stores cached tracks and where the sync calls below work.
        mCacheDirectory = LocalDataProvider.createCacheDirectory(this);
        mSharedPreferences = getSharedPreferences("auto_cache_setting", 0);

        // Sync failures are only logged, so the service still starts when the cache data cannot be
        // read.
        try {
            LocalDataProvider.getInstance().syncWithOld(mCacheDirectory);
            LocalDataProvider.getInstance().videoSync(mCacheDirectory);
            LocalDataProvider.getInstance().createAudioAlbumBgImages(mCacheDirectory);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Routes hardware media keys to RemoteControlReceiver. onDestroy unregisters an equal
        // ComponentName.
        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
                RemoteControlReceiver.class.getName()));

        setupSleepReceiver();
    }

    /**
     * On the SLEEP broadcast the receiver kills the app's process at once rather than stopping the
     * service, so the playlist saving in onDestroy is not reached on this path.
     */
    private void setupSleepReceiver() {
        sleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        registerReceiver(sleepReceiver, new IntentFilter(SLEEP));
    }

    //called when service is started
    @Override
    public int onStartCommand(Intent iIntent, int iFlags, int iStartId) {
        // A null intent or action skips all handling and only returns the base class result.
        if (iIntent!=null && iIntent.getAction()!=null){
            if (iIntent.getAction().equalsIgnoreCase(ACTION_NEXT)){
                mPlayerWrapper.playNext();

            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_PREVIOUS)){
                // In shuffle mode, "previous" walks back through totalHistory. notAdd keeps the
                // track reached this way from being appended to the history again when it starts
                // playing.
                if (mPlayerWrapper.isShuffle()){
                    notAdd = true;
                    mPlayerWrapper.shufflePreviousPlay(totalHistory);
                } else
                    mPlayerWrapper.playPrevious();

            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_PAUSE)){
                // pausePlayer(true) pauses; pausePlayer(false) resumes the same track.
                mPlayerWrapper.pausePlayer(true);

            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_PLAY)){
                mPlayerWrapper.pausePlayer(false);

            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_TURN_REPEAT)){
                // Repeat refreshes both widgets, while the shuffle branch below refreshes only the
                // older one.
                mPlayerWrapper.turnRepeat(iIntent.getBooleanExtra("repeat", false));
                updateWidget(false);
                updateNewWidget(false);
            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_TURN_SHUFFLE)){
                mPlayerWrapper.turnShuffle(iIntent.getBooleanExtra("shuffle", false));
                // Shuffle history starts at the playing track of the current list, as in
                // CHANGE_PLAYLIST.
                mPlayerWrapper.clearShuffleHistory();
                if (mPlayerWrapper.isShuffle()){
                    totalHistory = new ArrayList<AudioTrack>(mPlayerWrapper.getPlaylistManagerSongs());
                    mPlayerWrapper.addToShuffleHistory();
                }
                updateWidget(false);
            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_CHANGE_PLAYLIST)){
                // Read here, before the background task starts, so the callback uses the value
                // from this intent.
                final int position = iIntent.getIntExtra("position", 0);
                // The list is read off the main thread; onPostExecute then runs on the main
                // thread, where the wrapper is called.
                new DeserializeTask() {
                    @Override
                    protected void onPostExecute(List<AudioTrack> audioFiles) {
                        mPlayerWrapper.changePlaylist(audioFiles, position, true);
                        mPlayerWrapper.clearShuffleHistory();
                        if (mPlayerWrapper.isShuffle()){
                            totalHistory = new ArrayList<AudioTrack>(audioFiles);
                            mPlayerWrapper.addToShuffleHistory();
                            // The start track was already added to the history just above, so the
                            // Playing callback for it must not add it a second time.
                            notAdd = true;
                        }
                    }
                }.execute(iIntent);
            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_WIDGET)){
                // With a loaded track, "play" toggles by the last known state and starts the
                // current track in any other state. With none, it restores the list saved by
                // onDestroy.
                if ("play".equals(iIntent.getCharSequenceExtra("waction"))){
                    if (mCurrentTrack!=null){
                        switch (mState){
                            case Playing:
                                mPlayerWrapper.pausePlayer(true);
                                break;
                            case Paused:
                                mPlayerWrapper.pausePlayer(false);
                                break;
                            default:
                                mPlayerWrapper.playCurrent();
                                break;
                        }
                    } else {
                        new GetSavedListTask(){
                            @Override
                            protected void onPostExecute(List<AudioTrack> tracks) {
                                // If the saved list was a radio list, its first entry is started
                                // and the radio playlist id is set first.
                                if (isRadio() && tracks.size() > 0){
                                    mPlayerWrapper.setCurrentPlaylist(PLAYLIST_RADIO);
                                    mPlayerWrapper.changePlaylist(tracks, 0, true);
                                } else {
                                    // getSavedPosition gives 0 when the saved title is not found,
                                    // so restoring falls back to the first track.
                                    int i = getSavedPosition(tracks);
                                    if (tracks.size()>0 && i < tracks.size()){
                                        mPlayerWrapper.changePlaylist(tracks, i, true );
                                    }
                                    super.onPostExecute(tracks);
                                }
                            }
                        }.execute();
                    }
                } else if ("next".equals(iIntent.getCharSequenceExtra("waction"))){
                    if (mCurrentTrack!=null){
                        mPlayerWrapper.playNext();
                    } else {
                        new GetSavedListTask(){
                            @Override
                            protected void onPostExecute(List<AudioTrack> tracks) {
                                if (isRadio() && tracks.size() > 0){
                                    mPlayerWrapper.setCurrentPlaylist(PLAYLIST_RADIO);
                                    mPlayerWrapper.changePlaylist(tracks, 0, true);
                                } else {
                                    if (tracks.size()>0){
                                        // Starts the track after the saved one and wraps around.
                                        // With 5 tracks and the saved one at index 4, i becomes 5
                                        // and then 0.
                                        int i = getSavedPosition(tracks) + 1 ;
                                        if (i>=tracks.size())
                                            i = 0;
                                        mPlayerWrapper.changePlaylist(tracks, i, true);
                                    }
                                    super.onPostExecute(tracks);
                                }
                            }
                        }.execute();
                    }
                } else if ("previous".equals(iIntent.getCharSequenceExtra("waction"))){
                    if (mCurrentTrack!=null){
                        if (mPlayerWrapper.isShuffle()){
                            // The loaded list is ignored here; the step back uses totalHistory,
                            // the same history as ACTION_PREVIOUS.
                            new GetSavedListTask(){
                                @Override
                                protected void onPostExecute(List<AudioTrack> tracks) {
                                    notAdd = true;
                                    mPlayerWrapper.shufflePreviousPlay(totalHistory);
                                    super.onPostExecute(totalHistory);
                                }
                            }.execute();
                        } else
                            mPlayerWrapper.playPrevious();
                    } else {
                        new GetSavedListTask(){
                            @Override
                            protected void onPostExecute(List<AudioTrack> tracks) {
                                if (isRadio() && tracks.size() > 0){
                                    mPlayerWrapper.setCurrentPlaylist(PLAYLIST_RADIO);
                                    mPlayerWrapper.changePlaylist(tracks, 0, true);
                                } else {
                                    if (tracks.size() > 0){
                                        // Starts the track before the saved one and wraps to the
                                        // end. With 5 tracks and the saved one at index 0 (or not
                                        // found), i becomes -1 and then 4.
                                        int i = getSavedPosition(tracks) - 1;
                                        if (i < 0)
                                            i = tracks.size() - 1;
                                        mPlayerWrapper.changePlaylist(tracks, i, true);
                                    }
                                    super.onPostExecute(tracks);
                                }
                            }
                        }.execute();
                    }
                } else if ("update".equals(iIntent.getCharSequenceExtra("waction"))){
                    // "update" redraws both widgets; "updateNew" below redraws only the newer one.
                    updateWidget(false);
                    updateNewWidget(false);
                } else if ("updateNew".equals(iIntent.getCharSequenceExtra("waction"))){
                    updateNewWidget(false);
                }
            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_RADIO)){
                if (iIntent!=null){
                    final String name = (String)iIntent.getCharSequenceExtra("name");
                    final String url = (String)iIntent.getCharSequenceExtra("url");
                    // The bitrate label is the extra's text followed by the localized kbps unit
                    // string.
                    final String bitrate = (String)iIntent.getCharSequenceExtra("bitrate") + " " + getApplicationContext().getResources().getString(R.string.sKbps);
                    final boolean isFormattingNeeded = iIntent.getBooleanExtra("isFormattingNeeded", true);
                    if (name!=null && url!=null && bitrate!=null){
                        // When formatting is needed, the url is sent as a request and the response
                        // body, stripped of newlines, becomes the stream address. The playlist
                        // change is posted to mHandler, created on the main thread in onCreate, so
                        // it runs there rather than on the request's callback thread.
                        if (isFormattingNeeded){

                            CFacade facade = new CFacade();
                            facade.resolvePostRequest(url, null, new RequestCompleteListener() {
                                @Override
                                public void onComplete(String result, Object context) {
                                    final String finalUrl = result.replaceAll("\n", "");
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setRadioPlayList(name, finalUrl, bitrate);
                                        }
                                    });
                                }
                            });
                        } else
                            setRadioPlayList(name, url, bitrate);
                    }
                }
            } else if (iIntent.getAction().equalsIgnoreCase(ACTION_CHANGE_PLAYLIST_WITHOUT_STOP_PLAYING)){
                // Without the saved-list check the intent is dropped with no effect.
                if (mPlayerWrapper.getCurrentPlaylist() == PLAYLIST_SAVED){
                    final int position = iIntent.getIntExtra("position", 0);
                    new DeserializeTask() {
                        @Override
                        protected void onPostExecute(List<AudioTrack> audioFiles) {
                            mPlayerWrapper.changePlaylist(audioFiles, position, false);
                        }
                    }.execute(iIntent);
                }
            } else if (iIntent.getAction().equalsIgnoreCase(DO_NOTHING)){
                //clear newPlaylist object
                setNewPlayList(null);
            }
        }
        // The start mode comes from Service's default rather than being chosen here.
        return super.onStartCommand(iIntent, iFlags, iStartId);
    }

    /**
     * Wraps a single radio stream in a one-item list and starts it at index 0.
     */
    private void setRadioPlayList(String name, String stream, String bitrate){
        RadioFile file = new RadioFile(name, stream, bitrate);
        List<AudioTrack> tracks = new ArrayList<AudioTrack>();
        tracks.add(file);
        // Set here too, as a bitrate tapped before the service was up could not set it.
        mPlayerWrapper.setCurrentPlaylist(PLAYLIST_RADIO);
        mPlayerWrapper.changePlaylist(tracks, 0, true);
    }

    /**
     * Flag written by saveCurrentPlaylist, telling whether the list saved at shutdown was a radio
     * list.
     */
    private boolean isRadio(){
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_radio", false);
    }

    /**
     * Redraws the older widget from the wrapper's shuffle and repeat flags and from mState.
     * needReset forces the plain play icon whatever the state; onDestroy uses it. Each button gets
     * a broadcast to PlayerWidget with its own action string. All use request code 0, but the
     * different actions keep the PendingIntents separate.
     */
    private void updateWidget(boolean needReset){
        RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(),R.layout.widget_layout);
        if (mPlayerWrapper.isRepeating())
            updateViews.setImageViewResource(R.id.btRepeat, R.drawable.wid_btn_repeat_pressed);
        else
            updateViews.setImageViewResource(R.id.btRepeat, R.drawable.wid_btn_repeat_normal);

        if (mPlayerWrapper.isShuffle())
            updateViews.setImageViewResource(R.id.btShuffle, R.drawable.wid_btn_shuffle_pressed);
        else
            updateViews.setImageViewResource(R.id.btShuffle, R.drawable.wid_btn_shuffle_normal);
        if (needReset){
            updateViews.setImageViewResource(R.id.btPlay, R.drawable.wid_bt_play);
        } else {
            if (mState == State.Paused){
                updateViews.setImageViewResource(R.id.btPlay, R.drawable.wid_btn_play_pressed);
            }
            else if (mState == State.Playing){
                updateViews.setImageViewResource(R.id.btPlay, R.drawable.wid_btn_pause_pressed);
            }
            else
                updateViews.setImageViewResource(R.id.btPlay, R.drawable.wid_bt_play);
        }

        // The "artist-title" text has the same format as the saved "currently_playing" value, so
        // with no loaded track the widget shows the last saved title.
        if (mCurrentTrack!=null){
            updateViews.setTextViewText(R.id.trackName, String.format("%s-%s", mCurrentTrack.getTrackArtist(), mCurrentTrack.getTrackTitle()));
        } else {
            String titleString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("currently_playing", "");
            updateViews.setTextViewText(R.id.trackName, titleString);
        }

        Intent shuffle = new Intent(getApplicationContext(), PlayerWidget.class);
        shuffle.setAction("ActionShuffle");
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(),  0,  shuffle, 0);
        updateViews.setOnClickPendingIntent(R.id.btShuffle, pIntent);

        Intent back = new Intent(getApplicationContext(), PlayerWidget.class);
        back.setAction("ActionBack");
        pIntent = PendingIntent.getBroadcast(getApplicationContext(),  0,  back, 0);
        updateViews.setOnClickPendingIntent(R.id.btBack, pIntent);

        Intent play = new Intent(getApplicationContext(), PlayerWidget.class);
        play.setAction("ActionPlayPause");
        pIntent = PendingIntent.getBroadcast(getApplicationContext(),  0,  play, 0);
        updateViews.setOnClickPendingIntent(R.id.btPlay, pIntent);

        Intent forward = new Intent(getApplicationContext(), PlayerWidget.class);
        forward.setAction("ActionForward");
        pIntent = PendingIntent.getBroadcast(getApplicationContext(),  0,  forward, 0);
        updateViews.setOnClickPendingIntent(R.id.btForward, pIntent);

        Intent repeat = new Intent(getApplicationContext(), PlayerWidget.class);
        repeat.setAction("ActionRepeat");
        pIntent = PendingIntent.getBroadcast(getApplicationContext(),  0,  repeat, 0);
        updateViews.setOnClickPendingIntent(R.id.btRepeat, pIntent);

        // Both the logo and the track name open the login screen.
        Intent openApp = new Intent(getApplicationContext(), LoginActivity.class);
        pIntent = PendingIntent.getActivity(getApplicationContext(),  0,  openApp, 0);
        updateViews.setOnClickPendingIntent(R.id.widgetLogo, pIntent);
        updateViews.setOnClickPendingIntent(R.id.trackName, pIntent);

        ComponentName comp = new ComponentName(getApplicationContext(), PlayerWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetManager.updateAppWidget(comp, updateViews);
    }

    /**
     * Redraws the newer widget: title and artist are set only when a track is loaded, and the play
     * icon shows for Paused and every state but Playing.
     */
    private void updateNewWidget(boolean needReset) {
        RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_update_layout);
        if (mCurrentTrack!=null){
            updateViews.setTextViewText(R.id.mCurrentTrack, AudioService.getAudioPlayerService().getCurrentTrack().getTrackTitle());
            updateViews.setTextViewText(R.id.CurrentArtist, AudioService.getAudioPlayerService().getCurrentTrack().getTrackArtist());
        }
        if (mState == State.Paused)
        {
            updateViews.setImageViewResource(R.id.wBtnPlay, R.drawable.widget_play);

        }
        else if (mState == State.Playing)
        {
            updateViews.setImageViewResource(R.id.wBtnPlay, R.drawable.widget_pause);

        }
        else
        {
            updateViews.setImageViewResource(R.id.wBtnPlay, R.drawable.widget_play);

        }

        Intent back = new Intent(getApplicationContext(), PlayerWidgetNew.class);
        back.setAction("ActionBack");
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(),  0,  back, 0);
        updateViews.setOnClickPendingIntent(R.id.wBtnPrev, pIntent);

        Intent play = new Intent(getApplicationContext(), PlayerWidgetNew.class);
        play.setAction("ActionPlayPause");
        pIntent = PendingIntent.getBroadcast(getApplicationContext(),  0,  play, 0);
        updateViews.setOnClickPendingIntent(R.id.wBtnPlay, pIntent);

        Intent forward = new Intent(getApplicationContext(), PlayerWidgetNew.class);
        forward.setAction("ActionForward");
        pIntent = PendingIntent.getBroadcast(getApplicationContext(),  0,  forward, 0);
        updateViews.setOnClickPendingIntent(R.id.wBtnFoward, pIntent);

        Intent openApp = new Intent(getApplicationContext(), LoginActivity.class);
        pIntent = PendingIntent.getActivity(getApplicationContext(),  0,  openApp, 0);
        updateViews.setOnClickPendingIntent(R.id.mCurrentTrack, pIntent);
        updateViews.setOnClickPendingIntent(R.id.CurrentArtist, pIntent);

        ComponentName comp = new ComponentName(getApplicationContext(), PlayerWidgetNew.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetManager.updateAppWidget(comp, updateViews);
    }

    /**
     * Linear search for the first track whose "artist-title" text equals the saved
     * "currently_playing" value. Returns 0 when nothing matches or the list is empty. For a saved
     * "A-B" and tracks [A-C, A-B] it returns 1.
     */
    private int getSavedPosition(List<AudioTrack> audioFiles){
        String track = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("currently_playing", "");
        boolean notFound = true;
        int i = 0;
        for (AudioTrack audioFile : audioFiles) {
            if (track.equals(String.format("%s-%s", audioFile.getTrackArtist(), audioFile.getTrackTitle()))){
                notFound = false;
                break;
            }
            i++;
        }
        if (notFound)
            i = 0;
        return i;
    }

    @Override
    public void onDestroy() {
        // Adds this run's uptime in seconds to the running total under "uptime". Created at 1000 s
        // and destroyed at 1600 s, the stored total grows by 600.
        long currentUpTime = System.currentTimeMillis()/1000 - initTime;
        SharedPreferences sp = getSharedPreferences("crashes", 0);
        long savedTime = sp.getLong("uptime", 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("uptime", currentUpTime + savedTime);
        ed.commit();

        // Only a non-empty playlist is saved. Any failure while saving is logged so the rest of
        // teardown still runs.
        if (mPlayerWrapper.getPlaylistManagerSongs().size() > 0)
        {
            try {
                saveCurrentPlaylist();
                // Leaves the widget showing the play icon, since no player will be running.
                updateWidget(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Releases the player before its reference is cleared. Receivers, and the media-button
        // receiver, must be unregistered here because they were registered in onCreate.
        mPlayerWrapper.release();
        unregisterReceiver(myReceiver);
        unregisterReceiver(sleepReceiver);
        mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(),
                RemoteControlReceiver.class.getName()));
        mNotificationManager.cancel(AUDIO_NOTIFY_ID);
        releaseWifi();
        // Cleared so getAudioPlayerService and the media-key receiver no longer see this instance.
        mAudioService = null;
        mPlayerWrapper = null;
        mPictureCacheMaster.clearImages();
        super.onDestroy();
    }

    /**
     * Overwrites "current_list" with the whole playlist through Java serialization, so every track
     * must be Serializable or the write throws. The "currently_playing" title and the radio flag
     * are written only when a track is loaded; otherwise the previous values stay.
     */
    private void saveCurrentPlaylist() throws IOException {
        File cacheDir = LocalDataProvider.createCacheDirectory(getApplicationContext());
        File curPlaylistFile = new File(cacheDir, "current_list");
        List<AudioTrack> playlist = mPlayerWrapper.getPlaylistManagerSongs();

        if (!curPlaylistFile.exists())
            curPlaylistFile.createNewFile();
        // Opened with append set to false, so the file is replaced, not extended.
        FileOutputStream fout = new FileOutputStream(curPlaylistFile, false);
        ObjectOutputStream oos = new ObjectOutputStream(fout);
        oos.writeObject(playlist);
        oos.close();

        AudioTrack current = mPlayerWrapper.getCurrentTrack();
        if (current!=null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("currently_playing", String.format("%s-%s", current.getTrackArtist(), current.getTrackTitle()));
            if (mPlayerWrapper.getCurrentPlaylist() == PLAYLIST_RADIO)
                ed.putBoolean("is_radio", true);
            else
                ed.putBoolean("is_radio", false);
            ed.commit();
        }
    }

    /**
     * Reads back the list saved by saveCurrentPlaylist. With no saved file, the locally stored
     * audio files are used instead.
     */
    private List<AudioTrack> getSavedPlaylist() throws IOException, ClassNotFoundException {
        File cacheDir = LocalDataProvider.createCacheDirectory(getApplicationContext());
        File playlistFile = new File(cacheDir, "current_list");
        List<AudioTrack> audioFiles;
        if (playlistFile.exists()){
            FileInputStream fin = new FileInputStream(playlistFile);
            ObjectInputStream ois = new ObjectInputStream(fin);
            audioFiles = (List<AudioTrack>)ois.readObject();
            ois.close();
        } else {
            audioFiles = (List<AudioTrack>) (List) LocalDataProvider.getInstance().getAudios();
        }
        return audioFiles;
    }

    /**
     * Guarded by isHeld so pause, error and destroy can all call it whether or not playback took
     * the lock.
     */
    private void releaseWifi(){
        if (mWifiLock.isHeld())
            mWifiLock.release();
    }

    /**
     * Binding is not supported; other components reach the service through getAudioPlayerService
     * or by starting it with an action.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Called by the wrapper on each change. The track is always updated, but RadioTrackChanged
     * leaves mState at its last real value. After the per-state work, both widgets and all track
     * observers are refreshed for every state.
     */
    @Override
    public void onStateChanged(State pState, AudioTrack pTrack) {
        mCurrentTrack = pTrack;
        if (pState != State.RadioTrackChanged)
            mState = pState;
        if (mRadioObserver!=null)
            mRadioObserver.update(null, null);
        switch (pState) {
            case Stopped:
                mPlayerWrapper.removeUpdatesToUI();
                hideNotification();
                break;
            case Preparing:
                updateInfoPage(mCurrentTrack);
                break;
            case Prepared:
                // Auto-caching runs only when "auto_cashe" is on and the Wi-Fi-only rule does not
                // block it. A track whose toString matches a stored audio is not downloaded again.
                if (mSharedPreferences.getBoolean("auto_cashe", false) && !isWifiOnly()){
                    boolean isFile = false;
                    for (AudioTrack tmp : LocalDataProvider.getInstance().getAudios()) {
                        if (tmp.toString().equals(pTrack.toString())){
                            isFile = true;
                            break;
                        }
                    }
                    if (!isFile){
                        loadAudio(pTrack);
                    }
                } break;
            case Playing:
                //set start position for cue files
                if (mCurrentTrack instanceof OfflineAudioFile){
                    OfflineAudioFile offlineTrack = (OfflineAudioFile)mCurrentTrack;
                    if (offlineTrack.isCue()){
                        cueNextTrackPosition = 0;
                        mPlayerWrapper.setIsCue();
                        seekTo(offlineTrack.getStartPosition() * 1000);
                    }
                }

                mPlayerWrapper.postUpdatesToUI();
                showNotification(mCurrentTrack);
                // The isHeld check keeps at most one hold on the lock, however many Playing
                // callbacks arrive.
                if (!mWifiLock.isHeld())
                    mWifiLock.acquire();
                //add track to shuffle history
                if (mPlayerWrapper.isShuffle() && !notAdd){
                    mPlayerWrapper.addToShuffleHistory();
                }
                notAdd = false;
                break;
            // Removes the notification, stops UI updates and lets go of Wi-Fi while paused.
            case Paused:
                hideNotification();
                mPlayerWrapper.removeUpdatesToUI();
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
                    hideNotification();
                }
                releaseWifi();
                break;

            case Error:
                hideNotification();
                releaseWifi();
                break;
            // Refreshes the notification and info page for the track passed in without changing
            // mState.
            case RadioTrackChanged:
                showNotification(mCurrentTrack);
                updateInfoPage(mCurrentTrack);
                break;
        }
        updateWidget(false);
        updateNewWidget(false);
        sTrackObservable.notifyChanged();
    }

    /**
     * True when the "wifi_only" setting is on and Wi-Fi is not connected, which is when
     * auto-caching must not run.
     */
    private boolean isWifiOnly(){
        return mSharedPreferences.getBoolean("wifi_only", false) && !isWifiConnected();

    }

    /**
     * Checks only the Wi-Fi network type, so a connection over mobile data reports false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected())
            return true;
        else
            return false;
    }

    public State getState(){
        return mState;
    }

    /**
     * Also takes the service out of the foreground state, not only the notification.
     */
    private void hideNotification() {
        // Remove the notification
        stopForeground(true);
    }

    public AudioTrack getCurrentTrack(){
        return mCurrentTrack;
    }
    /**
     * False once onDestroy has cleared the wrapper, or when the wrapper has no media player.
     */
    public boolean isPlaying(){
        return mPlayerWrapper!=null && mPlayerWrapper.getMediaPlayer()!=null && mPlayerWrapper.getMediaPlayer().isPlaying();
    }

    /**
     * On API 11 and later, except API 13, one compat builder is reused: the first call sets its
     * tap target to the small or the big media screen by the "is_big" resource flag, and later
     * calls only refresh title, text and time. Other API levels use createOldNotification.
     * startForeground keeps the service in the foreground while a track plays.
     */
    private void showNotification(AudioTrack pSong) {
        Notification notification = null;
        if (pSong!=null){
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (mNotifyBuilder == null)
                {
                    mNotifyBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logo)
                            .setOngoing(true)
                            .setContentTitle(pSong.getTrackTitle())
                            .setContentText(pSong.getTrackArtist());
                    if (!getResources().getBoolean(R.bool.is_big)){
                        mNotifyBuilder.setContentIntent(PendingIntent.getActivity(this,
                                0,
                                new Intent(this, MyMediaActivity.class),
                                0));
                    } else {
                        mNotifyBuilder.setContentIntent(PendingIntent.getActivity(this,
                                0,
                                new Intent(this, MyBigMediaActivity.class),
                                0));
                    }
                } else
                {
                    mNotifyBuilder.setWhen(new Date().getTime());
                    mNotifyBuilder.setContentTitle(pSong.getTrackTitle());
                    mNotifyBuilder.setContentText(pSong.getTrackArtist());
                }
                notification = mNotifyBuilder.build();
            } else {
                notification = createOldNotification(pSong);
            }

            if (notification!=null){
                startForeground(AUDIO_NOTIFY_ID, notification);
            }
        }

    }

    /**
     * Builds a notification with previous, play and next buttons sent as broadcasts with the
     * service's action strings. The text comes from mCurrentTrack; pSong is only checked for null.
     * It replaces mNotifyBuilder, so showNotification would later reuse this builder.
     */
    private void showNotificationWithButtons(AudioTrack pSong){
        if (pSong!=null){
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_with_buttons);

            //Previous track
            Intent back = new Intent(ACTION_PREVIOUS);
            PendingIntent prevTrack = PendingIntent.getBroadcast(getApplicationContext(),  0,  back, 0);
            contentView.setOnClickPendingIntent(R.id.btnPrevNotification, prevTrack);

            //Play mediaplayer
            Intent play = new Intent(ACTION_PLAY);
            PendingIntent playTrack = PendingIntent.getBroadcast(getApplicationContext(),  0,  play, 0);
            contentView.setOnClickPendingIntent(R.id.btnPlayNotification, playTrack);

            //Next Track
            Intent forward = new Intent(ACTION_NEXT);
            PendingIntent nextTrack = PendingIntent.getBroadcast(getApplicationContext(),  0,  forward, 0);
            contentView.setOnClickPendingIntent(R.id.btnFowardNotifitcation, nextTrack);

            contentView.setTextViewText(R.id.txtArtistNotification, mCurrentTrack.getTrackArtist());
            contentView.setTextViewText(R.id.txtTitleNotification, mCurrentTrack.getTrackTitle());

            mNotifyBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo);

            mNotifyBuilder.setContent(contentView);
            Notification notificationWithButtons =  mNotifyBuilder.build();
            startForeground(AUDIO_NOTIFY_ID, notificationWithButtons);
        }
    }

    /**
     * The notification and its view are built once, with FLAG_NO_CLEAR so the user cannot swipe
     * them away. Each call only rewrites artist, title and time on the same objects.
     */
    private Notification createOldNotification(AudioTrack pSong){
        if (mNotification == null)
        {
            mNotification = new Notification(R.drawable.logo, "", System.currentTimeMillis());
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            if (!getResources().getBoolean(R.bool.is_big)){
                mNotification.contentIntent = PendingIntent.getActivity(this,
                        0,
                        new Intent(this, MyMediaActivity.class),
                        0);
            } else {
                mNotification.contentIntent = PendingIntent.getActivity(this,
                        0,
                        new Intent(this, MyBigMediaActivity.class),
                        0);
            }
            mNotificationView = new RemoteViews(getPackageName(), R.layout.notification);
            mNotification.contentView = mNotificationView;
        }
        mNotificationView.setTextViewText(R.id.txtArtist, pSong.getTrackArtist());
        mNotificationView.setTextViewText(R.id.txtTitle, pSong.getTrackTitle());

        mNotification.when = new Date().getTime();
        return mNotification;
    }

    /**
     * Views attach to the wrapper, which pushes progress and state to them.
     */
    public void registerPlayerView(AudioPlayerView pAudioPlayerView){
        mPlayerWrapper.attachView(pAudioPlayerView);
    }

    public void unregisterPlayerView(AudioPlayerView pAudioPlayerView){
        mPlayerWrapper.detachView(pAudioPlayerView);
    }

    public AudioPlayerWrapper getPlayerWrapper(){
        return mPlayerWrapper;
    }
    /**
     * Null before onCreate and after onDestroy; callers must check.
     */
    public static AudioService getAudioPlayerService(){
        return mAudioService;
    }

    public void seekTo(int position){
        mPlayerWrapper.seekTo(position);
    }

    /**
     * Radio streams are never cached, and only AudioFile tracks are stored. The download runs
     * through mDownloadManager; the reserved space setting defaults to 200. Errors are shown as a
     * toast posted to the main thread, with a separate message when the error text contains "Not
     * enough space".
     */
    public void loadAudio(final AudioTrack pObject) {
        if (!(pObject instanceof RadioFile)){
            mDownloadManager.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pObject instanceof AudioFile)
                            LocalDataProvider.getInstance().addToStorage
                                    (mCacheDirectory,(AudioFile)pObject,
                                            getApplicationContext().getSharedPreferences
                                                    ("reserved_disc_space_settings",
                                                            0).getInt("reserved_space", 200));
                    } catch (IOException e) {
                        final String err = e.getMessage();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (err.contains("Not enough space")){
                                    Toast.makeText(AudioService.this , getString(R.string.sNotEnoughSpace) , Toast.LENGTH_SHORT).show();
                                } else
                                    Toast.makeText(AudioService.this , getString(R.string.sIOError) , Toast.LENGTH_SHORT).show();
                            } });
                    }
                }
            });
        }
    }

    /**
     * Only one info view is held. Attaching refreshes it at once when a track is already loaded.
     */
    public void attachInfoView(InfoPlayerView pInfoPlayerView){
        mInfoPlayerView = pInfoPlayerView;
        if (mInfoPlayerView!=null && mCurrentTrack!=null){
            updateInfoPage(mCurrentTrack);
        }
    }

    /**
     * Clears the view only if it is the one passed, so a late detach from an old screen does not
     * drop a newer one.
     */
    public void detachInfoView(InfoPlayerView pInfoPlayerView){
        if (mInfoPlayerView!=null && mInfoPlayerView.equals(pInfoPlayerView))
            mInfoPlayerView = null;
    }

    /**
     * Artist, title and duration are always set, duration converted from seconds to milliseconds:
     * 240 becomes 240000. When info downloads are limited to Wi-Fi and Wi-Fi is off, it returns
     * before covers, lyrics, artist info and the status broadcast.
     */
    private void updateInfoPage(AudioTrack mSong){
        if (mInfoPlayerView!=null){
            mInfoPlayerView.updateArtist(mSong.getTrackArtist());
            mInfoPlayerView.updateTitle(mSong.getTrackTitle());

            mInfoPlayerView.updateDuration(mSong.getTrackDuration()*1000);

            if (isDownloadInfoWifiOnly()){
                if (!isWifiConnected())
                    return;
            }
            if (downloadCovers()){
                updateBackground(mSong.getTrackArtist());
            }
            if (downloadLyrics()){
                mInfoPlayerView.updateLyrics(mSong);
            }

            if (downloadInfo()){
                mInfoPlayerView.updateArtistInfo(mSong.getTrackArtist());
            }

            // Asks a service in this package to post the track, by owner and id, as the user's
            // status.
            if (isBroadCastToStatus() ){
                Intent i = new Intent("com.solvelio.vk.player.intent.action.SET_AUDIO_BROADCAST").setPackage(getPackageName());
                i.putExtra("owner_id", mSong.getTrackOwner()).putExtra("audio_id", mSong.getTrackId());
                startService(i);
            }

        }
    }

    /**
     * Setting in "addtional_settings" that limits covers, lyrics and artist info to Wi-Fi; off by
     * default.
     */
    private boolean isDownloadInfoWifiOnly(){
        return  getSharedPreferences("addtional_settings", 0).getBoolean("wi_fi_info_download", false);
    }

    private boolean isBroadCastToStatus(){
        return getSharedPreferences("auto_cache_setting", 0).getBoolean("broadcast_enable", false);
    }

    /**
     * Covers, lyrics and artist info below all default to on when never set.
     */
    private boolean downloadInfo(){
        SharedPreferences sp = getSharedPreferences("addtional_settings", 0);
        return sp.getBoolean("download_info", true);
    }

    private boolean downloadLyrics(){
        SharedPreferences sp = getSharedPreferences("addtional_settings", 0);
        return sp.getBoolean("download_lyrics", true);
    }

    private boolean downloadCovers(){
        SharedPreferences sp = getSharedPreferences("addtional_settings", 0);
        return sp.getBoolean("download_covers", true);
    }

    /**
     * A cached artist picture is shown at once; otherwise a new thread fetches it and updates the
     * view only if one is still attached.
     */
    private void updateBackground(final String pArtist)
    {
        if (mPictureCacheMaster.containsArtist(pArtist))
        {
            mInfoPlayerView.updatePosters(mPictureCacheMaster.findCachedArtist(pArtist));
        } else
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mPictureCacheMaster.findArtistPicJson(pArtist);
                    if (mInfoPlayerView!=null)	mInfoPlayerView.updatePosters(mPictureCacheMaster.findCachedArtist(pArtist));
                }
            }).start();
        }
    }

    /**
     * Lets a newly shown view get the current player state pushed to it.
     */
    public void updateState(AudioPlayerView playerView)
    {
        mPlayerWrapper.updateView(playerView);
    }

    /**
     * Changes only the in-memory values; the preferences read in onCreate are not updated.
     */
    public void setScrobbleParams(boolean isScrobbled, int percent){
        this.isScrobbled = isScrobbled;
        this.scrobblePercent = percent;
    }

    /**
     * Cue tracks are handled first on every progress tick, whatever the scrobble settings. Radio
     * playback is never scrobbled by this path.
     */
    @Override
    public void updateScrobbleProgress(int sProgress) {
        //if it's cue
        processingCueTrack(sProgress);
        if (isScrobbled && mPlayerWrapper.getCurrentPlaylist() != PLAYLIST_RADIO){
            if (mCurrentTrack != mScrobbledTrack){
                // The progress gained since startScrobbleProgress must reach ten times the percent
                // setting. With the default 50, that is 500 progress units. Comparing against
                // mScrobbledTrack by identity sends at most one scrobble per track object.
                if ((sProgress - startScrobbleProgress) >= (scrobblePercent * 10)){
                    mScrobbledTrack = mCurrentTrack;
                    Intent i = new Intent("com.solvelio.vk.player.intent.action.LASTFM_SCROBBLE").setPackage(getPackageName());
                    i.putExtra("artist", mCurrentTrack.getTrackArtist());
                    i.putExtra("track", mCurrentTrack.getTrackTitle());
                    i.putExtra("timestamp", System.currentTimeMillis()/1000);
                    startService(i);
                }
            }
        }
    }

    /**
     * The end of a cue track is computed once per track as (start + duration) seconds in
     * milliseconds: start 180 and duration 240 give 420000. When the player passes that point, the
     * boundary resets and the wrapper moves to the next track.
     */
    private void processingCueTrack(int sProgress){
        if (mCurrentTrack instanceof OfflineAudioFile){
            OfflineAudioFile offlineTrack = (OfflineAudioFile)mCurrentTrack;
            if (offlineTrack.isCue()){
                if (cueNextTrackPosition == 0)
                    cueNextTrackPosition = (offlineTrack.getStartPosition() + offlineTrack.getmDuration()) * 1000;
                //handling next track
                scrobbleCue(offlineTrack);
                if (cueNextTrackPosition < mPlayerWrapper.getMediaPlayer().getCurrentPosition()){
                    cueNextTrackPosition = 0;
                    mPlayerWrapper.playNext();
                }
            }
        }
    }

    /**
     * Percent played is (1 − remaining / duration) × 100, measured from the cue boundary. With the
     * boundary at 420000, the position at 300000 and a duration of 240 s, that is (1 −
     * 120000/240000) × 100 = 50. A scrobble is sent once it is strictly above scrobblePercent and
     * this track has not been scrobbled yet.
     */
    private void scrobbleCue(OfflineAudioFile offlineTrack){
        float currentProgress = (float) (1 - (cueNextTrackPosition - mPlayerWrapper.getMediaPlayer().getCurrentPosition()) / (offlineTrack.getmDuration() * 1000.0))*100;
        if (currentProgress > scrobblePercent && mCurrentTrack != mScrobbledTrack){
              mScrobbledTrack = mCurrentTrack;
              Intent i = new Intent("com.solvelio.vk.player.intent.action.LASTFM_SCROBBLE").setPackage(getPackageName());
              i.putExtra("artist", mCurrentTrack.getTrackArtist());
              i.putExtra("track", mCurrentTrack.getTrackTitle());
              i.putExtra("timestamp", System.currentTimeMillis()/1000);
              startService(i);

        }
    }

    /**
     * Called by the wrapper to set the baseline that updateScrobbleProgress measures progress
     * from.
     */
    @Override
    public void setStartScrobbleProgress(int sProgress){
        startScrobbleProgress = sProgress;
    }

    /**
     * Registering replaces any earlier radio observer; there is only one slot.
     */
    public void registerRadiosObserver(Observer observer){
        this.mRadioObserver = observer;
    }

    public void unRegisterRadiosObserver(){
        this.mRadioObserver = null;
    }

    /**
     * Static so a list can register before the service is created, matching the static observable.
     */
    public static void registerTrackObserver(DataSetObserver observer){
        sTrackObservable.registerObserver(observer);
    }

    public static void unregisterTrackObserver(DataSetObserver observer){
        sTrackObservable.unregisterObserver(observer);
    }

    /**
     * Holds a playlist for the next CHANGE_PLAYLIST intent that carries no "playlist" extra.
     */
    public void setNewPlayList(Object serializedPlayList){
        this.newPlayList = serializedPlayList;
    }

    /**
     * Loads the saved playlist off the main thread and never returns null. On any read or class
     * error it falls back to the stored local audios, and to an empty list if that is null.
     * Callers override onPostExecute to act on the result.
     */
    class GetSavedListTask extends AsyncTask<Void, Void, List<AudioTrack>>{
        @Override
        protected List<AudioTrack> doInBackground(Void... voids) {
            List<AudioTrack> tracks;
            try {
                tracks = getSavedPlaylist();
            } catch (Exception /*IO, Class not found*/ e) {
                tracks = (List<AudioTrack>) (List) LocalDataProvider.getInstance().getAudios();
                e.printStackTrace();
            }
            if (tracks == null)
                tracks = new ArrayList<AudioTrack>();
            return tracks;
        }
    }

    /**
     * Prefers the intent's serializable "playlist" extra and otherwise takes newPlayList.
     * newPlayList is cleared in the background either way, so each handed-over list is used once.
     */
    class DeserializeTask extends AsyncTask<Intent, Boolean, List<AudioTrack>>{

        @Override
        protected List<AudioTrack> doInBackground(Intent... intents) {
            List<AudioTrack> audioFiles;
            if (intents!=null && intents.length > 0){
                if (intents[0].getExtras().containsKey("playlist")){
                    audioFiles = (List<AudioTrack>)intents[0].getSerializableExtra("playlist");
                } else {
                    audioFiles = (List<AudioTrack>)newPlayList;
                }
            } else
                audioFiles = new ArrayList<AudioTrack>();
            newPlayList = null;
            return audioFiles;
        }
    }

    /**
     * Applies the first saved preset to the wrapper's audio effects. On a 5-band device, preset
     * index k = i + 1 is used for band i. Each level is the preset value minus the top of the
     * device's range: with a top of 1500 and a preset value of 1500, the band gets 0.
     */
    private void setCurrentEQSetup(){
        if (mPlayerWrapper.getEqualizer()!=null){
            EQPreset currentPreset = getCurrentEQPreset();
            //check if preset is exists, not disabled or full flat
            if (currentPreset != null && currentPreset.isValidToLoad()){
                short bands = mPlayerWrapper.getEqualizer().getNumberOfBands();
                if (!mPlayerWrapper.getEqualizer().getEnabled())
                    mPlayerWrapper.getEqualizer().setEnabled(true);
                for (short i = 0 ; i < bands;i++){
                    int k = i;
                    if (bands == 5)
                        k = k + 1;
                    mPlayerWrapper.getEqualizer().setBandLevel(i,
                            (short)(currentPreset.getFreq(k) - mPlayerWrapper.getEqualizer().getBandLevelRange()[1]));
                }
                // Bass boost and virtualizer are switched on or off by the preset's flags, and
                // their strength is set either way.
                if (mPlayerWrapper.getBassBoost()!=null){
                    boolean hasBassBoost = currentPreset.hasBassBoost();
                    mPlayerWrapper.getBassBoost().setEnabled(hasBassBoost);
                    mPlayerWrapper.getBassBoost().setStrength((short)currentPreset.getBassBoost());
                }
                if (mPlayerWrapper.getVirtualizer()!=null){
                    boolean hasVirtualizer = currentPreset.hasVirtualizer();
                    mPlayerWrapper.getVirtualizer().setEnabled(hasVirtualizer);
                    mPlayerWrapper.getVirtualizer().setStrength((short)currentPreset.getVirtualizer());
                }
            }
        }
    }

    /**
     * Returns the first saved preset, or null when none are saved or reading them fails.
     */
    private EQPreset getCurrentEQPreset(){
        EQPreset currentPreset = null;
        List<EQPreset> savedPresets;
        try {
            savedPresets = LocalDataProvider.getInstance().getSavedEQPresets(LocalDataProvider.createCacheDirectory(getApplicationContext()));
            if (savedPresets.size() >0){
                currentPreset = savedPresets.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  currentPreset;
    }

    /**
     * Static so the system can create it from the ComponentName registered in onCreate. Key
     * presses become service intents limited to this package, and the visible player fragment,
     * small one first, gets its pause state set to match.
     */
    public static class RemoteControlReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            KeyEvent event;
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }
                int keycode = event.getKeyCode();
                int action = event.getAction();
                // Only key-down events act, so one press gives one command; the broadcast is still
                // aborted for key-up events.
                if (action == KeyEvent.ACTION_DOWN)
                    switch (keycode) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            // Relies on the static service instance, which is set in onCreate and
                            // cleared in onDestroy; with no service nothing plays, so the key plays.
                            if (mAudioService != null && mAudioService.isPlaying()){
                                if (PlayerFragmentSmall.getPlayerFragmentSmall() != null){
                                    PlayerFragmentSmall.getPlayerFragmentSmall().setPause(true);
                                }  else if (PlayerFragmentBig.getPlayerFragmentBig() != null){
                                    PlayerFragmentBig.getPlayerFragmentBig().setPause(true);
                                }
                                context.startService(new Intent(ACTION_PAUSE).setPackage(context.getPackageName()));

                            }  else {
                                if (PlayerFragmentSmall.getPlayerFragmentSmall() != null){
                                    PlayerFragmentSmall.getPlayerFragmentSmall().setPause(false);
                                }else if (PlayerFragmentBig.getPlayerFragmentBig() != null){
                                    PlayerFragmentBig.getPlayerFragmentBig().setPause(false);
                                }
                                context.startService(new Intent(ACTION_PLAY).setPackage(context.getPackageName()));
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            context.startService(new Intent(ACTION_PREVIOUS).setPackage(context.getPackageName()));
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            context.startService(new Intent(ACTION_NEXT).setPackage(context.getPackageName()));
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            context.startService(new Intent(ACTION_PAUSE).setPackage(context.getPackageName()));
                            break;
                        default:
                            break;
                    }
                // Stops the media-button broadcast from reaching other receivers, including for
                // keys not handled above.
                abortBroadcast();
            }
        }
    }

    /**
     * Listens for headset plug events. State 0 means unplugged: the wrapper pauses and the pause
     * state is mirrored to the visible fragment. When neither player fragment exists, unplugging
     * has no effect here.
     */
    private class MusicIntentReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if (PlayerFragmentSmall.getPlayerFragmentSmall() != null){
                            mPlayerWrapper.pauseIfHeadUnplugged();
                            PlayerFragmentSmall.getPlayerFragmentSmall().setPause(true);
                        }  else if (PlayerFragmentBig.getPlayerFragmentBig() != null){
                            mPlayerWrapper.pauseIfHeadUnplugged();
                            PlayerFragmentBig.getPlayerFragmentBig().setPause(true);
                        }
                        break;
                    case 1:
                        break;
                    default:
                }
            }
        }
    }

}
