/*
 * Playlist summary with a name, id and item count, passed between components as a Parcelable and
 * duplicated with createCopy.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistFile implements Parcelable {
	public String mName;
	public int mPlaylistId;
	public int mCount;

	public PlaylistFile(String Name, int PlaylistId, int Count) {
		mName = Name;
		mCount = Count;
		mPlaylistId = PlaylistId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public PlaylistFile createCopy() {
		return new PlaylistFile(mName, mPlaylistId, mCount);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel order is name, count, id, which differs from the constructor's argument
		// order. The read below uses this same order.
		final Object[] fieldArray = { mName, mCount, mPlaylistId };
		dest.writeArray(fieldArray);
	}

	public static final Parcelable.Creator<PlaylistFile> CREATOR = new Parcelable.Creator<PlaylistFile>() {
		public PlaylistFile createFromParcel(Parcel in) {
			return new PlaylistFile(in);
		}

		public PlaylistFile[] newArray(int size) {
			return new PlaylistFile[size];
		}
	};

	/**
	 * Casts each slot back by the position writeToParcel gave it: 0 name, 1 count, 2 id.
	 */
	private PlaylistFile(Parcel in) {
		final Object[] fieldArray = in.readArray(AudioFile.class
				.getClassLoader());
		mName = (String) fieldArray[0];
		mCount = (Integer) fieldArray[1];
		mPlaylistId = (Integer) fieldArray[2];
	}
}
