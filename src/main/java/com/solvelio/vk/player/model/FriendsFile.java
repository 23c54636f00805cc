/*
 * Friend record parsed by Gson from the uid, first_name, last_name and photo_medium JSON fields,
 * and passed between components as a Parcelable. The name getters turn HTML-encoded text into
 * plain text with Html.fromHtml on first use and keep the result. Only the four raw fields go into
 * the parcel, so a copy read from a parcel decodes its names again.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;

public class FriendsFile implements Parcelable {

	public static final String USER_ID = "uid";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String PHOTO_MEDIUM = "photo_medium";

	@SerializedName(USER_ID)
	private long mUserId;
	@SerializedName(FIRST_NAME)
	private String mFirstName;
	@SerializedName(LAST_NAME)
	private String mLastName;
	@SerializedName(PHOTO_MEDIUM)
	private String mPhotoMedium;

	/**
	 * Hold the decoded names once computed. Until a getter runs they stay null.
	 */
	private String mHtmlFirstName;
	private String mHtmlLastName;

	public long getUserId() {
		return mUserId;
	}

	public void setUserId(long pUserId) {
		mUserId = pUserId;
	}

	/**
	 * Returns "" while the raw name is null, without caching. After the first decode, the cached
	 * text is returned as is, and setFirstName changes only the raw field.
	 */
	public String getFirstName() {
		if(mHtmlFirstName == null) {
			if(mFirstName == null) {
				return "";
			}
			mHtmlFirstName = Html.fromHtml(mFirstName).toString();
		}
		return mHtmlFirstName;
	}

	public void setFirstName(String pFirstName) {
		mFirstName = pFirstName;
	}

	public String getLastName() {
		if(mHtmlLastName == null) {
			if(mLastName == null) {
				return "";
			}
			mHtmlLastName = Html.fromHtml(mLastName).toString();
		}
		return mHtmlLastName;
	}

	public void setLastName(String pLastName) {
		mLastName = pLastName;
	}

	public String getPhotoMedium() {
		return mPhotoMedium;
	}

	public void setPhotoMedium(String pPhotoMedium) {
		mPhotoMedium = pPhotoMedium;
	}

	/**
	 * Uses the raw, undecoded fields in "last first" order. A null name prints as "null".
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(mLastName).append(" ").append(mFirstName);
		return stringBuilder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the reads in the Parcel constructor. The long id is boxed to
	 * a Long in the Object array, which is why the reader casts to Long.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Object[] fieldArray = {
				mUserId,
				mFirstName,
				mLastName,
				mPhotoMedium
		};
		dest.writeArray(fieldArray);
	}

	public static final Parcelable.Creator<FriendsFile> CREATOR = new Parcelable.Creator<FriendsFile>() {
		public FriendsFile createFromParcel(Parcel in) {
			return new FriendsFile(in);
		}

		public FriendsFile[] newArray(int size) {
			return new FriendsFile[size];
		}
	};

	/**
	 * Reads the array in the order writeToParcel wrote it: id, first name, last name, photo.
	 */
	public FriendsFile(Parcel in) {
		final Object[] fieldArray = in.readArray(FriendsFile.class.getClassLoader());
		mUserId = (Long) fieldArray[0];
		mFirstName = (String) fieldArray[1];
		mLastName = (String) fieldArray[2];
		mPhotoMedium = (String) fieldArray[3];
	}
}
