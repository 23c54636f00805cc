package com.solvelio.vk.player.core.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvelio.vk.player.model.OfflineAudioFile;
import com.solvelio.vk.player.model.PlaylistFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Singleton over the MediaStore music on external storage and its playlists. It keeps the track
 * list now on show (all tracks, one playlist, one folder or a cue sheet) and the playlist list.
 */
public class DeviceMediaDataProvider {

	private static DeviceMediaDataProvider ourInstance = new DeviceMediaDataProvider();

	private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private static final Uri PLAYLISTS_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

	/** All music tracks of the last device query. */
	private List<OfflineAudioFile> mDeviceAudios = new ArrayList<OfflineAudioFile>();
	/** Tracks on show; null until the first device query. */
	private List<OfflineAudioFile> mAudios;
	/** Filled in place, so adapters built on it see every change. */
	private final List<PlaylistFile> mPlaylists = new ArrayList<PlaylistFile>();
	private int mCurrentPlaylistId = -1;

	public static DeviceMediaDataProvider getInstance() {
		return ourInstance;
	}

	private DeviceMediaDataProvider() {
	}

	/**
	 * Number of external storages the media scanner goes through: the primary one plus those
	 * named in SECONDARY_STORAGE.
	 */
	public int getAllStorageCount() {
		int count = 1;
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				if (path.length() > 0)
					count++;
			}
		}
		return count;
	}

	/**
	 * Reloads the playlists, sorted by name, into the one list instance and returns it.
	 */
	public List<PlaylistFile> getPlaylists(Context pContext) {
		ContentResolver resolver = pContext.getContentResolver();
		mPlaylists.clear();
		Cursor c = resolver.query(PLAYLISTS_URI, new String[] { MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.NAME }, null, null, MediaStore.Audio.Playlists.NAME);
		if (c != null) {
			while (c.moveToNext()) {
				int id = c.getInt(0);
				mPlaylists.add(new PlaylistFile(c.getString(1), id, getMemberCount(resolver, id)));
			}
			c.close();
		}
		return mPlaylists;
	}

	/**
	 * A new list holding the tracks on show; the first call loads all device tracks.
	 */
	public List<OfflineAudioFile> getAudioList(Context pContext) {
		if (mAudios == null)
			setDeviceAudios(pContext);
		return new ArrayList<OfflineAudioFile>(mAudios);
	}

	/**
	 * Queries all music tracks, sorted by title, and shows them.
	 */
	public void setDeviceAudios(Context pContext) {
		mDeviceAudios = queryAudios(pContext.getContentResolver(),
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null);
		mAudios = mDeviceAudios;
		mCurrentPlaylistId = -1;
	}

	/**
	 * Shows the tracks of a playlist in play order. Each track carries its member row id as
	 * getAidWithinPlaylist.
	 */
	public void setAudiosFromPlaylist(int pPlaylistId, Context pContext) {
		ContentResolver resolver = pContext.getContentResolver();
		List<OfflineAudioFile> audios = new ArrayList<OfflineAudioFile>();
		Cursor c = resolver.query(membersUri(pPlaylistId), new String[] {
				MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.AUDIO_ID },
				null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		if (c != null) {
			while (c.moveToNext()) {
				List<OfflineAudioFile> found = queryAudios(resolver, MediaStore.Audio.Media._ID + " = ?",
						new String[] { String.valueOf(c.getLong(1)) });
				if (found.size() > 0) {
					OfflineAudioFile audio = found.get(0);
					audio.setAudioIdWithinPlaylist(c.getInt(0));
					audios.add(audio);
				}
			}
			c.close();
		}
		mAudios = audios;
		mCurrentPlaylistId = pPlaylistId;
	}

	/**
	 * Shows the device tracks that lie directly in the folder.
	 */
	public void setAudiosFromFolders(String pFolder) {
		List<OfflineAudioFile> audios = getMusicFolders().get(pFolder);
		mAudios = audios != null ? audios : new ArrayList<OfflineAudioFile>();
		mCurrentPlaylistId = -1;
	}

	/**
	 * Device tracks grouped by the folder that holds them, folders sorted by path.
	 */
	public Map<String, List<OfflineAudioFile>> getMusicFolders() {
		Map<String, List<OfflineAudioFile>> folders = new TreeMap<String, List<OfflineAudioFile>>();
		for (OfflineAudioFile audio : mDeviceAudios) {
			String folder = new File(audio.getmSongPath()).getParent();
			List<OfflineAudioFile> list = folders.get(folder);
			if (list == null) {
				list = new ArrayList<OfflineAudioFile>();
				folders.put(folder, list);
			}
			list.add(audio);
		}
		return folders;
	}

	/**
	 * Shows the given tracks, such as the ones of a cue sheet.
	 */
	public void setAudios(List<OfflineAudioFile> pAudios) {
		mAudios = pAudios;
		mCurrentPlaylistId = -1;
	}

	public int getCurrentPlaylistId() {
		return mCurrentPlaylistId;
	}

	/**
	 * Returns the new playlist's id.
	 */
	public int createPlaylist(String pName, Context pContext) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, pName);
		Uri uri = pContext.getContentResolver().insert(PLAYLISTS_URI, values);
		getPlaylists(pContext);
		return (int) ContentUris.parseId(uri);
	}

	public void renamePlaylist(String pName, int pPlaylistId, Context pContext) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, pName);
		pContext.getContentResolver().update(PLAYLISTS_URI, values,
				MediaStore.Audio.Playlists._ID + " = ?", new String[] { String.valueOf(pPlaylistId) });
		getPlaylists(pContext);
	}

	/**
	 * Removes the playlist with its member rows.
	 */
	public void deletePlaylist(int pPlaylistId, Context pContext) {
		ContentResolver resolver = pContext.getContentResolver();
		resolver.delete(membersUri(pPlaylistId), null, null);
		resolver.delete(PLAYLISTS_URI, MediaStore.Audio.Playlists._ID + " = ?",
				new String[] { String.valueOf(pPlaylistId) });
		getPlaylists(pContext);
	}

	/**
	 * Appends the track (its MediaStore id) to the end of the playlist.
	 */
	public void addSongToPlaylist(int pSongId, int pPlaylistId, Context pContext) {
		ContentResolver resolver = pContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, pSongId);
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, getLastPlayOrder(resolver, pPlaylistId) + 1);
		resolver.insert(membersUri(pPlaylistId), values);
		playlistChanged(pPlaylistId, pContext);
	}

	/**
	 * Removes one member row, named by its id within the playlist.
	 */
	public void removeSongFromPlaylist(int pSongId, int pPlaylistId, Context pContext) {
		pContext.getContentResolver().delete(membersUri(pPlaylistId),
				MediaStore.Audio.Playlists.Members._ID + " = ?", new String[] { String.valueOf(pSongId) });
		playlistChanged(pPlaylistId, pContext);
	}

	private void playlistChanged(int pPlaylistId, Context pContext) {
		getPlaylists(pContext);
		if (pPlaylistId == mCurrentPlaylistId)
			setAudiosFromPlaylist(pPlaylistId, pContext);
	}

	private static Uri membersUri(int pPlaylistId) {
		return MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId);
	}

	private static int getMemberCount(ContentResolver pResolver, int pPlaylistId) {
		Cursor c = pResolver.query(membersUri(pPlaylistId),
				new String[] { MediaStore.Audio.Playlists.Members._ID }, null, null, null);
		if (c == null)
			return 0;
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * The highest play order in the playlist (0 when empty); removals leave gaps, so the member
	 * count may be lower.
	 */
	private static int getLastPlayOrder(ContentResolver pResolver, int pPlaylistId) {
		Cursor c = pResolver.query(membersUri(pPlaylistId),
				new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER }, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
		if (c == null)
			return 0;
		int order = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return order;
	}

	/**
	 * Durations come in ms and are kept in seconds.
	 */
	private static List<OfflineAudioFile> queryAudios(ContentResolver pResolver, String pSelection,
			String[] pArgs) {
		List<OfflineAudioFile> audios = new ArrayList<OfflineAudioFile>();
		Cursor c = pResolver.query(AUDIO_URI, new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA }, pSelection, pArgs,
				MediaStore.Audio.Media.TITLE);
		if (c != null) {
			while (c.moveToNext()) {
				String path = c.getString(4);
				audios.add(new OfflineAudioFile(path, c.getString(1), c.getString(2),
						(int) (c.getLong(3) / 1000), c.getInt(0), new File(path).getName()));
			}
			c.close();
		}
		return audios;
	}
}
