/*
 * Album record parsed from JSON by Gson and identified by owner and album id. Its title's HTML is
 * decoded to plain text on demand and cached. It travels between components as a Parcel array or
 * through Java serialization.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *	@category model representation for audio albums
 */

public class AlbumFile implements Serializable, Parcelable {
    public static final String OWNER_ID = "owner_id";
    public static final String ALBUM_ID = "album_id";
    public static final String TITLE = "title";
    private String mHtmlTitle;
    @SerializedName("title")
    private String mTitle;
    @SerializedName(OWNER_ID)
    private long mOwnerId;
    @SerializedName(ALBUM_ID)
    private long mAlbumId;

    public long getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(long pAlbumId) {
        mAlbumId = pAlbumId;
    }

    /**
     * A null title returns "" without caching; otherwise the decoded text is kept in mHtmlTitle
     * until setTitle replaces it.
     */
    public String getTitle() {
        if (mHtmlTitle == null)
            if (mTitle == null)
                return "";
            else {
                mHtmlTitle = Html.fromHtml(mTitle).toString();
            }
        return mHtmlTitle;
    }

    public void setTitle(String pTitle) {
        mTitle = pTitle;
        mHtmlTitle = Html.fromHtml(mTitle).toString();
    }

    public long getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(long pOwnerId) {
        mOwnerId = pOwnerId;
    }

    /**
     * Equality ignores the title: two albums match when both album id and owner id do, consistent
     * with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AlbumFile albumFile = (AlbumFile) o;

        if (mAlbumId != albumFile.mAlbumId)
            return false;
        if (mOwnerId != albumFile.mOwnerId)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low halves.
        int result = (int) (mOwnerId ^ (mOwnerId >>> 32));
        result = 31 * result + (int) (mAlbumId ^ (mAlbumId >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: the Parcel constructor reads title, owner id and album id by these
        // positions. The decoded title is not written and is rebuilt lazily.
        Object[] fieldArray = new Object[]{mTitle, mOwnerId, mAlbumId};
        dest.writeArray(fieldArray);
    }

    public static final Creator<AlbumFile> CREATOR = new Creator<AlbumFile>() {
        public AlbumFile createFromParcel(Parcel in) {
            return new AlbumFile(in);
        }

        public AlbumFile[] newArray(int size) {
            return new AlbumFile[size];
        }
    };

    private AlbumFile(Parcel in) {
        Object[] fieldArray = in.readArray(AlbumFile.class.getClassLoader());
        mTitle = (String) fieldArray[0];
        mOwnerId = (Long) fieldArray[1];
        mAlbumId = (Long) fieldArray[2];
    }
}
