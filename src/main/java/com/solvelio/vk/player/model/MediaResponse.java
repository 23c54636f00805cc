/*
 * Holds lists of albums, audio and video parsed by Gson from the "albums", "audio" and "video"
 * JSON members. Each getter replaces a missing list with an empty ArrayList, so callers of the
 * getters never see null. The three lists travel through a parcel as one Object array, read back
 * in the same order.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaResponse implements Serializable, Parcelable {
	
	@SerializedName("albums")
	private List<AlbumFile> mAlbumFiles;
	@SerializedName("audio")
	private List<AudioFile> mAudioFiles;
	@SerializedName("video")
	private List<VideoFile> mVideoFiles;

	/**
	 * Creates and stores an empty list on first call when the JSON had no albums, so later calls
	 * return that same list.
	 */
	public List<AlbumFile> getAlbumFiles() {
		if(mAlbumFiles == null) {
			mAlbumFiles = new ArrayList<AlbumFile>();
		}
		return mAlbumFiles;
	}

	public List<AudioFile> getAudioFiles() {
		if(mAudioFiles == null) {
			mAudioFiles = new ArrayList<AudioFile>();
		}
		return mAudioFiles;
	}
	
	public List<VideoFile> getVideoFiles() {
		if(mVideoFiles == null) {
			mVideoFiles = new ArrayList<VideoFile>();
		}
		return mVideoFiles;
	}

	/**
	 * Appends straight to the field rather than through getVideoFiles, so the list must already
	 * exist when this runs.
	 */
	public void updateVideoFiles(List<VideoFile> newVideoFiles) {
		mVideoFiles.addAll(newVideoFiles);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes albums, audio, video in that order. The constructor below reads them in the same
	 * order with unchecked list casts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Object[] fieldArray = {
				mAlbumFiles,
				mAudioFiles,
				mVideoFiles
		};
		dest.writeArray(fieldArray);
	}

	public static final Parcelable.Creator<MediaResponse> CREATOR = new Parcelable.Creator<MediaResponse>() {
		public MediaResponse createFromParcel(Parcel in) {
			return new MediaResponse(in);
		}

		public MediaResponse[] newArray(int size) {
			return new MediaResponse[size];
		}
	};

	public MediaResponse(Parcel in) {
		final Object[] fieldArray = in.readArray(MediaResponse.class.getClassLoader());
		mAlbumFiles = (List<AlbumFile>) fieldArray[0];
		mAudioFiles = (List<AudioFile>) fieldArray[1];
		mVideoFiles = (List<VideoFile>) fieldArray[2];
	}
}
