/*
 * Holds one video record, with ids, owner, title, description, links, images, duration, album and
 * date. It can be filled by Gson through the serialized names, by parse from a JSONObject, or by
 * the full constructor. Instances cross Android components as a Parcel, where writeToParcel and
 * the Parcel constructor share a fixed twelve-slot array order. The title is HTML-decoded lazily
 * and cached in mHtmlTitle. Equality and hashing rest only on the owner id and the raw mVideoId.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFile implements Serializable, Parcelable
{

    public static final String OWNER_ID = "owner_id";
    public static final String VIDEO_ID = "vid";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String DURATION = "duration";
    public static final String LINK = "link";
    public static final String IMAGE = "image";
    public static final String IMAGE_MEDIUM = "image_medium";
    public static final String ALBUM = "album";
    public static final String DATE = "date";
    public static final String PLAYER = "player";

    @SerializedName(VIDEO_ID)
    private long mVideoId;

    @SerializedName(ID)
    private long mId;

    @SerializedName(OWNER_ID)
    private long mOwnerId;

    @SerializedName(TITLE)
    private String mTitle;

    @SerializedName(DESCRIPTION)
    private String mDescription;

    @SerializedName(LINK)
    private String mLink;

    @SerializedName(DURATION)
    private int mDuration;

    @SerializedName(IMAGE)
    private String mImage;

    @SerializedName(IMAGE_MEDIUM)
    private String mImageMedium;

    @SerializedName(ALBUM)
    private long mAlbumId;

    @SerializedName(DATE)
    private long mDate;

    @SerializedName(PLAYER)
    private String mPlayer;

    /**
     * Cache for the decoded title filled by getTitle. It is not parcelled, so it is rebuilt on
     * first use after unparcelling.
     */
    private String mHtmlTitle;

    public VideoFile() {
    }

    public long getAlbumId() {
        return mAlbumId;
    }

    public long getDate() {
        return mDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getImage() {
        return mImage;
    }

    public String getImageMedium() {
        return mImageMedium;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String pLink) {
        mLink = pLink;
    }

    public long getOwnerId() {
        return mOwnerId;
    }

    public String getPlayer() {
        return mPlayer;
    }

    public String getTitle() {
        // Decodes mTitle from HTML once and keeps the result. A null title returns "" without
        // caching, so it is checked again on each call.
        if (mHtmlTitle == null) {
            if (mTitle == null) {
                return "";
            }
            mHtmlTitle = Html.fromHtml(mTitle).toString();
        }
        return mHtmlTitle;
    }

    public long getVideoId() {
        // Prefers mId and falls back to mVideoId only when mId is 0. For example, with mId = 0 and
        // mVideoId = 55, the result is 55.
        return (mId == 0) ? mVideoId : mId;
    }

    public void setVideoId(long pVideoId) {
        mVideoId = pVideoId;
    }

    public void setOwnerId(long pOwnerId) {
        mOwnerId = pOwnerId;
    }

    @Override
    public String toString() {
        // Returns the raw, undecoded title, which may be null, unlike getTitle.
        return mTitle;
    }

    public VideoFile createCopy() {
        VideoFile videoFile = new VideoFile();
        videoFile.mAlbumId = mAlbumId;
        videoFile.mDate = mDate;
        videoFile.mDescription = mDescription;
        videoFile.mDuration = mDuration;
        // Copying the cached title as well spares the copy from decoding it again.
        videoFile.mHtmlTitle = mHtmlTitle;
        videoFile.mId = mId;
        videoFile.mImage = mImage;
        videoFile.mImageMedium = mImageMedium;
        videoFile.mLink = mLink;
        videoFile.mOwnerId = mOwnerId;
        videoFile.mPlayer = mPlayer;
        videoFile.mTitle = mTitle;
        videoFile.mVideoId = mVideoId;
        return videoFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Primitives are boxed here (long to Long, int to Integer), and the Parcel constructor
        // casts each slot back by index, so both lists must keep the same order and the same
        // types.
        Object[] fieldArray = new Object[] {
                mVideoId,
                mId,
                mOwnerId,
                mTitle,
                mDescription,
                mLink,
                mDuration,
                mImage,
                mImageMedium,
                mAlbumId,
                mDate,
                mPlayer
        };
        dest.writeArray(fieldArray);
    }

    public static final Parcelable.Creator<VideoFile> CREATOR = new Parcelable.Creator<VideoFile>() {
        public VideoFile createFromParcel(final Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(final int size) {
            return new VideoFile[size];
        }
    };

    public VideoFile(long videoId, long id, long ownerId, String title, String description, String link,
            int duration, String image, String imageMedium, long albumId, long date, String player) {
        mVideoId = videoId;
        mId = id;
        mOwnerId = ownerId;
        mTitle = title;
        mDescription = description;
        mLink = link;
        mDuration = duration;
        mImage = image;
        mImageMedium = imageMedium;
        mAlbumId = albumId;
        mDate = date;
        mPlayer = player;
    }

    public static VideoFile parse(JSONObject o) throws JSONException {
        // vid and id are both optional and stay 0 when absent. getVideoId then picks id if it is
        // nonzero.
        long videoId = 0;
        if (o.has(VIDEO_ID)) {
            videoId = o.getLong(VIDEO_ID);
        }
        long id = 0;
        if (o.has(ID)) {
            // id is read as a string and parsed, so a non-numeric value throws
            // NumberFormatException rather than JSONException.
            id = Long.parseLong(o.getString(ID));
        }
        // owner_id is required. getLong throws JSONException when it is missing, and the whole
        // parse fails.
        long ownerId = o.getLong(OWNER_ID);

        // optString and optInt give "" and 0 for missing keys, so these fields are never null
        // after parse.
        String title = o.optString(TITLE);
        int duration = o.optInt(DURATION);
        String description = o.optString(DESCRIPTION);
        String link = o.optString(LINK);
        String image = "";

        if (o.has(IMAGE)) {
            image = o.optString(IMAGE);
        }
        String imageMedium = o.optString(IMAGE_MEDIUM);

        // a thumbnail, when present, takes precedence over the image
        if (o.has("thumb")) {
            image = o.optString("thumb");
        }

        // The album is never read from the JSON here, so parsed videos always have albumId 0.
        long albumId = 0;
        long date = o.optLong(DATE);
        String player = o.optString(PLAYER);
        return new VideoFile(videoId, id, ownerId, title, description, link, duration, image,
                imageMedium, albumId, date, player);
    }

    public VideoFile(final Parcel in) {
        Object[] fieldArray = in.readArray(VideoFile.class.getClassLoader());
        // The casts assume the boxed types written by writeToParcel. A slot written with another
        // type fails with ClassCastException.
        mVideoId = (Long) fieldArray[0];
        mId = (Long) fieldArray[1];
        mOwnerId = (Long) fieldArray[2];
        mTitle = (String) fieldArray[3];
        mDescription = (String) fieldArray[4];
        mLink = (String) fieldArray[5];
        mDuration = (Integer) fieldArray[6];
        mImage = (String) fieldArray[7];
        mImageMedium = (String) fieldArray[8];
        mAlbumId = (Long) fieldArray[9];
        mDate = (Long) fieldArray[10];
        mPlayer = (String) fieldArray[11];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoFile track = (VideoFile) o;

        // Compares the raw mVideoId, not getVideoId, so two records that differ only in mId are
        // equal, and one with only mId set compares equal to another with mVideoId 0.
        if (mVideoId != track.mVideoId) return false;
        if (mOwnerId != track.mOwnerId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XOR-ing its high and low halves. It uses the same two
        // fields as equals, so equal objects hash alike.
        int result = (int) (mOwnerId ^ (mOwnerId >>> 32));
        result = 31 * result + (int) (mVideoId ^ (mVideoId >>> 32));
        return result;
    }
}
