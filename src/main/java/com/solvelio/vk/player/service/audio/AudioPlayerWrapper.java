/*
 * Drives one shared MediaPlayer through a playlist and mirrors its state into optional attached
 * views. Callers load a list with changePlaylist, which picks the current track, prefers a cached
 * file over its URL and prepares it asynchronously. onPrepared then takes audio focus, starts
 * playback and notifies the state observer, and onCompletion advances to the next track unless an
 * error was flagged. A self-reposting Handler task pushes progress to the player view once a
 * second, on a 0–1000 scale shared with the buffer bar. Focus changes arrive through AudioFocus,
 * which pauses, ducks or releases the player, and rebuilds it when needed.
 */
package com.solvelio.vk.player.service.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.solvelio.vk.player.service.AudioCacheManager;
import com.solvelio.vk.player.service.AudioPlayerService;
import com.solvelio.vk.player.service.AudioPlayerView;
import com.solvelio.vk.player.service.InfoPlayerView;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class AudioPlayerWrapper implements 

MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
  MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener  {
    
    /**
     * Log tag for the focus-change messages written by AudioFocus.
     */
    private static final String TAG = "Audio Focus";
    /**
     * Static, so every instance of this class shares one player. It is null after a permanent
     * focus loss until AudioFocus(AUDIOFOCUS_GAIN) or play() builds another.
     */
    private static MediaPlayer mMediaPlayer;
    private AudioFocusHelper mAudioFocusHelper;
    private PictureCacheManager mPictureCacheMaster;
    private InfoPlayerView mInfoPlayerView;
    private AudioPlayerView mPlayerView;
    private JSONObject mSong;
    /**
     * Progress task that reposts itself every second until it is removed from the handler, even
     * while nothing plays. Callers remove it before posting so only one copy is queued.
     */
    private  Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            if (mMediaPlayer != null) {
            if(mMediaPlayer.isPlaying()&&mPlayerView!=null)
            {
                int sec = mMediaPlayer.getCurrentPosition() / 1000;
                // Position as a fraction of the duration, scaled to 0–1000 below; e.g. 90,000 ms
                // of 180,000 ms gives sec 90, time "1:30" and progress 500.
                float pos = (float) mMediaPlayer.getCurrentPosition() / (float) mMediaPlayer.getDuration();
                String time = String.format("%d:%02d", sec / 60, sec % 60);
                    mPlayingPosition = (int) (1000 * pos);
                    mPlayerView.setProgress(mPlayingPosition,time);
                }
                
            }
               mUpdateProgressHandler.postDelayed(this, 1000);
         }
    };
    private AudioPlaylistManager mPlaylistManager;
    private boolean mIsIniting = false;
    /**
     * Last buffering percentage, 0–100. Views receive it times ten to match the 0–1000 progress
     * scale.
     */
    private int mBufferedPosition = 0;
    /**
     * Holds progress in thousandths of the track as set by the UI task, while seekTo and
     * onSeekComplete store a position in milliseconds here.
     */
    private int mPlayingPosition = 0;
    private final Handler mUpdateProgressHandler = new Handler();
    private boolean mIsRepeat = false;
    /**
     * Set by onError so that onCompletion does not advance; cleared each time playCurrent starts a
     * track.
     */
    private boolean mIsError = false;
    /**
     * Starts true so that a view attached before anything plays shows the paused state.
     */
    private boolean mIsPause = true;
    private AudioPlayerStateObserver mPlayerStateObserver;

    public List<JSONObject> getPlaylist()
    {
      return mPlaylistManager.getPlaylist();
    }
        
    /**
     * Clears the playlist and artist images, gives up focus and stops the player without releasing
     * it, then resets the view. Setting mSong to null makes playNext and playPrevious do nothing
     * until changePlaylist loads a new list.
     */
    public void release()
    {
        mPlaylistManager.clearSongs();
        mPictureCacheMaster.clearImages();
        mAudioFocusHelper.abandonFocus();
        // A permanent focus loss has already released the player.
        if (mMediaPlayer != null)
            mMediaPlayer.stop();
        mPlayingPosition = 0;
        mBufferedPosition = 0;
        if(mPlayerView!=null&&mSong!=null)
        {
            mPlayerView.setBuffered(mBufferedPosition * 10);
            mPlayerView.setProgress(mPlayingPosition,"0:00");
            mPlayerView.setPause(true);
            mPlayerView.enableSmallView(false);
        }
        mSong = null;
    }
    
    /**
     * Loads the list and starts the track at pPosition, then restarts the progress task. Removing
     * the task first keeps a second copy from being queued.
     */
    public void changePlaylist(List<JSONObject> pList, int pPosition)
    {
      mPlaylistManager.changePlaylist(pList, pPosition);
      playCurrent();
      mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
      mUpdateProgressHandler.postDelayed(sendUpdatesToUI, 1000);
    }
    
    public boolean hasPlaylist()
    {
        return mPlaylistManager.getPlaylist().size()>0;
    }
    
    public void turnShuffle(boolean pOn)
    {
        mPlaylistManager.turnShuffle(pOn);

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferedPosition = percent;
        if(mPlayerView!=null)
        {
            // percent is 0–100; e.g. 45 is shown as 450 on the 0–1000 bar.
            mPlayerView.setBuffered(percent * 10);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When an error has been flagged for the current track, completion does not advance to the
        // next one.
        if (!mIsError) {
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // For this one code pair only the flag is set and the view is left as it is. Every other
        // error also zeroes both positions and shows the paused state.
        if (what == 1 && extra == -1004) {
            mIsError = true;
        } else {
            mPlayingPosition = 0;
            mBufferedPosition = 0;
            if(mPlayerView!=null&&mSong!=null)
            {
                mPlayerView.setBuffered(mBufferedPosition * 10);
                mPlayerView.setProgress(mPlayingPosition,"0:00");
                mPlayerView.setPause(true);
            }
            mIsError = true;
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with a call
        // to onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called when the asynchronous prepare started in play() finishes. Only now is the track
        // started, the pause flag cleared and the observer told PREPARED with the current track.
        mMediaPlayer.setLooping(mIsRepeat);
        mAudioFocusHelper.requestFocus();
        mMediaPlayer.start();
        mIsIniting = false;
        mIsPause = false;
        mPlayerStateObserver.onStateChanged(AudioPlayerStateObserver.PREPARED, mSong);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
      // Stores the reached position in milliseconds and starts the player again. seekTo only seeks
      // while playing, so this keeps playback going after the seek.
      mPlayingPosition = mMediaPlayer.getCurrentPosition();
       mMediaPlayer.start();
    }

    /**
     * Replaces any previous view. With no current track it shows the shuffle, repeat and pause
     * flags and disables add, info and play. Otherwise it fills in the track from its JSON fields
     * and restarts the progress task.
     */
    public void attachView(AudioPlayerView pAudioPlayerView) {
      
      mPlayerView = pAudioPlayerView;
      if(mPlayerView!=null)
      {
        if(mSong==null)
        {
          mPlayerView.setShuffle(mPlaylistManager.isShuffle());
          mPlayerView.setRepeat(mIsRepeat);
          mPlayerView.setPause(mIsPause);
          mPlayerView.enableAdd(false);
          mPlayerView.enableInfo(false);
          mPlayerView.enablePlay(false);
        }
        else
        {
        mPlayerView.setCurrent(mSong.optString("artist"), mSong.optString("title"));
        // The track's duration field is in seconds and the view takes milliseconds; e.g. 215
        // becomes 215,000.
        mPlayerView.setDuration(mSong.optInt("duration") * 1000);
        mPlayerView.setOwner(mSong.optLong("owner_id"), mSong.optLong("aid"));
        mPlayerView.setBuffered(mBufferedPosition * 10);
        mPlayerView.setProgress(mPlayingPosition,String.format("%d:%02d", (int) (mPlayingPosition / 60), (int) (mPlayingPosition % 60)));

        mPlayerView.setShuffle(mPlaylistManager.isShuffle());
        mPlayerView.setRepeat(mIsRepeat);
        mPlayerView.setPause(mIsPause);
        mPlayerView.enableInfo(true);
        mPlayerView.enablePlay(true);
        mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
        mUpdateProgressHandler.postDelayed(sendUpdatesToUI, 1000);
        }
      }
    }
    
    public void detachView(AudioPlayerView pAudioPlayerView) {
      
      // Only the view that is currently attached can detach itself, so a late call from an older
      // view cannot drop a newer one. Detaching also stops the progress task.
      if(mPlayerView!=null&&mPlayerView.equals(pAudioPlayerView))
      {
        mPlayerView = null;
        mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
      }
    }
    
    public void attachInfoView(InfoPlayerView pInfoPlayerView) {
      
      mInfoPlayerView = pInfoPlayerView;
      // updateInfoPage reads mSong without a null check, so it is only called once a track is set.
      if(mInfoPlayerView!=null&&mSong!=null)
      {
        updateInfoPage();
      }
    }
    
    public void detachInfoView(InfoPlayerView pInfoPlayerView) {
      
      if(mInfoPlayerView!=null&&mInfoPlayerView.equals(pInfoPlayerView))
      {
        mInfoPlayerView = null;
      }
    }
    
    public JSONObject getCurrentTrack()
    {
      return mSong;
    }
    
    private void playCurrent() {
        mIsError = false;
        // getCurrent uses List.get, so this throws when the playlist is empty or its cursor is out
        // of range.
        mSong = mPlaylistManager.getCurrent();
        if (mSong != null) {
            String path = mSong.optString("url");
            // When AudioCacheManager returns a cached local file for the track, that file replaces
            // the track's url field as the path.
            if(AudioCacheManager.getInstance().getCurrentFile(mSong) != null)
            {
                path = AudioCacheManager.getInstance().getCurrentFile(mSong);
            }
            mPlayingPosition = 0;
            mBufferedPosition = 0;
            if(mPlayerView!=null)
            {
            mPlayerView.setCurrent(mSong.optString("artist"),mSong.optString("title"));
            mPlayerView.setBuffered(mBufferedPosition * 10);
            mPlayerView.setOwner(mSong.optLong("owner_id"),mSong.optLong("aid"));
            mPlayerView.setProgress(mPlayingPosition,"0:00");
            // The view is shown as playing right away, before the prepare completes.
            mPlayerView.setPause(false);
            mPlayerView.enableInfo(true);
            mPlayerView.enablePlay(true);
            }
            updateInfoPage();
            play(path);
        }
    }
    
    private void updateInfoPage()
    {
      if(mInfoPlayerView!=null)
      {
        mInfoPlayerView.updateArtist(mSong.optString("artist"));
        mInfoPlayerView.updateTitle(mSong.optString("title"));
        mInfoPlayerView.updateDuration(mSong.optInt("duration") * 1000);
        updateBackground(mSong.optString("artist"));
      }
    }
    
    /**
     * true pauses a playing player; false starts a stopped one, or plays the current track again
     * when a permanent focus loss has released the player. Other combinations only refresh the
     * view's pause state.
     */
    public void pausePlayer(final boolean pIsPlay) {
        if (mMediaPlayer == null) {
          if(!pIsPlay)
                playCurrent();
        } else if (!mMediaPlayer.isPlaying()) {
          if(!pIsPlay){
                mMediaPlayer.start();
                mIsPause = false;
                mPlayerStateObserver.onStateChanged(AudioPlayerStateObserver.STARTED, mSong);
          }
        } else {
          if(pIsPlay){
                mMediaPlayer.pause();
                mPlayerStateObserver.onStateChanged(AudioPlayerStateObserver.PAUSED, mSong);
                mIsPause = true;
            }
        }
        // The view is synced with mIsPause after every call, even when no branch changed the
        // player.
        if(mPlayerView!=null)mPlayerView.setPause(mIsPause);
    }

    public void turnRepeat(boolean isOn) {
        mIsRepeat = isOn;
        // With no player, onPrepared applies the flag to the next one.
        if (mMediaPlayer != null)
            mMediaPlayer.setLooping(mIsRepeat);
    }

    public void seekTo(int position) {
        // Seeking is ignored while paused or with no player.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mUpdateProgressHandler.removeCallbacks(sendUpdatesToUI);
            // position is on the 0–1000 progress scale; e.g. 250 on a 200,000 ms track seeks to
            // 50,000 ms. The progress task is taken off the handler around the seek and posted
            // again for a second later.
            mPlayingPosition = (int)((float)position*mMediaPlayer.getDuration()/1000);
            mMediaPlayer.seekTo(mPlayingPosition);
            mUpdateProgressHandler.postDelayed(sendUpdatesToUI, 1000);
        }
    }

    /**
     * playNext and playPrevious both do nothing while mSong is null, as after release(). Otherwise
     * the playlist moves its cursor, in order or at random with shuffle, and playCurrent loads the
     * new track.
     */
    public void playNext() {
        if (mSong != null) {
            mPlaylistManager.next();
            playCurrent();
        }
    }

    public void playPrevious() {
        if (mSong != null) {
            mPlaylistManager.previous();
            playCurrent();
        }
    }
    
    /**
     * reset() returns the player to idle so setDataSource is accepted. mIsIniting stays true until
     * onPrepared or a caught exception. A player released by a permanent focus loss is first
     * rebuilt as a regained focus rebuilds it.
     */
    private void play(final String path) {
            if (mMediaPlayer == null)
                AudioFocus(AudioManager.AUDIOFOCUS_GAIN);
            try {
                mIsIniting = true;
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepareAsync();
          } catch (IllegalArgumentException e) {
                mIsIniting = false;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                mIsIniting = false;
                e.printStackTrace();
            } catch (IOException e) {
                mIsIniting = false;
                e.printStackTrace();
            }
        
    }
    
    /**
     * Builds the shared player and registers this object for prepare, error, buffering, seek and
     * completion events. The music stream type matches the stream AudioFocusHelper requests focus
     * on. The partial wake lock keeps the CPU running while playback continues with the screen
     * off.
     */
    public AudioPlayerWrapper(Context pContext, final AudioPlayerStateObserver pPlayerStateObserver) {

         mMediaPlayer = new MediaPlayer();
         mMediaPlayer.setOnPreparedListener(this);
         mMediaPlayer.setOnErrorListener(this);
         mMediaPlayer.setOnBufferingUpdateListener(this);
         mMediaPlayer.setOnSeekCompleteListener(this);
         mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
         mMediaPlayer.setOnCompletionListener(this);
         mPlaylistManager = new AudioPlaylistManager();
         mAudioFocusHelper =  new AudioFocusHelper(pContext, this);
         mPlayerStateObserver = pPlayerStateObserver;
         mMediaPlayer.setWakeMode(pContext, PowerManager.PARTIAL_WAKE_LOCK);
         mPictureCacheMaster = new PictureCacheManager();
    }
    
        /**
         * Cached posters are shown at once. Otherwise a new thread fetches them and, if an info
         * view is still attached, calls updatePosters from that worker thread.
         */
        private void updateBackground(final String pArtist)
        {
            if(mPictureCacheMaster.containsArtist(pArtist))
            {
                mInfoPlayerView.updatePosters(mPictureCacheMaster.findCachedArtist(pArtist));
            }
            else
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mPictureCacheMaster.findArtistPicJson(pArtist);
                        if(mInfoPlayerView!=null)
                        {
                            mInfoPlayerView.updatePosters(mPictureCacheMaster.findCachedArtist(pArtist));
                        }
                    }
                }).start();
            }
        }

    
    /**
     * Receives focus changes from AudioFocusHelper. play() also calls it with AUDIOFOCUS_GAIN to
     * rebuild a missing player.
     */
    public void AudioFocus(final int focusChange)
    {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            if (mMediaPlayer == null) {
                // Set up as the constructor sets up the player.
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnSeekCompleteListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setOnCompletionListener(this);
                // The service instance supplies the context here, since the constructor's context
                // is not kept.
                mMediaPlayer.setWakeMode(AudioPlayerService.getAudioPlayerService(), PowerManager.PARTIAL_WAKE_LOCK);
            }
            else if (!mMediaPlayer.isPlaying())
                mMediaPlayer.start();
            // Full volume undoes any ducking applied by AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
            mMediaPlayer.setVolume(1.0f, 1.0f);
            break;

        case AudioManager.AUDIOFOCUS_LOSS:
            if (mMediaPlayer.isPlaying())
            {
                Log.v(TAG, "Playback interrupted by focus loss");
                mMediaPlayer.stop();
            }
            AudioPlayerService.getAudioPlayerService().releaseNotification();
            // After a permanent loss the field is null; the GAIN branch and play() build a new
            // player, and the other calls skip it.
            mMediaPlayer.release();
            mMediaPlayer = null;
            break;

        // A transient loss pauses the player but leaves mIsPause and the observer unchanged. A
        // later AUDIOFOCUS_GAIN starts it again.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (mMediaPlayer.isPlaying())
            {
                Log.v(TAG, "Playback paused by focus loss (transient)");
                mMediaPlayer.pause();
            }
            break;

        // Ducking lowers the volume to a tenth instead of pausing.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (mMediaPlayer.isPlaying())
            {
                Log.v(TAG, "Playback paused by focus loss (duck)");
                mMediaPlayer.setVolume(0.1f, 0.1f);
            }
            break;
        }
    }
}
