/*
 * Wraps one Android MediaPlayer to play tracks from an AudioPlaylistManager, and reports state
 * changes to an AudioPlayerStateListener and an optional AudioPlayerView. playCurrent takes the
 * manager's current track and hands its path to playStart, which resets the player and prepares it
 * asynchronously; onPrepared then starts playback unless a pause came in meanwhile. onCompletion
 * and onError move on through playNext, and an I/O error first asks a service for a fresh URL,
 * which comes back through mHandler into playStart. A repeating Runnable on mUpdateProgressHandler
 * pushes progress to the view once a second, or polls stream metadata for playlist 3. Audio focus
 * changes arrive through onAudioFocus and pause or resume through pausePlayer.
 */
package com.solvelio.media.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressLint("NewApi")
public class AudioPlayerWrapper implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

  /**
   * Static, so building another wrapper or calling initMediaPlayer replaces the player that every
   * instance uses.
   */
  private static MediaPlayer mMediaPlayer;
  /**
   * Counts errors since the last successful prepare, and is shared by all instances; onError stops
   * skipping to the next track once it reaches 10, and resets it to 0 at that point.
   */
  private static int mErrorCounter = 0;
  private final Context mContext;
  private AudioPlayerView mPlayerView;
  private AudioPlaylistManager mPlaylistManager;
  private AudioFocusHelper mAudioFocusHelper;
  private AudioPlayerStateListener mPlayerStateListener;
  private AudioScrobbler audioScrobbler;
  private boolean mIsRepeat;
  private boolean mIsPause = false;
  private boolean mIsSeek = false;
  private boolean justDeletedCurrent = false;
  /**
   * Buffering and playing progress use two scales: mBufferedProgress is 0..100 percent and is
   * multiplied by 10 for the view, while mPlayingProgress is already per-mille (0..1000).
   */
  private int mBufferedProgress = 0;
  private int mPlayingProgress = 0;
  private int mPlayingPosition = 0;
  private final Handler mUpdateProgressHandler = new Handler();
  /**
   * Playlist id; the value 3 turns off next/previous and switches the progress loop to fetching
   * stream metadata.
   */
  private int mCurrentPlaylist = -1;
  /**
   * Limits the URL reload that onError asks for to one attempt per track; it goes back to 0 when
   * preparation succeeds or the retry path is given up.
   */
  private int repeatCounter = 0;
  private boolean mRingtoneEditorLaunched = false;
  private int currentVolume;
  /**
   * Cleared when focus turns to ducking while nothing is playing, which keeps a later focus gain
   * from resuming playback on its own.
   */
  private boolean isPausedByUser = true;

  // cue tracks flag
  private boolean isCue = false;

  // Current song cache
  private File mCacheDirectory;
  /**
   * Track taken from the playlist manager by playCurrent; release sets it to null, and playNext
   * and playPrevious then do nothing.
   */
  private AudioTrack mSong;
  private AudioPlayerStateListener.State mState;

  // radio metadata retrieval
  IcyStreamMeta mIcy = null;
  /**
   * Tracks played in shuffle mode, in order, appended by addToShuffleHistory and walked backwards
   * by shufflePreviousPlay.
   */
  List<AudioTrack> shuffleHistory = new ArrayList<AudioTrack>();
  private Handler mHandler;
  private AudioManager mAudioManager;

  // Equalizers
  private android.media.audiofx.Equalizer mEqualizer;
  /**
   * All three effects are bound to the player's audio session; if creating any of them fails, all
   * three stay null, so callers of the getters must handle null.
   */
  private android.media.audiofx.BassBoost mBassBoost;
  private android.media.audiofx.Virtualizer mVirtualizer;

  /**
   * Constructor
   */
  public AudioPlayerWrapper(Context pContext, AudioPlayerStateListener pPlayerStateListener) {
    mContext = pContext;
    // The effects have to be built after the player exists, because they attach to its audio
    // session id; initMediaPlayer repeats this whenever it makes a new player.
    mMediaPlayer = new MediaPlayer();
    if (android.os.Build.VERSION.SDK_INT > 8) {
      try {
        mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
        mBassBoost = new BassBoost(0, mMediaPlayer.getAudioSessionId());
        mVirtualizer = new Virtualizer(0, mMediaPlayer.getAudioSessionId());
      } catch (Exception e) {
        mEqualizer = null;
        mBassBoost = null;
        mVirtualizer = null;
      }
    }
    mMediaPlayer.setOnPreparedListener(this); // When MediaPlayer is
    // prepared
    mMediaPlayer.setOnErrorListener(this); // MediaPlayer has encountered an
    // error
    mMediaPlayer.setOnBufferingUpdateListener(this); // Periodically reports
    // on the network
    // stream buffering
    // progress
    mMediaPlayer.setOnSeekCompleteListener(this); // MediaPlayer completes a
    // seek operation
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // Tells the
    // MediaPlayer
    // the audio
    // stream type.
    mMediaPlayer.setOnCompletionListener(this); // When MediaPlayer has
    // finished playing
    // track
    mPlaylistManager = new AudioPlaylistManager(pContext);
    mAudioFocusHelper = new AudioFocusHelper(pContext, this);
    mPlayerStateListener = pPlayerStateListener;

    // A partial wake lock keeps the CPU running during playback while the screen is off.
    mMediaPlayer.setWakeMode(pContext, PowerManager.PARTIAL_WAKE_LOCK);
    // Creates the handler now, so it is bound to the looper of the constructing thread rather than
    // to whichever thread first needs it.
    getHandler();

    createCacheDirectory(pContext);

    // Restore repeat setting state
    mIsRepeat = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("dct_repeat", false);
  }

  /**
   * Lazily creates the handler that receives reloaded URLs from onError's ResultReceiver and
   * restarts playback through playStart; a missing "url" or a failure in playStart is silently
   * dropped.
   */
  private Handler getHandler() {
    if (mHandler == null) {
      mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          try {
            Bundle b = msg.getData();
            playStart(b.getString("url"));
          } catch (Exception e) {
          }
        }
      };
    }
    return mHandler;
  }

  /**
   * Called on mediaplayer music buffering progress
   *
   * @param mp
   * @param percent
   */
  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    mBufferedProgress = percent;
    if (mPlayerView != null) {
      // Converts percent to the view's per-mille scale; for example, 45 percent buffered becomes
      // 450.
      mPlayerView.setBuffered(percent * 10);
    }
  }

  /**
   * Called on mediaplayer when track is complete
   *
   * @param mp
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // After an error the player may still report completion; the Error state set in onError blocks
    // an extra skip here.
    if (mState != AudioPlayerStateListener.State.Error) {
      playNext();
    }
  }

  /**
   * Called on mediaplayer error
   *
   * @param mp
   * @param what
   * @param extra
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Two error paths: an unknown error with an I/O extra first tries to refresh the track URL
    // once; every other error resets progress and skips ahead, up to 10 consecutive errors.
    Log.d("WRAPPER", "Error what: " + what + ", error extra: " + extra);
    mState = AudioPlayerStateListener.State.Error;
    mErrorCounter++;
    if (what == android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == android.media.MediaPlayer.MEDIA_ERROR_IO) {
      // The first I/O failure on a track sends its "owner_id" string to a service; a second
      // failure with repeatCounter at 1 falls to the else branch and skips the track.
      if (mSong != null && repeatCounter == 0) {
        Intent intent = new Intent("com.solvelio.vk.player.intent.action.RELOAD_AUDIO_URL_BY_ID").setPackage(mContext.getPackageName());
        StringBuilder sb = new StringBuilder(String.valueOf(mSong.getTrackOwner()));
        sb.append("_").append(String.valueOf(mSong.getTrackId()));
        intent.putExtra("id", sb.toString());
        // The receiver has no handler, so its result is re-posted through mHandler and playStart
        // runs on the handler's thread; only resultCode 1 restarts playback.
        intent.putExtra("receiver", new ResultReceiver(null) {

          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1) {
              Message msg = new Message();
              msg.setData(resultData);
              getHandler().sendMessage(msg);
            }
          }
        });
        repeatCounter++;
        mContext.startService(intent);
      } else {
        repeatCounter = 0;
        if (mErrorCounter < 10) {
          playNext();
        } else {
          mErrorCounter = 0;
        }
      }
    } else {
      repeatCounter = 0;
      mPlayingProgress = 0;
      mBufferedProgress = 0;
      if (mErrorCounter < 10) {
        // The skip happens only while a view is attached and a song is loaded; without a view, an
        // error here does not advance the playlist.
        if (mPlayerView != null && mSong != null) {
          mPlayerView.setBuffered(mBufferedProgress * 10);
          mPlayerView.setProgress(mPlayingProgress, "0:00");
          mPlayerView.setPause(true);
          playNext();
        }
      } else {
        mErrorCounter = 0;
      }
    }
    // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for it.
    return true;
  }

  /**
   * Called on mediaplayer when preparation is complete
   *
   * @param mp
   */
  @Override
  public void onPrepared(MediaPlayer mp) {
    // mIsPause is set by pausePlayer and pauseIfHeadUnplugged, so a pause that arrives during
    // asynchronous preparation keeps the prepared track from starting on its own; playStart clears
    // the flag for each new track.
    if (!mIsPause) {
      mErrorCounter = 0;
      repeatCounter = 0;
      mMediaPlayer.start();
      mAudioFocusHelper.requestFocus();
      mState = AudioPlayerStateListener.State.Playing;
      // Listeners receive Prepared and then Playing, one after the other.
      mPlayerStateListener.onStateChanged(AudioPlayerStateListener.State.Prepared, mSong);
      mPlayerStateListener.onStateChanged(AudioPlayerStateListener.State.Playing, mSong);
    }
  }

  /**
   * Called when media player is done seeking to new playing progress
   *
   * @param mp
   */
  @Override
  public void onSeekComplete(MediaPlayer mp) {
    mPlayingProgress = mMediaPlayer.getCurrentPosition();
    if (audioScrobbler != null) {
      // Start of scrobbling as per-mille of the duration; for example, 60000 ms into a 240000 ms
      // track gives 250.
      float progress = ((float) mMediaPlayer.getCurrentPosition()) / ((float) mMediaPlayer.getDuration()) * 1000;
      audioScrobbler.setStartScrobbleProgress((int) progress);
    }
    // Playback always resumes after a seek, even if the player was paused before it.
    mMediaPlayer.start();
  }

  /**
   * Brings a newly attached view up to date with the current state; when a song is loaded it also
   * restarts the once-a-second progress loop, removing any pending run first so two loops never
   * run at once.
   */
  public void attachView(AudioPlayerView pAudioPlayerView) {
    mPlayerView = pAudioPlayerView;
    if (mPlayerView != null) {
      if (mSong == null) {
        mPlayerView.setShuffle(mPlaylistManager.isShuffle());
        mPlayerView.setRepeat(mIsRepeat);
        togglePause();
      } else {
        mPlayerView.setCurrent(mSong);
        mPlayerView.setBuffered(mBufferedProgress * 10);
        // Minutes and seconds of the last known position; for example, 125000 ms shows "2:05".
        mPlayerView.setProgress(mPlayingProgress, String.format("%d:%02d", mPlayingPosition / 1000 / 60,
            mPlayingPosition / 1000 % 60));
        mPlayerView.setShuffle(mPlaylistManager.isShuffle());
        mPlayerView.setRepeat(mIsRepeat);
        togglePause();
        mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
        mUpdateProgressHandler.postDelayed(sendUpdatesToUI, 1000);
      }
    }
  }

  public int getCurrentPosition() {
    return mPlaylistManager.getCurrentPosition();
  }

  private void togglePause() {
    // Retrieving counts as active, like Playing, so the view shows its playing control for both.
    if (mState == AudioPlayerStateListener.State.Playing || mState == AudioPlayerStateListener.State.Retrieving) {
      mPlayerView.setPause(false);
    } else {
      mPlayerView.setPause(true);
    }

  }

  /**
   * Detaches mPlayerView form AudioPlayerWrapper
   *
   * @param pAudioPlayerView
   *          AudioPlayerView
   */
  public void detachView(AudioPlayerView pAudioPlayerView) {
    // Only the view that is currently attached can detach itself; detaching another view has no
    // effect.
    if (mPlayerView != null && mPlayerView.equals(pAudioPlayerView)) {
      mPlayerView = null;
      mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
    }
  }

  /**
   * Launches selected song
   */
  public void playCurrent() {
    mRingtoneEditorLaunched = false;
    if (mMediaPlayer == null) {
      initMediaPlayer();
    }
    // Volume is muted around the focus abandon-and-request, then set back to full before the new
    // track starts.
    mMediaPlayer.setVolume(0.0f, 0.0f);
    mAudioFocusHelper.abandonFocus();
    mAudioFocusHelper.requestFocus();
    mMediaPlayer.setVolume(1.0f, 1.0f);
    mState = AudioPlayerStateListener.State.Preparing;
    // If the manager has no current track, the state is left at Preparing and nothing is played.
    mSong = mPlaylistManager.getCurrent(mContext);
    if (mSong != null) {
      String path = mSong.getTrackPath(mCacheDirectory);
      mPlayingProgress = 0;
      mBufferedProgress = 0;
      if (mPlayerView != null) {
        mPlayerView.setCurrent(mSong);
        mPlayerView.setBuffered(mBufferedProgress * 10);
        mPlayerView.setProgress(mPlayingProgress, "0:00");
        mPlayerView.setPause(false);
        if (audioScrobbler != null) {
          audioScrobbler.setStartScrobbleProgress(0);
        }
      }
      playStart(path);
      // Looping is set only after playStart has loaded the new source; while looping, the track
      // restarts instead of reaching onCompletion and playNext.
      if (mIsRepeat) {
        mMediaPlayer.setLooping(mIsRepeat);
      }
    }
  }

  /**
   * Initializes Media player
   */
  private void initMediaPlayer() {
    mMediaPlayer = new MediaPlayer();
    if (android.os.Build.VERSION.SDK_INT > 8) {
      try {
        mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
        mBassBoost = new BassBoost(0, mMediaPlayer.getAudioSessionId());
        mVirtualizer = new Virtualizer(0, mMediaPlayer.getAudioSessionId());
      } catch (Exception e) {
        mEqualizer = null;
        mBassBoost = null;
        mVirtualizer = null;
      }
    }
    mMediaPlayer.setOnPreparedListener(this); // When MediaPlayer is
    // prepared
    mMediaPlayer.setOnErrorListener(this); // MediaPlayer has encountered an
    // error
    mMediaPlayer.setOnBufferingUpdateListener(this); // Periodically reports
    // on the network
    // stream buffering
    // progress
    mMediaPlayer.setOnSeekCompleteListener(this); // MediaPlayer completes a
    // seek operation
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // Tells the
    // MediaPlayer
    // the audio
    // stream type.
    mMediaPlayer.setOnCompletionListener(this); // When MediaPlayer has
    // finished playing
    // track
    mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
  }

  /**
   * Pause/Resume media player
   *
   * @param pIsPlay
   *          boolean
   */
  public void pausePlayer(boolean pIsPlay) {
    // pIsPlay set to true means pause and false means resume; nothing happens when no song is
    // loaded.
    if (mSong != null) {
      // When the player is missing, it is only rebuilt; the requested pause or resume is not
      // applied on this call.
      if (mMediaPlayer == null) {
        initMediaPlayer();
      } else {
        // Applies a seek that seekTo stored while playback was stopped.
        if (mIsSeek) {
          mMediaPlayer.seekTo(mPlayingPosition);
          mIsSeek = false;
        }
        if (mMediaPlayer.isPlaying()) {
          if (pIsPlay) {
            mMediaPlayer.pause();
            mState = AudioPlayerStateListener.State.Paused;
          }
        } else {
          if (!pIsPlay) {
            mAudioFocusHelper.requestFocus();
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.start();
            mState = AudioPlayerStateListener.State.Playing;
            mPlayerStateListener.onStateChanged(mState, mSong);
          } else {
            mState = AudioPlayerStateListener.State.Preparing;
          }
        }
        // On resume the listener is notified twice with Playing, once in the branch above and once
        // here.
        mPlayerStateListener.onStateChanged(mState, mSong);
        // Set on every path, which also keeps a pending onPrepared from starting playback.
        mIsPause = true;
      }
    }
  }

  /**
   * Pauses without regard to focus flags and always reports Paused, even when the player was not
   * playing.
   */
  public void pauseIfHeadUnplugged() {
    if (mMediaPlayer == null) {
      initMediaPlayer();
    } else {
      if (mMediaPlayer.isPlaying()) {
        mMediaPlayer.pause();
      }
      mState = AudioPlayerStateListener.State.Paused;
      mPlayerStateListener.onStateChanged(mState, mSong);
      mIsPause = true;
    }
  }

  /**
   * Repeats/ disables repeat for player
   *
   * @param isOn
   */
  public void turnRepeat(boolean isOn) {
    // Does nothing, and saves nothing, while the player is null.
    if (mMediaPlayer != null) {
      mIsRepeat = isOn;
      mMediaPlayer.setLooping(mIsRepeat);

      // Saves repeat setting state
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
      SharedPreferences.Editor ed = sp.edit();
      ed.putBoolean("dct_repeat", mIsRepeat);
      ed.commit();
    }
  }

  /**
   * Seeks to position
   *
   * @param position
   */
  public void seekTo(int position) {
    if (mMediaPlayer != null && mSong != null && mPlayerView != null) {
      // position is per-mille of the duration; the duration is divided by 1000 first, so a 240000
      // ms track at position 500 gives 240 × 500 = 120000 ms.
      mPlayingPosition = mMediaPlayer.getDuration() / 1000 * position;
      if (mMediaPlayer.isPlaying()) {
        // A cue seek treats position as milliseconds, but only while playing, and uses up the
        // isCue flag.
        if (isCue) {
          isCue = false;
          mPlayingPosition = position;
        }
        mMediaPlayer.seekTo(mPlayingPosition);
        mIsSeek = false;
      } else {
        String time = String.format("%d:%02d", mPlayingPosition / 1000 / 60, mPlayingPosition / 1000 % 60);
        float playingProgress = ((float) mPlayingPosition) / ((float) mMediaPlayer.getDuration());
        mPlayingProgress = (int) (playingProgress * 1000);
        mPlayerView.setProgress(mPlayingProgress, time);
        mIsSeek = true;
      }
      mUpdateProgressHandler.postDelayed(sendUpdatesToUI, 1000);
    }
  }

  public void setJustDeletedCurrent() {
    justDeletedCurrent = true;
  }

  /**
   * Plays next song in playlist
   */
  public void playNext() {
    // Does nothing for playlist 3 or when no song is loaded.
    if (mCurrentPlaylist != 3 && mSong != null) {
      // Right after the current track is deleted, next() is skipped and whatever getCurrent
      // returns is played.
      if (!justDeletedCurrent) {
        mPlaylistManager.next();
      }
      playCurrent();
      justDeletedCurrent = false;
    }
  }

  /**
   * Plays previous song in playlist
   */
  public void playPrevious() {
    if (mCurrentPlaylist != 3 && mSong != null) {
      mPlaylistManager.previous();
      playCurrent();
    }
  }

  /**
   * Resets the media player and prepares the given path asynchronously
   */
  private void playStart(String path) {
    // Any failure during reset, setDataSource or prepareAsync sets the state to Error, and the
    // listener is notified of the final state either way.
    try {
      mState = AudioPlayerStateListener.State.Preparing;
      mMediaPlayer.reset();
      // Files under the app's own files path are opened through a file descriptor; every other
      // path or URL goes to setDataSource as a string.
      if (path.contains("/data/com.solvelio.vk.player/files/")) {
        FileInputStream fis = new FileInputStream(path);
        try {
          FileDescriptor fd = fis.getFD();
          mMediaPlayer.setDataSource(fd);
        } finally {
          // setDataSource keeps its own duplicate of the descriptor, so the stream can close.
          fis.close();
        }
      } else {
        mMediaPlayer.setDataSource(path);
      }
      mMediaPlayer.prepareAsync();
    } catch (Exception e) {
      mState = AudioPlayerStateListener.State.Error;
    }
    mPlayerStateListener.onStateChanged(mState, mSong);
    mIsPause = false;
  }

  /**
   * Get mediaplayer
   */
  public MediaPlayer getMediaPlayer() {
    return mMediaPlayer;
  }

  /**
   * Equalizer implementation
   *
   * @return equalizer object
   */
  public android.media.audiofx.Equalizer getEqualizer() {
    return mEqualizer;
  }

  public android.media.audiofx.BassBoost getBassBoost() {
    return mBassBoost;
  }

  public android.media.audiofx.Virtualizer getVirtualizer() {
    return mVirtualizer;
  }

  /**
   * Create cache directory if it does not exist
   *
   * @param pContext
   */
  @SuppressLint("NewApi")
  private void createCacheDirectory(Context pContext) {
    // Uses external app storage when it is mounted and internal app storage otherwise; mkdirs
    // returns false for a directory that already exists, so the exists check logs only real
    // failures.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      mCacheDirectory = pContext.getApplicationContext().getExternalFilesDir(null);
      if ((mCacheDirectory != null) && (!mCacheDirectory.mkdirs())) {
        if (!mCacheDirectory.exists()) {
          Log.d(AudioPlayerWrapper.class.getName(), "failed to create directory");
        }
      }
    } else {
      mCacheDirectory = pContext.getApplicationContext().getFilesDir();
      if ((mCacheDirectory != null) && (!mCacheDirectory.mkdirs())) {
        if (!mCacheDirectory.exists()) {
          Log.d(AudioPlayerWrapper.class.getName(), "failed to create directory");
        }
      }
    }
  }

  /**
   * Release Media Player
   */
  public void release() {
    // Clears the playlist, stops the player and gives up focus; the player object is kept, so
    // playCurrent can reuse it later.
    mErrorCounter = 0;
    mRingtoneEditorLaunched = false;
    mPlaylistManager.clearSongs();
    if (mMediaPlayer != null) {
      mMediaPlayer.stop();
    }
    mAudioFocusHelper.abandonFocus();
    mPlayingProgress = 0;
    mBufferedProgress = 0;
    if (mPlayerView != null && mSong != null) {
      mPlayerView.setBuffered(mBufferedProgress * 10);
      mPlayerView.setProgress(mPlayingProgress, "0:00");
      mPlayerView.setCurrent(null);
      mPlayerView.setPause(true);
    }
    mSong = null;
  }

  /**
   * Delete track from playlist by position
   *
   * @param position
   */
  public void deleteTrack(int position) {
    mPlaylistManager.removeSong(position);
  }

  /**
   * Adds track to playlist
   *
   * @param audio
   */
  public void addTrack(AudioTrack audio) {
    mPlaylistManager.addSong(audio);
  }

  /**
   * Id of current playlist
   *
   * @return
   */
  public int getCurrentPlaylist() {
    return mCurrentPlaylist;
  }

  /**
   * Set current playlist id
   *
   * @param playlist
   *          id
   */
  public void setCurrentPlaylist(int playlist) {
    mCurrentPlaylist = playlist;
  }

  public List<AudioTrack> getPlaylistManagerSongs() {
    return mPlaylistManager.getObjects();
  }

  public AudioTrack getCurrentTrack() {
    return mPlaylistManager.getCurrent(mContext);
  }

  /**
   * Starts playing new playlist
   *
   * @param pList
   * @param pPosition
   */
  public void changePlaylist(Collection<? extends AudioTrack> pList, int pPosition, boolean isPlayCurrent) {
    // The manager takes the new list and start position before playback; isPlayCurrent set to
    // false swaps the list without starting the track.
    mPlaylistManager.changePlaylist(pList, pPosition);
    justDeletedCurrent = false;
    if (isPlayCurrent) {
      playCurrent();
    }
    mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
    mUpdateProgressHandler.postDelayed(sendUpdatesToUI, 1000);
  }

  public void removeUpdatesToUI() {
    mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
  }

  public void postUpdatesToUI() {
    mUpdateProgressHandler.postDelayed(sendUpdatesToUI, 1000);
  }

  /**
   * Runs every 1000 ms; while playing, it computes per-mille progress and a time string, sends
   * them to the view and the scrobbler, and schedules itself again.
   */
  private Runnable sendUpdatesToUI = new Runnable() {

    @Override
    public void run() {
      if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
        if (mCurrentPlaylist != 3) {
          mPlayingPosition = mMediaPlayer.getCurrentPosition();
          int songDuration = mMediaPlayer.getDuration();
          float playingProgress = ((float) mPlayingPosition) / ((float) songDuration);
          mPlayingProgress = (int) (playingProgress * 1000);
          if (mPlayerView != null) {
            // Example: 3725000 ms in a track longer than mHourInMs shows "1:02:05".
            final long seconds = mPlayingPosition / 1000;
            if (songDuration > mHourInMs) {
              progressText = String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60,
                  (seconds % 60));
            } else {
              // Below an hour only minutes and seconds are shown; for example, 125000 ms gives
              // "2:05".
              progressText = String.format("%d:%02d", (seconds % 3600) / 60, (seconds % 60));
            }
            mPlayerView.setProgress(mPlayingProgress, progressText);
          }
          if (audioScrobbler != null) {
            audioScrobbler.updateScrobbleProgress(mPlayingProgress);
          }
          mUpdateProgressHandler.postDelayed(this, 1000);
        } else {
          // For playlist 3, this branch does not reschedule itself; refreshRadioMetadata schedules
          // the next run 20 seconds later.
          new RetrieveRadioMetadata().execute();
        }
      } else {
        mUpdateProgressHandler.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Reads stream metadata in the background from the current track's path as a URL, reusing one
   * IcyStreamMeta, and copies artist and title into the song when either differs.
   */
  private class RetrieveRadioMetadata extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      try {
        URL url = new URL(mSong.getTrackPath(null));
        if (mIcy == null) {
          mIcy = new IcyStreamMeta(url);
        } else {
          mIcy.setStreamUrl(url);
        }
        mIcy.refreshMeta();

        String artist = mIcy.getArtist();
        String title = mIcy.getTitle();
        if (!mSong.getTrackTitle().equals(title) || !mSong.getTrackArtist().equals(artist)) {
          mSong.setTrackArtist(artist);
          mSong.setTrackTitle(title);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Runs on the UI thread even after a failed fetch, so the loop keeps polling.
      refreshRadioMetadata();
    }
  }

  /**
   * Shuffle is persisted under "dct_shuffle" only while a player exists.
   */
  public void turnShuffle(boolean pOn) {
    if (mMediaPlayer != null) {
      mPlaylistManager.turnShuffle(pOn);

      // Saves shuffle setting state
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
      SharedPreferences.Editor ed = sp.edit();
      ed.putBoolean("dct_shuffle", pOn);
      ed.commit();
    }
  }

  /**
   * One hour in milliseconds
   */
  private int mHourInMs = 3600000;
  private String progressText = "";

  public void onAudioFocus(int pFocusChange) {
    if (mMediaPlayer == null) {
      return;
    }
    switch (pFocusChange) {
    case AudioManager.AUDIOFOCUS_GAIN:
      mMediaPlayer.setVolume(1.0f, 1.0f);
      // On focus gain, playback resumes only if the app paused it for focus loss (Paused state,
      // not playing), the user has not paused it, and the ringtone editor is not open.
      if (isPausedByUser && !mRingtoneEditorLaunched) {
        isPausedByUser = true;
        if (!mMediaPlayer.isPlaying() && mState == AudioPlayerStateListener.State.Paused) {
          pausePlayer(false);
        }
      }
      break;
    case AudioManager.AUDIOFOCUS_LOSS:
      // A permanent loss is ignored while the ringtone editor is open; a transient loss always
      // pauses.
      if (!mRingtoneEditorLaunched) {
        pausePlayer(true);
      }
      break;
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      pausePlayer(true);
      break;
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
      if (mMediaPlayer.isPlaying()) {
        // Ducking drops the player to 10 percent volume; a later focus gain sets it back to full.
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setVolume(0.1f, 0.1f);
      } else {
        isPausedByUser = false;
      }
      break;
    }
  }

  public void attachScrobbler(AudioScrobbler aScrobbler) {
    audioScrobbler = aScrobbler;
  }

  public boolean isRepeating() {
    return mIsRepeat;
  }

  public boolean isShuffle() {
    return mPlaylistManager.isShuffle();
  }

  /**
   * Tells the listener the radio track changed, updates the view, and schedules the next metadata
   * poll in 20000 ms.
   */
  private void refreshRadioMetadata() {
    mPlayerStateListener.onStateChanged(AudioPlayerStateListener.State.RadioTrackChanged, mSong);
    if (mPlayerView != null) {
      mPlayerView.setCurrent(mSong);
    }
    mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
    mUpdateProgressHandler.postDelayed(sendUpdatesToUI, 20000);
  }

  public void setRingtoneEditorLaunched(boolean value) {
    mRingtoneEditorLaunched = value;
  }

  public void updateView(AudioPlayerView playerView) {
    // Refreshes only the view that is currently attached; the progress text is rewritten only in
    // cue mode.
    if (mPlayerView != null && mPlayerView.equals(playerView)) {
      if (mSong == null) {
        mPlayerView.setShuffle(mPlaylistManager.isShuffle());
        mPlayerView.setRepeat(mIsRepeat);
        togglePause();
      } else {
        mPlayerView.setCurrent(mSong);
        mPlayerView.setBuffered(mBufferedProgress * 10);
        if (isCue) {
          mPlayerView.setProgress(mPlayingProgress, String.format("%d:%02d", mPlayingPosition / 1000 / 60,
              mPlayingPosition / 1000 % 60));
        }
        mPlayerView.setShuffle(mPlaylistManager.isShuffle());
        mPlayerView.setRepeat(mIsRepeat);
        togglePause();
      }
    }
  }

  public void addToShuffleHistory() {
    shuffleHistory.add(getCurrentTrack());
  }

  public void clearShuffleHistory() {
    shuffleHistory.clear();
  }

  /**
   * Goes back one step in shuffle history; for example, with [A, B, C] it plays B and shortens the
   * history to [A, B].
   */
  public void shufflePreviousPlay(List<AudioTrack> totalHistory) {
    int lastPlayed = getCurrentPosition();
    if (shuffleHistory.size() > 0) {
      int i = shuffleHistory.size() - 2;
      if (i >= 0) {
        changePlaylist(shuffleHistory, i, true);
        shuffleHistory = shuffleHistory.subList(0, shuffleHistory.size() - 1);
      } else {
        playPrevious();
        shuffleHistory.clear();
      }
      changePlaylist(totalHistory, lastPlayed, false);
    } else {
      playPrevious();
    }
  }

  public void setAudioManager(AudioManager mAudioManager) {
    this.mAudioManager = mAudioManager;
  }

  public void setIsCue() {
    isCue = true;
  }

  /**
   * Like setIsCue, this only sets the flag that the next seekTo during playback uses up.
   */
  public void setCueTrackDuration() {
    isCue = true;
  }

}
