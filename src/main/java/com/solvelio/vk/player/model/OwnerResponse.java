/*
 * Holds friend and group lists parsed by Gson from the "friends" and "groups" JSON members. The
 * getters swap a missing list for an empty one they keep. Both lists travel through a parcel as
 * one Object array.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OwnerResponse implements Serializable, Parcelable {

	@SerializedName("friends")
	private List<FriendsFile> mFriends;
	@SerializedName("groups")
	private List<GroupsFile> mGroups;

	/**
	 * Creates and keeps an empty list on first call when the JSON had none, so callers of the
	 * getters never get null.
	 */
	public List<FriendsFile> getFriends() {
		if(mFriends == null) {
			mFriends = new ArrayList<FriendsFile>();
		}
		return mFriends;
	}

	public List<GroupsFile> getGroups() {
		if(mGroups == null) {
			mGroups = new ArrayList<GroupsFile>();
		}
		return mGroups;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes groups before friends. The constructor reads index 0 as groups and index 1 as
	 * friends, so the two orders must stay matched.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Object[] fieldArray = {
				mGroups,
				mFriends
		};
		dest.writeArray(fieldArray);
	}

	public static final Parcelable.Creator<OwnerResponse> CREATOR = new Parcelable.Creator<OwnerResponse>() {
		public OwnerResponse createFromParcel(Parcel in) {
			return new OwnerResponse(in);
		}

		public OwnerResponse[] newArray(int size) {
			return new OwnerResponse[size];
		}
	};

	public OwnerResponse(Parcel in) {
		final Object[] fieldArray = in.readArray(OwnerResponse.class.getClassLoader());
		mGroups = (List<GroupsFile>) fieldArray[0];
		mFriends = (List<FriendsFile>) fieldArray[1];
	}
}
