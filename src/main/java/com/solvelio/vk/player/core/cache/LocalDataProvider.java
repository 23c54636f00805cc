/*
 * Keeps the saved audio and video lists, the offline scrobble queue, saved radio stations,
 * equalizer presets and album background images in memory, and writes each one with Java
 * serialization to a named file in a directory the caller passes. One shared instance from
 * getInstance holds this state. Every change to the audio list rebuilds a set of track strings
 * that isAudioInSaved checks. A single registered Observer, plus static fragment accessors posted
 * to the activities' UI threads, hear about changes. Until syncWithOld, videoSync and
 * createAudioAlbumBgImages have loaded the persisted files, the lists and the map stay empty.
 */
package com.solvelio.vk.player.core.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;

import com.solvelio.media.audio.AudioTrack;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.model.EQPreset;
import com.solvelio.vk.player.model.RadioStation;
import com.solvelio.vk.player.model.VideoFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.fragments.SavedListFragment;
import com.solvelio.vk.player.views.fragments.VideoSavedGridFragment;
import com.solvelio.vk.player.views.helpers.DownloaderHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;
import java.util.Set;

/**
 * Subclasses Observable, but changes are reported by calling update on mObserver directly rather
 * than through Observable's own observer list.
 */
public class LocalDataProvider extends Observable {

  /**
   * Created eagerly when the class loads, so the null check in getInstance only matters if this
   * field is ever cleared.
   */
  private static LocalDataProvider ourInstance = new LocalDataProvider();

  /**
   * Only one observer is held, so registering a second one replaces the first.
   */
  private Observer mObserver;

  private List<AudioFile> mAudioFiles = new ArrayList<AudioFile>();

  /**
   * Holds the last list read from the "scrobbled_tracks" file, which getOfflineScrobbleTracks caps
   * at 50 entries.
   */
  private List<AudioFile> offlineScrobbledTracks = new ArrayList<AudioFile>();

  private List<VideoFile> mVideoFiles = new ArrayList<VideoFile>();

  private List<RadioStation> savedRadioStations = new ArrayList<RadioStation>();

  private List<EQPreset> mEQPresets = new ArrayList<EQPreset>();

  public static LocalDataProvider getInstance() {
    if (ourInstance == null) {
      ourInstance = new LocalDataProvider();
    }
    return ourInstance;
  }

  private LocalDataProvider() {
  }

  /**
   * Replaces any earlier observer; updateObserver, the removals and deleteAllAudio all notify this
   * one reference.
   */
  public void registerObserver(Observer pObserver) {
    mObserver = pObserver;
  }

  public void unregisterObserver() {
    mObserver = null;
  }

  /**
   * Reads the legacy "list.audio" text file if it exists, converts it into the audio list, deletes
   * it and rewrites the list as "audio_files". Without the legacy file, it loads "audio_files"
   * through sync instead.
   */
  public void syncWithOld(File pDirectory) throws IOException, ClassNotFoundException {
    File file = new File(pDirectory, "list.audio");
    if (file.exists()) {

      // legacy format: JSON objects stored one after another, rebuilt here into a JSON array
      StringBuilder jsonSaved = new StringBuilder();
      String line;

      Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8");
      while (scanner.hasNextLine()) {
        line = scanner.nextLine();
        jsonSaved.append(line + "\n");
      }

      // Wraps each top-level {...} object in the text into a JSON array. For example, "{a}\n{b}"
      // becomes "[{a},{b},", and the trailing comma is then replaced to give "[{a},{b}]". Text
      // outside the braces, such as the newlines, is dropped because it is appended only while
      // first is true and last is false.
      if (jsonSaved.length() > 0) {
        boolean first = false;
        boolean last = false;
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < jsonSaved.length(); i++) {
          char elem = jsonSaved.charAt(i);
          if (elem == '{') {
            first = true;
            last = false;
          }
          // Setting last here stops the closing brace from being appended a second time by the
          // check below, because the brace was already written along with its comma.
          if (elem == '}') {
            last = true;
            first = true;
            json.append(elem).append(',');
          }
          if (first && !last) {
            json.append(elem);
          }
        }

        // A length of 1 means no object was found, so only the "[" is present and there is no
        // trailing comma to replace.
        if (json.length() > 1) {
          json.replace(json.length() - 1, json.length(), "]");
        }

        try {
          mAudioFiles = new Gson().fromJson(json.toString(),
              new TypeToken<List<AudioFile>>() {
              }.getType());

          addAudioIDs();

        } catch (RuntimeException e) {
          e.printStackTrace();
          mAudioFiles.clear();
        }
      }

      file.delete();
      save(pDirectory);
    } else {
      sync(pDirectory);
    }
  }

  /**
   * Sends update(this, null) to the registered observer on the calling thread; it does nothing
   * when no observer is registered.
   */
  public void updateObserver() {
    if (mObserver != null) {
      mObserver.update(this, null);
    }

  }

  /**
   * Stores the caller's list itself as the saved audio list and rebuilds the ID set; no observer
   * or fragment is notified.
   */
  public void updateAudio(List<AudioFile> list) {
    mAudioFiles = list;
    addAudioIDs();
  }

  @SuppressWarnings("unchecked")
  private void sync(File pDirectory) throws IOException, ClassNotFoundException {
    File file = new File(pDirectory, "audio_files");
    if (file.exists()) {
      FileInputStream fin = new FileInputStream(file);
      ObjectInputStream ois = new ObjectInputStream(fin);
      mAudioFiles = (List<AudioFile>) ois.readObject();

      addAudioIDs();

      ois.close();
    }
  }


  /**
   * Membership is tested against AudioFile.toString() values, so id must be in that same form.
   */
  public boolean isAudioInSaved(String id) {
    return audioIDs.contains(id);
  }

  /**
   * Must run after every change to mAudioFiles, or isAudioInSaved and addToStorage's duplicate
   * check would use stale entries.
   */
  private void addAudioIDs() {
    audioIDs.clear();
    for (AudioFile audio : mAudioFiles) audioIDs.add(audio.toString());
  }

  @SuppressWarnings("unchecked")
  public void videoSync(File pDirectory) throws IOException, ClassNotFoundException {
    File file = new File(pDirectory, "video_files");
    if (file.exists()) {
      FileInputStream fin = new FileInputStream(file);
      ObjectInputStream ois = new ObjectInputStream(fin);
      mVideoFiles = (List<VideoFile>) ois.readObject();

      ois.close();
    }

    if (MyMediaActivity.getMyMediaActivity() != null) {
      MyMediaActivity.getMyMediaActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          if (VideoSavedGridFragment.getVideoSavedGridFragment() != null) {
            VideoSavedGridFragment.getVideoSavedGridFragment().notifySavedVideosAdapter();
          }
        }
      });
    }

    if (MyBigMediaActivity.getMyBigMediaActivity() != null) {
      MyBigMediaActivity.getMyBigMediaActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          if (VideoSavedGridFragment.getVideoSavedGridFragment() != null) {
            VideoSavedGridFragment.getVideoSavedGridFragment().notifySavedVideosAdapter();
          }
        }
      });
    }
  }

  /**
   * Overwrites "audio_files" with the whole current audio list; the ID set and the observers are
   * left untouched.
   */
  public void save(File pDirectory) throws IOException {
    File file = new File(pDirectory, "audio_files");
    if (!file.exists()) {
      file.createNewFile();
    }
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(mAudioFiles);
    oos.close();
  }

  /**
   * After writing "video_files", reads it back through videoSync. This replaces mVideoFiles with
   * the deserialized copy and refreshes the grid. A ClassNotFoundException from that read-back is
   * only printed.
   */
  public void videoSave(File pDirectory) throws IOException {
    File file = new File(pDirectory, "video_files");
    if (!file.exists()) {
      file.createNewFile();
    }
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(mVideoFiles);
    oos.close();
    try {
      videoSync(pDirectory);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }


  /**
   * Looks in the audio service's cache directory for the track's cached file, named by
   * "owner_track"; a ".mp3" or ".da0" file counts as present.
   */
  public boolean fileExist(AudioFile pObject) {
    String key = String.format("%s_%s", pObject.getTrackOwner(), pObject.getTrackId());
    return isExist(createCacheDirectory(AudioService.getAudioPlayerService()), key);
  }

  /**
   * Set by addToStorage and read by hasFreeMemory as the number of megabytes to keep free.
   */
  private int reservedSpace;

  /**
   * Queues a track for download unless its file already exists and it is already in the saved
   * list. It throws IOException when free space, after subtracting reservedSpace, is not above
   * zero. The audio service must be running, and the track is passed to DownloaderHelper as a
   * Parcelable extra.
   */
  public void addToStorage(File pDirectory, AudioFile pObject, int reservedSpace)
      throws IOException {

    if (pObject != null) {
      this.reservedSpace = reservedSpace;
      String key = String.format("%s_%s", pObject.getTrackOwner(), pObject.getTrackId());

      // Minutes since the epoch stored on the track. For example, 1,700,000,000,000 ms gives
      // 1,700,000,000 s and then 28,333,333 minutes, which fits in an int.
      int timeInMinutes = (int) (System.currentTimeMillis() / 1000 / 60);
      pObject.setTime(timeInMinutes);
      boolean isFileInList = false;

      // Compares toString() values, the same form audioIDs holds.
      for (AudioFile tmp : getAudios()) {
        if (tmp.toString().equals(pObject.toString())) {
          isFileInList = true;
          break;
        }
      }

      // Both conditions are needed: a file without a list entry, or a list entry without a file,
      // still starts the download.
      if (isExist(pDirectory, key) && isFileInList) {
        return;
      }

      if (!hasFreeMemory()) {

        throw new IOException("Not enough space");
      }

      Intent intent = new Intent(AudioService.getAudioPlayerService(),
          DownloaderHelper.class);
      intent.putExtra("key", key);
      intent.putExtra("audio_file", (Parcelable) pObject);
      AudioService.getAudioPlayerService().startService(intent);
    }
  }

  /**
   * Returns the index of the first video whose owner id and video id both compare equal with ==,
   * or -1 when there is none.
   */
  public int videoFileEquals(VideoFile pVideoFile) {
    int i;
    for (i = 0; i < mVideoFiles.size(); i++) {
      if (pVideoFile.getOwnerId() == mVideoFiles.get(i).getOwnerId() &&
          pVideoFile.getVideoId() == mVideoFiles.get(i).getVideoId()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Removes only the list entry; cached files and the saved "audio_files" are left as they are.
   */
  public void removeFromListOnly(int pPosition) {
    mAudioFiles.remove(pPosition);
    addAudioIDs();
    if (mObserver != null) {
      mObserver.update(this, null);
    }
  }

  /**
   * On a new thread, deletes the cached .mp3, .da0 and .da1 files of the track at pPosition,
   * removes it from the list, notifies the observer on that thread and saves the list. The
   * position is read when the thread runs, not when this method is called.
   */
  public void removeDefined(final Context pContext, final int pPosition) {

    new Thread() {
      public void run() {
        AudioTrack track = mAudioFiles.get(pPosition);
        String key = String
            .format("%s_%s", track.getTrackOwner(), track.getTrackId());

        File file = new File(createCacheDirectory(pContext), key + ".mp3");
        if (file.exists()) {
          file.delete();
        }

        file = new File(createCacheDirectory(pContext), key + ".da0");
        if (file.exists()) {
          file.delete();
        }
        file = new File(createCacheDirectory(pContext), key + ".da1");
        if (file.exists()) {
          file.delete();
        }

        mAudioFiles.remove(pPosition);
        addAudioIDs();
        if (mObserver != null) {
          mObserver.update(LocalDataProvider.this, null);
        }

        try {
          save(createCacheDirectory(pContext));
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * The int result of videoFileEquals selects List.remove(int index) rather than remove(Object).
   * The list is then saved to the directory of MyMediaActivity when it exists, and otherwise of
   * MyBigMediaActivity.
   */
  public void removeDefinedVideo(final VideoFile pVideoFile) {
    new Thread() {
      public void run() {
        try {
          mVideoFiles.remove(videoFileEquals(pVideoFile));
          if (MyMediaActivity.getMyMediaActivity() != null) {
            videoSave(createCacheDirectory(MyMediaActivity.getMyMediaActivity()));
          } else {
            videoSave(createCacheDirectory(MyBigMediaActivity.getMyBigMediaActivity()));
          }
        } catch (IOException e) {
          e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
          e.printStackTrace();
        }
        if (mObserver != null) {
          mObserver.update(LocalDataProvider.this, null);
        }
      }
    }.start();
  }

  /**
   * Clears the list and notifies the observer before deleting anything on disk. It then removes
   * every ".mp4" file and the "video_files" list from the cache directory.
   */
  public void deleteAllVideo(final Context pContext) {
    new Thread() {
      public void run() {

        mVideoFiles.clear();

        if (mObserver != null) {
          mObserver.update(LocalDataProvider.this, null);
        }

        File fileList = new File(
            createCacheDirectory(pContext).getAbsolutePath());

        if (fileList != null) {
          File[] filenames = fileList.listFiles();
          for (File tmpf : filenames) {
            if (tmpf.getName().endsWith(".mp4") || tmpf.getName().equals("video_files")) {
              tmpf.delete();
            }
          }
        }
      }
    }.start();
  }

  /**
   * Removes the entry with List.remove(Object), which relies on VideoFile's equals. It then
   * deletes the matching .mp4 files and rewrites the list through videoSave before notifying the
   * observer.
   */
  public void deleteVideo(final Context pContext, final VideoFile mVideoFile) {

    new Thread() {
      public void run() {
        mVideoFiles.remove(mVideoFile);
        File fileList = new File(
            createCacheDirectory(pContext).getAbsolutePath());

        if (fileList != null) {
          File[] filenames = fileList.listFiles();
          for (File tmpf : filenames) {
            // Matches this video's files, "video_<owner>_<video>_<resolution>.mp4", in every
            // resolution.
            if (tmpf.getName().startsWith(String.format("video_%s_%s_", mVideoFile.getOwnerId(), mVideoFile.getVideoId()))) {
              tmpf.delete();
            }
          }
        }
        try {
          videoSave(createCacheDirectory(pContext));
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (mObserver != null) {
          mObserver.update(LocalDataProvider.this, null);
        }
      }
    }.start();

  }

  /**
   * Deletes all cached audio files (.mp3, .da0, .da1) and the "audio_files" list on a worker
   * thread, then empties the in-memory list and notifies the observer.
   */
  public void deleteAllAudio(final Context pContext) {
    new Thread() {
      public void run() {
        File fileList = new File(
            createCacheDirectory(pContext).getAbsolutePath());
        if (fileList != null) {
          File[] filenames = fileList.listFiles();
          for (File tmpf : filenames) {
            if (tmpf.getName().endsWith(".mp3") ||
                tmpf.getName().endsWith(".da0") ||
                tmpf.getName().endsWith(".da1") ||
                tmpf.getName().equals("audio_files")) {
              tmpf.delete();
            }
          }

        }

        mAudioFiles.clear();
        addAudioIDs();
        if (mObserver != null) {
          mObserver.update(LocalDataProvider.this, null);
        }
      }
    }.start();
  }

  /**
   * When a track with the same "owner_track" key exists (compared ignoring case), it is replaced
   * in place with no UI refresh. Otherwise the new track goes to the front, and the saved list
   * fragment is refreshed. Nothing is written to disk here.
   */
  public void addAudio(String pKey, AudioFile pObject) {
    for (int i = 0; i < mAudioFiles.size(); i++) {
      AudioTrack track = mAudioFiles.get(i);
      String key = String
          .format("%s_%s", track.getTrackOwner(), track.getTrackId());
      if (key.equalsIgnoreCase(pKey)) {
        mAudioFiles.set(i, pObject);
        addAudioIDs();
        return;
      }
    }
    mAudioFiles.add(0, pObject);
    addAudioIDs();
    notifyActivity();
  }

  /**
   * Refreshes the saved list only through MyMediaActivity; nothing is posted when that activity
   * does not exist.
   */
  public void notifyActivity() {
    if (MyMediaActivity.getMyMediaActivity() != null) {
      MyMediaActivity.getMyMediaActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          if (SavedListFragment.getSavedListFragment() != null) {
            SavedListFragment.getSavedListFragment().notifyDataSetChanged();
          }
        }
      });
    }
  }

  /**
   * Same rule as addAudio for videos: a matching "owner_video" key is replaced in place, and
   * otherwise the video is inserted at index 0 and only the MyMediaActivity grid is refreshed.
   */
  public void addVideo(String pKey, VideoFile pObject) {
    for (int i = 0; i < mVideoFiles.size(); i++) {
      VideoFile video = mVideoFiles.get(i);
      String key = String
          .format("%s_%s", video.getOwnerId(), video.getVideoId());
      if (key.equalsIgnoreCase(pKey)) {
        mVideoFiles.set(i, pObject);
        return;
      }
    }

    mVideoFiles.add(0, pObject);

    if (MyMediaActivity.getMyMediaActivity() != null) {
      MyMediaActivity.getMyMediaActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          if (VideoSavedGridFragment.getVideoSavedGridFragment() != null) {
            VideoSavedGridFragment.getVideoSavedGridFragment().notifySavedVideosAdapter();
          }
        }
      });
    }
  }

  private void removeOld(File pDirectory) {
    for (int i = 0; i < mAudioFiles.size() && i < 4; i++) {
      AudioTrack oldest = mAudioFiles.get(0);
      int t = 0;
      for (int j = 1; j < mAudioFiles.size(); j++) {
        AudioTrack track = mAudioFiles.get(j);
        if (track.getTime() < oldest.getTime()) {
          oldest = track;
          t = j;
        }
      }
      String key = String.format("%s_%s", oldest.getTrackOwner(), oldest.getTrackId());
      File file = new File(pDirectory, key + ".mp3");
      if (file.exists()) {
        file.delete();
      }

      file = new File(pDirectory, key + ".da0");
      if (file.exists()) {
        file.delete();
      }
      file = new File(pDirectory, key + ".da1");
      if (file.exists()) {
        file.delete();
      }

      mAudioFiles.remove(t);
      addAudioIDs();
    }
  }

  /**
   * Uses external storage when it is mounted and the data directory otherwise. For example,
   * 4096-byte blocks × 256,000 free blocks is 1,048,576,000 bytes, or 1000 MB. With reservedSpace
   * 200 that leaves 800, so the result is true; with 1000 it leaves 0, so the result is false.
   */
  public boolean hasFreeMemory() {

    boolean result = true;
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      StatFs stat = null;
      long bytesAvailable = -1;
      stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
      // The long casts keep the block-size times block-count product from overflowing int on large
      // volumes.
      bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

      long available_mb = bytesAvailable / (1024 * 1024);
      available_mb -= reservedSpace;
      if (available_mb <= 0) {
        result = false;
      }
    } else {
      StatFs stat = null;
      long bytesAvailable = -1;
      stat = new StatFs(Environment.getDataDirectory().getPath());
      bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

      long available_mb = bytesAvailable / (1024 * 1024);
      available_mb -= reservedSpace;
      if (available_mb <= 0) {
        result = false;
      }
    }
    return result;

  }

  /**
   * A ".mp3" or a ".da0" file under the key counts as present; a ".da1" file alone does not.
   */
  public boolean isExist(File pDirectory, String pKey) {

    File file = new File(pDirectory, pKey + ".mp3");
    if (file.exists())
      return true;

    file = new File(pDirectory, pKey + ".da0");
    if (file.exists())
      return true;

    return false;
  }

  /**
   * Returns the live list, not a copy, so callers' changes bypass addAudioIDs.
   */
  public List<AudioFile> getAudios() {
    return mAudioFiles;
  }

  public List<VideoFile> getVideos() {
    return mVideoFiles;
  }


  /**
   * Uses the app's external files directory when storage is mounted and the internal files
   * directory otherwise. getExternalFilesDir may return null, and that null is returned as is.
   */
  public static File createCacheDirectory(Context pContext) {
    File mCacheDirectory;
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      mCacheDirectory = pContext.getApplicationContext().getExternalFilesDir(null);
      if (mCacheDirectory != null) {
        if (!mCacheDirectory.mkdirs()) {
          if (!mCacheDirectory.exists()) {
          }
        }
      }
    } else {
      mCacheDirectory = pContext.getApplicationContext().getFilesDir();
      if (mCacheDirectory != null) {
        if (!mCacheDirectory.mkdirs()) {
          if (!mCacheDirectory.exists()) {
          }
        }
      }
    }

    return mCacheDirectory;
  }

  /**
   * Same choice as createCacheDirectory, but it returns the external or internal cache directory
   * instead.
   */
  public static File createOldCacheDirectory(Context pContext) {
    File mCacheDirectory;
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      mCacheDirectory = pContext.getApplicationContext().getExternalCacheDir();
      if (mCacheDirectory != null) {
        if (!mCacheDirectory.mkdirs()) {
          if (!mCacheDirectory.exists()) {
          }
        }
      }
    } else {
      mCacheDirectory = pContext.getApplicationContext().getCacheDir();
      if (mCacheDirectory != null) {
        if (!mCacheDirectory.mkdirs()) {
          if (!mCacheDirectory.exists()) {
          }
        }
      }
    }
    return mCacheDirectory;
  }

  @SuppressWarnings("unchecked")
  public List<AudioFile> getOfflineScrobbleTracks(File scrobbledFile)
      throws IOException, ClassNotFoundException {

    if (!scrobbledFile.exists()) scrobbledFile.createNewFile();

    File file = new File(scrobbledFile, "scrobbled_tracks");
    if (!file.exists()) {
      file.createNewFile();
      FileOutputStream fout = new FileOutputStream(file, false);
      ObjectOutputStream oos = new ObjectOutputStream(fout);
      oos.writeObject(new ArrayList<AudioFile>());
    }

    FileInputStream fin = new FileInputStream(file);
    ObjectInputStream ois = new ObjectInputStream(fin);
    offlineScrobbledTracks = (List<AudioFile>) ois.readObject();

    //keep only the first 50 tracks
    if(offlineScrobbledTracks.size() > 50){
      offlineScrobbledTracks = new ArrayList<AudioFile>(offlineScrobbledTracks.subList(0, 50));
    }
    ois.close();


    // At most 50 tracks are returned. The file keeps any beyond that until addOfflineScrobbleTrack
    // or deleteAllOfflineScrobbleTracks rewrites it.
    return offlineScrobbledTracks;
  }

  /**
   * Reads the capped queue, appends the track and overwrites the file. A file holding 60 tracks is
   * therefore written back with 51: the first 50 plus the new one.
   */
  public void addOfflineScrobbleTrack(File scrobbledFile, AudioFile scrobbledTrack)
      throws IOException, ClassNotFoundException {

    if (!scrobbledFile.exists()) scrobbledFile.createNewFile();

    offlineScrobbledTracks = getOfflineScrobbleTracks(scrobbledFile);
    offlineScrobbledTracks.add(scrobbledTrack);

    File file = new File(scrobbledFile, "scrobbled_tracks");
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(offlineScrobbledTracks);

    oos.close();
  }

  /**
   * Reloads the queue and rewrites "scrobbled_tracks" with what remains after the removal.
   */
  public void deleteAllOfflineScrobbleTracks(File scrobbledFile)
      throws IOException, ClassNotFoundException {

    offlineScrobbledTracks = getOfflineScrobbleTracks(scrobbledFile);

    if(offlineScrobbledTracks.size() > 50) {

      for (int i = 0; i< 50; i++) {
        offlineScrobbledTracks.remove(i);
      }
    } else {
      offlineScrobbledTracks.clear();
    }

    File file = new File(scrobbledFile, "scrobbled_tracks");
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(offlineScrobbledTracks);

    oos.close();
  }
//////////////////////////////////////////////// radio station ////////////////////////////////

  @SuppressWarnings("unchecked")
  public List<RadioStation> getSavedRadioStations(File savedStationsFile)
      throws IOException, ClassNotFoundException {

    if (!savedStationsFile.exists()) savedStationsFile.createNewFile();

    File file = new File(savedStationsFile, "saved_stations");
    if (!file.exists()) {
      file.createNewFile();
      FileOutputStream fout = new FileOutputStream(file, false);
      ObjectOutputStream oos = new ObjectOutputStream(fout);
      oos.writeObject(savedRadioStations);
    }

    FileInputStream fin = new FileInputStream(file);
    ObjectInputStream ois = new ObjectInputStream(fin);
    savedRadioStations = (ArrayList<RadioStation>) ois.readObject();
    ois.close();

    return savedRadioStations;
  }

  /**
   * Appends without checking for an existing station with the same id, then overwrites
   * "saved_stations" with the full list.
   */
  public void addSavedRadioStation(File savedStationsFile, RadioStation myStation)
      throws IOException, ClassNotFoundException {

    if (!savedStationsFile.exists()) savedStationsFile.createNewFile();

    savedRadioStations = getSavedRadioStations(savedStationsFile);
    savedRadioStations.add(myStation);

    File file = new File(savedStationsFile, "saved_stations");
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(savedRadioStations);

    oos.close();
  }

  /**
   * Stations are matched by comparing getId() values with equals, and the remaining list
   * overwrites "saved_stations".
   */
  public void deleteSavedRadioStation(File savedStationsFile, RadioStation stationToDelete)
      throws IOException, ClassNotFoundException {

    savedRadioStations = getSavedRadioStations(savedStationsFile);

    for (int i = 0; i < savedRadioStations.size(); i++) {
      if (savedRadioStations.get(i).getId().equals(stationToDelete.getId())) {
        savedRadioStations.remove(i);
      }
    }

    File file = new File(savedStationsFile, "saved_stations");
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(savedRadioStations);

    oos.close();
  }

  //////////////////////////////////////////////// EQ preset ////////////////////////////////

  @SuppressWarnings("unchecked")
  public List<EQPreset> getSavedEQPresets(File savedPresetFile)
      throws IOException, ClassNotFoundException {

    if (!savedPresetFile.exists()) savedPresetFile.createNewFile();

    File file = new File(savedPresetFile, "saved_presets");
    if (!file.exists()) {
      file.createNewFile();
      FileOutputStream fout = new FileOutputStream(file, false);
      ObjectOutputStream oos = new ObjectOutputStream(fout);
      EQPreset currentPreset = new EQPreset();
      currentPreset.presetID = "0";
      mEQPresets.add(currentPreset);
      oos.writeObject(mEQPresets);
    }

    FileInputStream fin = new FileInputStream(file);
    ObjectInputStream ois = new ObjectInputStream(fin);
    mEQPresets = (ArrayList<EQPreset>) ois.readObject();
    ois.close();

    return mEQPresets;
  }

  /**
   * A preset with ID "0" replaces the entry at index 0; any other preset is appended. The whole
   * list is then rewritten.
   */
  public void addEQPreset(File savedPresetFile, EQPreset myPreset)
      throws IOException, ClassNotFoundException {

    if (!savedPresetFile.exists()) savedPresetFile.createNewFile();

    mEQPresets = getSavedEQPresets(savedPresetFile);

    if (myPreset.presetID.equals("0")) {
      mEQPresets.remove(0);
      mEQPresets.add(0, myPreset);
    } else {
      mEQPresets.add(myPreset);
    }

    File file = new File(savedPresetFile, "saved_presets");
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(mEQPresets);

    oos.close();
  }

  public void deleteEQPreset(File savedPresetFile, String presetID)
      throws IOException, ClassNotFoundException {

    mEQPresets = getSavedEQPresets(savedPresetFile);

    // Starting at index 1 keeps the entry at index 0 from ever being deleted here.
    for (int i = 1; i < mEQPresets.size(); i++) {
      if (mEQPresets.get(i).presetID.equals(presetID)) {
        mEQPresets.remove(i);
      }
    }

    File file = new File(savedPresetFile, "saved_presets");
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(mEQPresets);

    oos.close();
  }

//////////////////////////////////////////////// album backgrounds ////////////////////////////////

  private HashMap<Long, String> audioAlbumBgImages = new HashMap<Long, String>();
  /**
   * Holds the toString() value of every saved audio file; it is rebuilt from mAudioFiles by
   * addAudioIDs.
   */
  private Set<String> audioIDs = new HashSet<String>();

  /**
   * Stores or replaces the image path for the album, then rewrites the whole map to the "albums"
   * file in pDirectory.
   */
  public void addAudioAlbumBgImage(Long albumId, String imgPath, File pDirectory)
      throws IOException {

    audioAlbumBgImages.put(albumId, imgPath);

    File file = new File(pDirectory, "albums");
    if (!file.exists()) {
      file.createNewFile();
    }
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(audioAlbumBgImages);

    oos.close();
  }

  /**
   * Removes the album's entry, then rewrites the whole map to "albums" even when nothing was
   * removed.
   */
  public void deleteAudioAlbumBgImage(Long albumId, File pDirectory)
      throws IOException {

    audioAlbumBgImages.remove(albumId);

    File file = new File(pDirectory, "albums");
    if (!file.exists()) {
      file.createNewFile();
    }
    FileOutputStream fout = new FileOutputStream(file, false);
    ObjectOutputStream oos = new ObjectOutputStream(fout);
    oos.writeObject(audioAlbumBgImages);

    oos.close();
  }

  @SuppressWarnings("unchecked")
  public void createAudioAlbumBgImages(File pDirectory)
      throws StreamCorruptedException, IOException, ClassNotFoundException {

    File file = new File(pDirectory, "albums");

    if (file.exists()) {
      FileInputStream fin = new FileInputStream(file);
      ObjectInputStream ois = new ObjectInputStream(fin);
      audioAlbumBgImages = (HashMap<Long, String>) ois.readObject();

      ois.close();
    }
  }

  /**
   * Checks only the in-memory map and never reads the "albums" file.
   */
  public boolean isExistBgImage(Long albumId) {
    return audioAlbumBgImages.containsKey(albumId);
  }

  /**
   * Returns null when the album has no stored path, as HashMap.get does for a missing key.
   */
  public String getAudioAlbumBgImage(Long albumId)
      throws OptionalDataException, ClassNotFoundException, IOException {
    return audioAlbumBgImages.get(albumId);
  }


}
