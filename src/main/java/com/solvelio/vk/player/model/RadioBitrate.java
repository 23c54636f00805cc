/*
 * One stream choice for a radio station: a bitrate label and its URL. The instance travels through
 * a parcel as a two-item Object array. The nested comparator orders choices by the numeric look of
 * the label.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Comparator;

public class RadioBitrate implements Parcelable, Serializable {
	
	private static final long serialVersionUID = -7632371192896092719L;

	public static final String RADIO_URL = "url";
	public static final String RADIO_BITRATE = "bitrateName";

	private String bitrate;
	private String url;
	
	public RadioBitrate(String bitrate, String url) {
		this.bitrate = bitrate;
		this.url = url;
	}
	
	public String getBitrate() {
		return bitrate;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Combines both strings as (17*61 + bitrate.hashCode())*17 + url.hashCode(). Both fields must
	 * be non-null.
	 */
	@Override
	public int hashCode() {
		int i = 17;
		i = i*61 + bitrate.hashCode();
		i = i*17;
		i = i + url.hashCode();
		return i;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Object[] fieldArray = {
				bitrate,
				url
		};
		dest.writeArray(fieldArray);
	}

	public static final Parcelable.Creator<RadioBitrate> CREATOR = new Parcelable.Creator<RadioBitrate>() {
		public RadioBitrate createFromParcel(Parcel in) {
			return new RadioBitrate(in);
		}

		public RadioBitrate[] newArray(int size) {
			return new RadioBitrate[size];
		}
	};

	public RadioBitrate(Parcel in) {
		final Object[] fieldArray = in.readArray(RadioStation.class.getClassLoader());
		bitrate = (String) fieldArray[0];
		url = (String) fieldArray[1];
	}

	/**
	 * Orders labels by length first, then by string order. For "64" and "128", the shorter "64"
	 * comes first, whereas plain string order would put "128" first because '1' sorts before '6'.
	 */
	public static class BitrateComparatorByBitrate implements Comparator<RadioBitrate> {

		@Override
		public int compare(RadioBitrate lhs, RadioBitrate rhs) {
			int c;
		    // A length comparison result of 0 means equal length, so the labels fall through to a
		    // lexicographic tie-break.
		    c = Integer.valueOf(lhs.getBitrate().length()).compareTo(rhs.getBitrate().length());
		    if (c == 0)
		       c = lhs.getBitrate().compareTo(rhs.getBitrate());
		    return c;
		}
		
	}

}
