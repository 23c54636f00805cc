/*
 * Radio station presented as an AudioTrack. Gson maps "artist" to the station name and "title" to
 * the bitrate label. Track artist and title read from the values given through setTrackArtist and
 * setTrackTitle, and fall back to name and bitrate while those are empty. Only name, URL and
 * bitrate go into the parcel, so a copy read from a parcel starts with empty artist and title.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelio.media.audio.AudioTrack;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

public class RadioFile implements AudioTrack, Serializable, Parcelable {
	private static final long serialVersionUID = -6005116685234975004L;

	public static final String TITLE = "title";
	public static final String URL = "url";
	public static final String ARTIST = "artist";

	@SerializedName(ARTIST)
	private String mName;
	@SerializedName(URL)
	private String mUrl;
	@SerializedName(TITLE)
	private String mBitrate;
	/**
	 * Start as "" in every constructor. An empty value is what switches the getters to the
	 * fallback.
	 */
	private String mRadioArtist = "";
	private String mRadioTrack = "";

	/**
	 * Reads the three fields in the order writeToParcel writes them. The two fields above keep
	 * their "" start values.
	 */
	public RadioFile(Parcel in) {
		final Object[] fieldArray = in.readArray(AudioFile.class.getClassLoader());
		mName = (String) fieldArray[0];
		mUrl = (String) fieldArray[1];
		mBitrate = (String) fieldArray[2];
	}

	public RadioFile(String Name, String Url, String Bitrate) {
		mName = Name;
		mUrl = Url;
		mBitrate = Bitrate;
	}

	@Override
	public String toString() {
		return mName + " " + mBitrate;
	}

	@Override
	public String getLyricsPath(File cacheDir) {
		return null;
	}

	@Override
	public int getTime() {
		return 0;
	}

	@Override
	public String getTrackArtist() {
		// Setting the artist back to "" restores the station name as the shown artist.
		return "".equals(mRadioArtist) ? mName: mRadioArtist;
	}

	@Override
	public int getTrackDuration() {
		return 0;
	}

	/**
	 * A radio stream has no id, owner or duration here: each of these getters returns 0.
	 */
	@Override
	public long getTrackId() {
		return 0;
	}

	@Override
	public long getTrackOwner() {
		return 0;
	}

	/**
	 * Returns the stream URL and ignores cacheDir.
	 */
	@Override
	public String getTrackPath(File cacheDir) {
		return mUrl;
	}

	@Override
	public String getTrackTitle() {
		// Shows the bitrate label until a track title has been set, for example "128" before any
		// title arrives.
		return "".equals(mRadioTrack) ? mBitrate: mRadioTrack;
	}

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

	/**
	 * Keeps name, URL, bitrate in the order the Parcel constructor reads them. The current artist
	 * and title are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Object[] fieldArray = {
				mName,
				mUrl,
				mBitrate
		};
		dest.writeArray(fieldArray);
	}

	@Override
	public void setTrackTitle(String newTitle) {
		mRadioTrack = newTitle;
	}

	@Override
	public void setTrackArtist(String newArtist) {
		mRadioArtist = newArtist;
	}

	public static final Parcelable.Creator<RadioFile> CREATOR = new Parcelable.Creator<RadioFile>() {
		public RadioFile createFromParcel(Parcel in) {
			return new RadioFile(in);
		}

		public RadioFile[] newArray(int size) {
			return new RadioFile[size];
		}
	};
}
