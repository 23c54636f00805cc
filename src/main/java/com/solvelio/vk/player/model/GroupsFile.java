/*
 * Group record parsed by Gson from gid, name, photo_medium and is_closed, and passed between
 * components as a Parcelable. getName decodes HTML-encoded text once and caches it. The parcel
 * carries the four raw fields, so the decoded name is computed again after unparcelling.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;

public class GroupsFile implements Parcelable{

	public static final String NAME = "name";
	public static final String IS_CLOSED = "is_closed";
	public static final String PHOTO_MEDIUM = "photo_medium";
	public static final String GROUP_ID = "gid";

	@SerializedName(GROUP_ID)
	private long mGroupId;
	@SerializedName(NAME)
	private String mName;
	@SerializedName(PHOTO_MEDIUM)
	private String mPhotoMedium;
	/**
	 * Kept as the raw int from JSON and returned unchanged by getIsClosed.
	 */
	@SerializedName(IS_CLOSED)
	private int mIsClosed;

	private String mHtmlName;

	public long getGroupId() {
		return mGroupId;
	}

	public int getIsClosed() {
		return mIsClosed;
	}

	public void setGroupId(long pGroupId) {
		mGroupId = pGroupId;
	}

	/**
	 * Returns "" while the raw name is null. Once decoded, the cached value stays even if setName
	 * is called later.
	 */
	public String getName() {
		if(mHtmlName == null) {
			if(mName == null) {
				return "";
			}
			mHtmlName = Html.fromHtml(mName).toString();
		}
		return mHtmlName;
	}

	public void setName(String pName) {
		mName = pName;
	}

	public String getPhotoMedium() {
		return mPhotoMedium;
	}

	public void setPhotoMedium(String pPhotoMedium) {
		mPhotoMedium = pPhotoMedium;
	}

	/**
	 * Returns the raw name, which may still hold HTML entities or be null.
	 */
	@Override
	public String toString() {
		return mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id, name, photo, closed flag in the order the private Parcel constructor reads them.
	 * The long and int are boxed, hence the Long and Integer casts on read.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Object[] fieldArray = {
			mGroupId,
			mName,
			mPhotoMedium,
			mIsClosed
		};
		dest.writeArray(fieldArray);
	}

	public static final Parcelable.Creator<GroupsFile> CREATOR = new Parcelable.Creator<GroupsFile>() {
		public GroupsFile createFromParcel(Parcel in) {
			return new GroupsFile(in);
		}

		public GroupsFile[] newArray(int size) {
			return new GroupsFile[size];
		}
	};

	private GroupsFile(Parcel in) {
		final Object[] fieldArray = in.readArray(GroupsFile.class.getClassLoader());
		mGroupId = (Long) fieldArray[0];
		mName = (String) fieldArray[1];
		mPhotoMedium = (String) fieldArray[2];
		mIsClosed = (Integer) fieldArray[3];
	}
}
