/*
 * Models a radio station with an id, a display name, an icon and a list of bitrates, plus a flag
 * that the constructors and clone carry along. Instances move between Android components by
 * parcelling and can also be Java-serialized. In a parcel the fields travel as one Object array,
 * and the Parcel constructor reads them back by position in the order writeToParcel writes them.
 * Two nested comparators sort stations, either favorites first (by asking FavoriteRadiosProvider
 * about each id) or alphabetically by name.
 */
package com.solvelio.vk.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelio.vk.player.api.Util;
import com.solvelio.vk.player.core.cache.FavoriteRadiosProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class RadioStation implements Parcelable, Serializable {

    private static final long serialVersionUID = 5482004807413770517L;

    public static final String RADIO_NAME = "name";

    public static final String RADIO_ICON = "icon";

    public static final String RADIO_BITRATES = "bitrates";

    private String id;

    @SerializedName(RADIO_NAME)
    private String name;

    @SerializedName(RADIO_BITRATES)
    private List<RadioBitrate> bitrates;

    private String icon;

    /**
     * Defaults to true. Only the two five-argument-style constructors that take
     * pIsFormattingNeeded can change it, and writeToParcel does not include it, so a station
     * rebuilt from a parcel always reads true here.
     */
    private boolean isFormattingNeeded = true;

    public RadioStation(Parcel in) {
        // The indices 0 to 3 must match the order of the array in writeToParcel (id, name,
        // bitrates, icon); reordering either side makes these casts fail or swap fields.
        Object[] fieldArray = in.readArray(RadioStation.class.getClassLoader());
        id = (String) fieldArray[0];
        name = (String) fieldArray[1];
        bitrates = (List<RadioBitrate>) fieldArray[2];
        icon = (String) fieldArray[3];
    }

    public RadioStation(final String pId, final String pName, final String pIcon,
            final List<RadioBitrate> pBitrates) {
        id = pId;
        name = pName;
        icon = pIcon;
        bitrates = pBitrates;
    }

    public RadioStation(final String pId, final String pName, final String pIcon, final List<RadioBitrate> pBitrates,
            final boolean pIsFormattingNeeded) {
        id = pId;
        name = pName;
        icon = pIcon;
        bitrates = pBitrates;
        isFormattingNeeded = pIsFormattingNeeded;
    }

    public RadioStation(final String pName, final String pIcon, final List<RadioBitrate> pBitrates,
            final boolean pIsFormattingNeeded) {
        // Unlike the other constructors, this one creates a fresh id with Util.generateId instead
        // of taking one from the caller.
        id = Util.generateId();
        name = pName;
        icon = pIcon;
        bitrates = pBitrates;
        isFormattingNeeded = pIsFormattingNeeded;
    }

    @Override
    public RadioStation clone() {
        // The new station holds the same bitrates list reference as this one, so changes to that
        // list show through both.
        return new RadioStation(id, name, icon, bitrates, isFormattingNeeded);
    }

    public boolean isFormattingNeeded() {
        return isFormattingNeeded;
    }

    public List<RadioBitrate> getBitrates() {
        return bitrates;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int hashCode() {
        // Combines id, name and bitrates but not icon or the flag, so all three must be non-null.
        // For example, with id hash 1, name hash 2 and bitrates hash 3: (243 + 1) * 9 + 2 = 2198,
        // then 2198 * 9 + 3 = 19785.
        int result = 243 + id.hashCode();
        result = result * 9 + name.hashCode();
        result = result * 9 + bitrates.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Boxing everything into one array lets the Parcel constructor restore the fields by
        // index, using this same order.
        Object[] fieldArray = new Object[] {
                id,
                name,
                bitrates,
                icon
        };
        dest.writeArray(fieldArray);
    }

    public static final Creator<RadioStation> CREATOR = new Creator<RadioStation>() {
        public RadioStation createFromParcel(final Parcel in) {
            return new RadioStation(in);
        }

        public RadioStation[] newArray(final int size) {
            return new RadioStation[size];
        }
    };

    public static class StationsComparatorByFavorite implements Comparator<RadioStation> {

        @Override
        public int compare(final RadioStation lhs, final RadioStation rhs) {
            // rhs is compared against lhs, which reverses the natural false-before-true order of
            // Boolean, so favorites sort first. For example, lhs favorite and rhs not gives
            // false.compareTo(true) = -1, placing lhs earlier.
            return Boolean.valueOf(FavoriteRadiosProvider.isFavorite(rhs.getId()))
                    .compareTo(Boolean.valueOf(FavoriteRadiosProvider.isFavorite(lhs.getId())));
        }

    }

    public static class StationsComparatorByName implements Comparator<RadioStation> {

        @Override
        public int compare(final RadioStation lhs, final RadioStation rhs) {
            // Uses String.compareTo, so the order is case-sensitive by character code, and a null
            // name on lhs throws.
            return lhs.getName().compareTo(rhs.getName());
        }

    }

}
