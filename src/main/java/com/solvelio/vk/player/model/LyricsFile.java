/*
 * Lyrics entry with text and an id, parsed by Gson and passed as a Parcelable.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LyricsFile implements Parcelable {

	public static final String TEXT = "text";
	public static final String LYRICS_ID = "lyrics_id";

	@SerializedName(TEXT)
	private String mText;
	@SerializedName(LYRICS_ID)
	private String mLyricsId;

	public String getLyricsId() {
		return mLyricsId;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Wrapper for a JSON reply whose "response" member holds a list of lyrics entries, so Gson can
	 * parse the whole reply in one step.
	 */
	class LyricsResponse {
		@SerializedName("response")
		private List<LyricsFile> mLyricsFiles;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Text goes first and the id second, matching the order the Parcel constructor casts them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Object[] fieldArray = {
				mText,
				mLyricsId
		};
		dest.writeArray(fieldArray);
	}

	public static final Parcelable.Creator<LyricsFile> CREATOR = new Parcelable.Creator<LyricsFile>() {
		public LyricsFile createFromParcel(Parcel in) {
			return new LyricsFile(in);
		}

		public LyricsFile[] newArray(int size) {
			return new LyricsFile[size];
		}
	};

	public LyricsFile(Parcel in) {
		final Object[] fieldArray = in.readArray(LyricsFile.class.getClassLoader());
		mText = (String) fieldArray[0];
		mLyricsId = (String) fieldArray[1];
	}
}
