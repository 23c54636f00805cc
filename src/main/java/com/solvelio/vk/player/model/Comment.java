/*
 * Comment model parsed from JSON by Gson. It exposes name and message text with HTML decoded to
 * plain text, and travels as a five-entry Parcel array or through Java serialization.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *	@category model representation for comment
 */

public class Comment implements Serializable, Parcelable {
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String PHOTO_REC = "photo_rec";
    public static final String MESSAGE = "message";
    public static final String DATE = "date";

    @SerializedName(FIRST_NAME)
    private String mFirstName;
    @SerializedName(LAST_NAME)
    private String mLastName;
    @SerializedName(PHOTO_REC)
    private String mPhotoRec;
    @SerializedName(MESSAGE)
    private String mMessage;
    @SerializedName(DATE)
    private long mDate;

    public long getDate() {
        return mDate;
    }

    public String getFirstName() {
        // A null field is replaced by "" and stored. Decoding runs again on every call because the
        // result is not cached.
        if (mFirstName == null)
            mFirstName = "";
        return Html.fromHtml(mFirstName).toString();
    }

    public String getLastName() {
        if (mLastName == null)
            mLastName = "";
        return Html.fromHtml(mLastName).toString();
    }

    public String getMessage() {
        if (mMessage == null)
            mMessage = "";
        return Html.fromHtml(mMessage).toString();
    }

    /**
     * Returned as stored, so it may be null.
     */
    public String getPhotoRec() {
        return mPhotoRec;
    }

    public String getAuthor() {
        // Joins the two parts with one space even when one is empty, so first name "Ann" with no
        // last name gives "Ann ".
        return String.format("%s %s", getFirstName(), getLastName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these five entries back by position, with the date boxed as
        // a Long.
        Object[] fieldArray = new Object[]{mFirstName, mLastName, mPhotoRec, mMessage, mDate};
        dest.writeArray(fieldArray);
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public Comment(Parcel in) {
        Object[] fieldArray = in.readArray(Comment.class.getClassLoader());
        mFirstName = (String) fieldArray[0];
        mLastName = (String) fieldArray[1];
        mPhotoRec = (String) fieldArray[2];
        mMessage = (String) fieldArray[3];
        mDate = (Long) fieldArray[4];
    }
}
