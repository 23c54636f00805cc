/*
 * Local audio track that implements AudioTrack and can go through Gson, Java serialization and a
 * parcel. The playback path is the stored song path, and several AudioTrack methods return fixed
 * values. startPosition marks a track with a start offset: isCue is true once it is 0 or more.
 * Seven fields cross a parcel; startPosition is not among them.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelio.media.audio.AudioTrack;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Random;
import java.util.UUID;

public class OfflineAudioFile implements AudioTrack, Serializable, Parcelable {
	private static final long serialVersionUID = -2963440028878736852L;

	public static final String TITLE = "title";
	public static final String AUDIO_ID = "aid";
	public static final String DURATION = "duration";
	public static final String ARTIST = "artist";
	public static final String SONG_PATH = "song_path";
	public static final String DISPLAY_NAME = "display_name";
	public static final String AUDIO_ID_WITHIN_PLAYLIST = "aid_within_playlist";

	/* AudioTrack fields and methods */
	@SerializedName(TITLE)
	protected String mTitle;
	@SerializedName(ARTIST)
	protected String mArtist;
	@SerializedName(DURATION)
	protected int mDuration;
	@SerializedName(AUDIO_ID)
	protected int mAudioId;
	@SerializedName(SONG_PATH)
	protected String mSongPath;
	/**
	 * -1 means no start offset, which is what makes isCue false.
	 */
	private int startPosition = -1;

	/* OfflineAudioFile fields*/
	@SerializedName(DISPLAY_NAME)
	private String mDisplayName;
	@SerializedName(AUDIO_ID_WITHIN_PLAYLIST)
	private int mAudioIdWithinPlaylist;

	/**
	 * Reads the seven fields in the order writeToParcel writes them. startPosition is not read and
	 * keeps its initial -1.
	 */
	private OfflineAudioFile(Parcel in) {
		final Object[] fieldArray = in.readArray(OfflineAudioFile.class.getClassLoader());
		mSongPath = (String) fieldArray[0];
		mTitle = (String) fieldArray[1];
		mArtist = (String) fieldArray[2];
		mDuration = (Integer) fieldArray[3];
		mAudioId = (Integer) fieldArray[4];
		mDisplayName = (String) fieldArray[5];
		mAudioIdWithinPlaylist = (Integer) fieldArray[6];
	}

	/**
	 * Sets only a title and an id from 0 to 999999, drawn from a new Random. Path, artist and
	 * display name stay null and duration 0.
	 */
	public OfflineAudioFile(String name) {
		Random rn = new Random();
		mAudioId = rn.nextInt(1000000);
		mTitle = name;
	}

	/**
	 * Leaves the playlist-local id at 0.
	 */
	public OfflineAudioFile(String songpath, String title, String artist,
			int duration, int id, String name) {
		mSongPath = songpath;
		mTitle = title;
		mArtist = artist;
		mDuration = duration;
		mAudioId = id;
		mDisplayName = name;
		mAudioIdWithinPlaylist = 0;
	}

	public OfflineAudioFile(String songpath, String title, String artist,
			int duration, int id, String name, int idWithinPlaylist) {
		mSongPath = songpath;
		mTitle = title;
		mArtist = artist;
		mDuration = duration;
		mAudioId = id;
		mDisplayName = name;
		mAudioIdWithinPlaylist = idWithinPlaylist;
	}

	@Override
	public String getLyricsPath(File cacheDir) {
		return null;
	}

	/**
	 * Playback position is not stored: getTime always returns 0 and setTime does nothing.
	 */
	@Override
	public int getTime() {
		return 0;
	}

	@Override
	public String getTrackArtist() {
		return mArtist;
	}

	@Override
	public int getTrackDuration() {
		return mDuration;
	}

	/**
	 * Widens the int audio id to long.
	 */
	@Override
	public long getTrackId() {
		return mAudioId;
	}

	@Override
	public long getTrackOwner() {
		return 0;
	}

	/**
	 * Returns the stored path, ignoring cacheDir.
	 */
	@Override
	public String getTrackPath(File cacheDir) {
		return mSongPath;
	}

	@Override
	public String getTrackTitle() {
		return mTitle;
	}

	/**
	 * Returns null, so callers must not expect a UUID for this track type.
	 */
	@Override
	public UUID getUUID() {
		return null;
	}

	@Override
	public void setTime(int time) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getAidWithinPlaylist() {
		return mAudioIdWithinPlaylist;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Object[] fieldArray = {
				mSongPath,
				mTitle,
				mArtist,
				mDuration,
				mAudioId,
				mDisplayName,
				mAudioIdWithinPlaylist
		};
		dest.writeArray(fieldArray);
	}

	public static final Parcelable.Creator<OfflineAudioFile> CREATOR = new Parcelable.Creator<OfflineAudioFile>() {
		public OfflineAudioFile createFromParcel(Parcel in) {
			return new OfflineAudioFile(in);
		}

		public OfflineAudioFile[] newArray(int size) {
			return new OfflineAudioFile[size];
		}
	};

	@Override
	public void setTrackTitle(String newTitle) {
		mTitle = newTitle;
	}

	@Override
	public void setTrackArtist(String newArtist) {
		mArtist = newArtist;
	}

	public int getmDuration() {
		return mDuration;
	}

	public void setmDuration(int mDuration) {
		this.mDuration = mDuration;
	}

	public String getmSongPath() {
		return mSongPath;
	}

	public void setmSongPath(String mSongPath) {
		this.mSongPath = mSongPath;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int index01) {
		this.startPosition = index01;
	}

	/**
	 * Copies the seven parcelled fields through the full constructor. startPosition is not copied,
	 * so the copy gets -1 and isCue is false.
	 */
	public OfflineAudioFile createCopy() {
		return new OfflineAudioFile(mSongPath, mTitle, mArtist,
				mDuration, mAudioId, mDisplayName, mAudioIdWithinPlaylist);
	}

	public void setAudioIdWithinPlaylist(int id) {
		mAudioIdWithinPlaylist = id;
	}

	/**
	 * Returns the display name, which is null for tracks built with the single-name constructor.
	 */
	@Override
	public String toString() {
		return mDisplayName;
	}
	
	public boolean isCue(){
		return this.startPosition >= 0;
	}

}
