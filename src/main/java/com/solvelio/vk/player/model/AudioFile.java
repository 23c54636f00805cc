/*
 * Track model parsed from JSON by Gson and played through the AudioTrack interface. It resolves a
 * local cached file or the remote URL, decodes HTML in artist and title lazily, and carries a UUID
 * identifying the instance. Equality uses only owner and audio id, so copies with different UUIDs
 * still compare equal. It is passed between components by Java serialization or by Parcel. The
 * Parcel form is an ordered Object array, and its reader also accepts a layout without the leading
 * UUID.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.solvelio.media.audio.AudioTrack;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

/**
 *	 @category model representation for audio track
 */

public class AudioFile implements AudioTrack, Serializable, Parcelable {

    /**
     * Fixes the Java serialization stream identifier, so serialized instances stay readable as
     * long as the field set remains compatible.
     */
    private static final long serialVersionUID = -906715594762039886L;

    private String  mHtmlTitle,
            mHtmlArtist;

    @SerializedName("url")
    private String mUrl;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("artist")
    private String mArtist;

    @SerializedName("duration")
    private int mDuration;

    @SerializedName("owner_id")
    private long mOwnerId;

    @SerializedName("album")
    private long mAlbumId;

    @SerializedName("aid")
    private long mAudioId;

    @SerializedName("lyrics_id")
    private String mLyrics;

    private boolean mWeb;
    private int mTime;

    public long getAlbumId() {
        return mAlbumId;
    }

    public static final String DURATION = "duration";
    public static final String ALBUM_ID = "album";
    public static final String ARTIST = "artist";
    public static final String OWNER_ID = "owner_id";
    public static final String AUDIO_ID = "aid";
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String LYRICS_ID = "lyrics_id";

    private UUID uuid;

    /**
     * The selection flag is neither copied by createCopy nor parcelled, so it is false in those
     * copies.
     */
    private boolean isChecked;

    public AudioFile() {
    	uuid = UUID.randomUUID();
    }

    @Override
    public String getTrackPath(File pDirectory) {
        // Files are keyed by owner and track id, so owner 5 and id 7 give "5_7". A ".da0" file
        // wins over ".mp3", and when neither exists the remote URL is returned.
        String key = String.format("%s_%s", getTrackOwner(), getTrackId());

        File file = new File(pDirectory, key + ".da0");
        if (file.exists())
            return file.getAbsolutePath();
        file = new File(pDirectory, key + ".mp3");
        if (file.exists())
            return file.getAbsolutePath();

        return mUrl;
    }

    @Override
    public String getLyricsPath(File pDirectory) {
        String key = String.format("%s_%s", getTrackOwner(), getTrackId());
        File file = new File(pDirectory, key + ".da1");
        if (file.exists())
            return file.getAbsolutePath();

        // Without a cached ".da1" file the caller receives null, not the URL.
        return null;
    }
    
    @Override
    public UUID getUUID() {
    	// The three-argument constructor leaves uuid unset, so one is created on first request and
    	// then kept.
    	if(uuid == null)
    		uuid = UUID.randomUUID();
    	return uuid;
    }
    
    @Override
    public int getTrackDuration() {
        return mDuration;
    }

    @Override
    public long getTrackId() {
        return mAudioId;
    }

    @Override
    public long getTrackOwner() {
        return mOwnerId;
    }

    @Override
    public String getTrackArtist() {
        // Uses the same lazy decoding as the title: a null artist returns "" without caching.
        if (mHtmlArtist == null)
            if (mArtist == null)
                return "";
            else {
                mHtmlArtist = Html.fromHtml(mArtist).toString();
            }
        return mHtmlArtist;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getTrackTitle() {
        if (mHtmlTitle == null)
            if (mTitle == null)
                return "";
            else {
                mHtmlTitle = Html.fromHtml(mTitle).toString();
            }
        return mHtmlTitle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AudioFile track = (AudioFile) o;

        if (mAudioId != track.mAudioId)
            return false;
        if (mOwnerId != track.mOwnerId)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (mOwnerId ^ (mOwnerId >>> 32));
        result = 31 * result + (int) (mAudioId ^ (mAudioId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Uses the raw fields, so HTML is not decoded and a missing artist prints as "null".
        return mArtist + " " + mTitle;
    }

    public boolean isWeb() {
        return mWeb;
    }

    public void setWeb(boolean pWeb) {
        mWeb = pWeb;
    }

    @Override
    public int getTime() {
        return mTime;
    }

    @Override
    public void setTime(int pTime) {
        mTime = pTime;
    }

    public void setArtist(String pArtist) {
        mArtist = pArtist;
    }

    public void setAudioId(long pAudioId) {
        mAudioId = pAudioId;
    }

    public void setOwnerId(long pOwnerId) {
        mOwnerId = pOwnerId;
    }

    public void setTitle(String pTitle) {
        mTitle = pTitle;
    }

    public void setURL(String pURL) {
        mUrl = pURL;
    }

    public String getLyricsId() {
        return mLyrics;
    }

    /**
     * Keeps the same UUID, so the copy identifies as the same instance. Album id, web flag, time
     * and checked state stay at their defaults.
     */
    public AudioFile createCopy() {
        AudioFile audioFile = new AudioFile();
        audioFile.mAudioId = mAudioId;
        audioFile.mTitle = mTitle;
        audioFile.mArtist = mArtist;
        audioFile.mOwnerId = mOwnerId;
        audioFile.mDuration = mDuration;
        audioFile.mUrl = mUrl;
        audioFile.mLyrics = mLyrics;
        audioFile.uuid = uuid;
        return audioFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eleven entries with the UUID as a string first; the Parcel constructor depends on this
        // order.
        Object[] fieldArray = new Object[]{String.valueOf(uuid), mUrl, mTitle, mArtist, mDuration, mOwnerId,
                mAlbumId, mAudioId, mLyrics, mWeb, mTime};
        dest.writeArray(fieldArray);
    }

    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        public AudioFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };

    private AudioFile(Parcel in) {
        Object[] fieldArray = in.readArray(AudioFile.class.getClassLoader());
        // A missing or unparsable first entry gets a fresh random UUID instead.
        try {
        	uuid = UUID.fromString((String) fieldArray[0]);
        } catch (Exception e) {
        	uuid = UUID.randomUUID();
        }

        try {
            mUrl = (String) fieldArray[1];
            mTitle = (String) fieldArray[2];
            mArtist = (String) fieldArray[3];
            mDuration = (Integer) fieldArray[4];
            mOwnerId = (Long) fieldArray[5];
            mAlbumId = (Long) fieldArray[6];
            mAudioId = (Long) fieldArray[7];
            mLyrics = (String) fieldArray[8];
            mWeb = (Boolean) fieldArray[9];
            mTime = (Integer) fieldArray[10];
        } catch (Exception e) {
            // Handles a ten-entry layout that starts with the URL. In that layout the try block
            // reads the Integer duration at index 3 as the artist String, the cast fails, and
            // reading restarts here from index 0.
            mUrl = (String) fieldArray[0];
            mTitle = (String) fieldArray[1];
            mArtist = (String) fieldArray[2];
            mDuration = (Integer) fieldArray[3];
            mOwnerId = (Long) fieldArray[4];
            mAlbumId = (Long) fieldArray[5];
            mAudioId = (Long) fieldArray[6];
            mLyrics = (String) fieldArray[7];
            mWeb = (Boolean) fieldArray[8];
            mTime = (Integer) fieldArray[9];
        }
    }

    public void setTrackTitle(String title) {
        mTitle = title;
    }

    public void setTrackArtist(String value) {
        mArtist = value;
    }
    
    public AudioFile(String artist, String track, long timestamp){
    	mArtist = artist;
    	mTitle = track;
        // The long timestamp is narrowed to int, keeping only its low 32 bits.
        mTime = (int) timestamp;
    }

    public void setAlbumId(long id) {
        mAlbumId = id;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean value) {
        isChecked = value;
    }

}
