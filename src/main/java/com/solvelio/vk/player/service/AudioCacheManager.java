/*
 * Keeps a local cache of audio tracks: each track's JSON metadata sits in one in-memory list, and
 * its audio is downloaded to <owner_id>_<aid>.mp3 in the app's external cache directory when
 * storage is mounted, else the internal one. addToStorage stamps the track, evicts the oldest
 * quarter when free storage is low, downloads the file, records the metadata, notifies observers
 * and writes the list to list.audio. restoreState reads that list back. The list is static, so
 * every caller shares one copy.
 */
package com.solvelio.vk.player.service;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.solvelio.vk.player.core.cache.SerializableJsonArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioCacheManager {

	/**
	 * Built when the class is first used, and the constructor reads AudioPlayerService's stored
	 * instance, so first use must come after that service's onCreate has set it or the constructor
	 * throws a NullPointerException.
	 */
	private static AudioCacheManager ourInstance = new AudioCacheManager();

	private static File mDirectory;
	private static List<JSONObject> mSavedAudios = new ArrayList<JSONObject>();

	private Set<Observer> mObservers = new HashSet<Observer>();

	public void registerObserver(Observer pObserver) {
		mObservers.add(pObserver);
	}

	public void unregisterObserver(Observer pObserver) {
		if (mObservers.contains(pObserver))
			mObservers.remove(pObserver);
	}

	public static AudioCacheManager getInstance() {
		return ourInstance;
	}

	private AudioCacheManager() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mDirectory = AudioPlayerService.getAudioPlayerService().getApplicationContext().getExternalCacheDir();
			// mkdirs returns false when the directory already exists, so only a directory still
			// missing afterwards counts as a failure.
			if (mDirectory != null && !mDirectory.mkdirs()) {
				if (!mDirectory.exists())
					Log.d(AudioCacheManager.class.getName(), "failed to create directory");
			}
		} else {
			mDirectory = AudioPlayerService.getAudioPlayerService().getApplicationContext().getCacheDir();
			if (mDirectory != null && !mDirectory.mkdirs()) {
				if (!mDirectory.exists())
					Log.d(AudioCacheManager.class.getName(), "failed to create directory");
			}
		}
	}

	public static List<JSONObject> getSavedAudios() {
		return mSavedAudios;
	}

	public void restoreState() {
		try {
			File file = new File(mDirectory, "list.audio");
			if (file.exists()) {
				FileInputStream fin = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fin);
				// The file holds one Java-serialized SerializableJsonArray; any failure, including
				// a corrupt file, is only printed and the current list is kept.
				SerializableJsonArray jsonArray = (SerializableJsonArray) ois.readObject();
				mSavedAudios = jsonArray.getList();
				ois.close();
				notifyAllObservers();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveState() {
		try {
			File file = new File(mDirectory, "list.audio");
			if (!file.exists()) {
				file.createNewFile();
			}
			// append=false overwrites the whole file, so it holds just the latest list.
			FileOutputStream fout = new FileOutputStream(file, false);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(new SerializableJsonArray(mSavedAudios));
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addToStorage(JSONObject pObject) throws JSONException, IOException {
		// Example: owner_id 5 and aid 42 give "5_42", used both as the file name and to match list
		// entries; missing fields read as 0.
		String key = String.format("%s_%s",
				pObject.optLong("owner_id"),
				pObject.optLong("aid"));
		// Minutes since the epoch; removeOld sorts on this, so re-adding an already cached track
		// refreshes its age.
		int timeInMinutes = (int)(System.currentTimeMillis() / 1000 / 60);
		pObject.put("time", timeInMinutes);
		// Presence is judged by the file, not the list: an existing .mp3 skips the download and
		// only the metadata entry is replaced.
		if (!AudioCacheManager.getInstance().isExist(key)) {
			if (AudioCacheManager.getInstance().hasFreeMemory()) {
				showProgressView();
				AudioCacheManager.getInstance().saveAudioFile(key, pObject.optString("url"));
			}
			else {
				// The download goes ahead after eviction even if space is still low.
				AudioCacheManager.getInstance().removeOld();
				showProgressView();
				AudioCacheManager.getInstance().saveAudioFile(key, pObject.optString("url"));
			}
		}
		// Runs even when the file already existed, moving the entry to the end of the list.
		AudioCacheManager.getInstance().addAudio(key, pObject);
		hideProgressView();
		notifyAllObservers();
		saveState();
	}

	// Drops the oldest quarter of the cached tracks
	private void removeOld() {
		Collections.sort(mSavedAudios, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                return lhs.optInt("time") - rhs.optInt("time");
            }
        });
		// Integer division: 10 entries remove 2, and fewer than 4 remove none. After the ascending
		// sort, index 0 is the oldest remaining entry on each pass.
		int removeCount = mSavedAudios.size() / 4;
		for (int i = 0; i < removeCount; i++) {
			JSONObject jsonObject = mSavedAudios.get(0);
			String key = String.format("%s_%s",
					jsonObject.optLong("owner_id"),
					jsonObject.optLong("aid"));
			File file = new File(mDirectory, key + ".mp3");
			if (file.exists()) {
				file.delete();
			}
			mSavedAudios.remove(0);
		}
	}

	/**
	 * Deletes the entry at this list position and its file; a position outside the list throws
	 * IndexOutOfBoundsException. Unlike addToStorage it neither notifies observers nor rewrites
	 * list.audio.
	 */
	public void removeDefined(int pPosition) {
		JSONObject jsonObject = mSavedAudios.get(pPosition);
		String key = String.format("%s_%s",
				jsonObject.optLong("owner_id"),
				jsonObject.optLong("aid"));
		File file = new File(mDirectory, key + ".mp3");
		if (file.exists()) {
			file.delete();
		}
		mSavedAudios.remove(pPosition);
	}

	public boolean hasFreeMemory() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Casting before multiplying keeps block size times block count from overflowing int.
			long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			// Needs more than 200 whole megabytes free on external storage, or 100 on internal;
			// for example 200.9 MB truncates to 200 and fails the check.
			return (bytesAvailable / 1024 / 1024) - 200 > 0;
		} else {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
			return (bytesAvailable / 1024 / 1024) - 100 > 0;
		}
	}

	private void addAudio(String pKey, JSONObject pObject) {
		for (int i = 0; i < mSavedAudios.size(); i++) {
			JSONObject jsonObject = mSavedAudios.get(i);
			String key = String.format("%s_%s",
					jsonObject.optLong("owner_id"),
					jsonObject.optLong("aid"));
			// Only the first matching entry is removed, so one entry per key remains when the list
			// is built through this method.
			if (key.equalsIgnoreCase(pKey)) {
				mSavedAudios.remove(i);
				break;
			}
		}
		mSavedAudios.add(pObject);
	}

	public boolean isExist(String pKey) {
		File file = new File(mDirectory, pKey + ".mp3");
		return file.exists();
	}

	public String getCurrentFile(JSONObject pObject) {
		String key = String.format("%s_%s",
				pObject.optLong("owner_id"),
				pObject.optLong("aid"));
		File file = new File(mDirectory, key + ".mp3");
		// The local path when the track's file is cached, otherwise null.
		return file.exists() ? file.getAbsolutePath() : null;
	}

	private void saveAudioFile(String pKey, String pUrl) throws IOException {
		URL url = new URL(pUrl);
		File audio = new File(mDirectory, pKey + ".mp3");
		InputStream input = new BufferedInputStream(url.openStream());
		OutputStream output = new FileOutputStream(audio);
		// Copies in 1 KB chunks; failures from opening the URL happen before the try and reach the
		// caller directly.
		byte[] data = new byte[1024];
		int count;
		try {
			while ((count = input.read(data)) != -1) { {
				output.write(data, 0, count);
			}}
		} catch (IOException e) {
			// A truncated file would pass isExist as cached, so it is removed before the failure
			// goes on to the caller.
			output.close();
			input.close();
			audio.delete();
			throw e;
		}
		output.flush();
		output.close();
		input.close();
	}

	private void notifyAllObservers() {
		for (Observer observer : mObservers) {
			// Observers get no arguments; they only learn that the list changed and must read
			// getSavedAudios themselves.
			observer.update(null, null);
		}
	}

	/**
	 * Empty hooks that addToStorage calls around the download.
	 */
	public void showProgressView() {
	}

	public void hideProgressView() {
	}
}
