/*
 * Keeps a list of favorite names in memory and mirrors it into the default shared preferences as
 * one comma-separated string. init loads the list and sets the preferences object that add and
 * remove later write through. Each actual change rewrites the whole string and then notifies the
 * single registered observer, passing the caller's position along. All state is static, so the
 * instance from getInstance is used only to set or clear that observer.
 */
package com.solvelio.vk.player.core.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Observer;
import java.util.Vector;

public class FavoriteRadiosProvider {

    private static final String cls = "FavoriteRadiosProvider";
    private static Vector<String> favorites = new Vector<String>();
    private static Observer mObserver;
    private static FavoriteRadiosProvider ourInstance = new FavoriteRadiosProvider();
    private static SharedPreferences preferences;
    private static final String FAVORITES_SEPARATOR = ",";
    private static final String FAVORITES_KEY = "favorites";
    private static final String TAG = "RADIO";

    public static FavoriteRadiosProvider getInstance() {
        return ourInstance;
    }

    private FavoriteRadiosProvider() {
    }

    /**
     * Loads the stored names into the static list, replacing what it already holds. Must run
     * before add or remove, which save through the preferences set here.
     */
    public static void init(final Context pContext){

        preferences = PreferenceManager.getDefaultSharedPreferences(pContext);



        String[] favs = null;

        if (preferences.contains(FAVORITES_KEY)) {

            // A stored value such as "A,B," yields A and B, because split drops trailing empty
            // strings.
            favs = preferences.getString(FAVORITES_KEY, "").split(FAVORITES_SEPARATOR);
        }

        Log.d(TAG, cls + " : " + "init : " + Arrays.toString(favs));

        // Clearing first means a repeated init reloads the list rather than adding duplicates.
        favorites.clear();
        if (favs != null && favs.length > 0) {
            for (String favorite : favs) {
                favorites.add(favorite);
            }
        }
    }

    public static void add(String name, int grPosition) {
        // The membership check keeps each name at most once and skips the write and notification
        // when nothing would change.
        if (!isFavorite(name)) {
            favorites.add(name);
            save(grPosition);
        }
    }

    public static void remove(String favName, int grPosition) {
        if (isFavorite(favName)) {
            // Vector.remove(Object) drops the first element equal to the name.
            favorites.remove(favName);
            save(grPosition);
        }
    }

    public static boolean isFavorite(String name) {
        return favorites.contains(name);
    }

    /**
     * Each name is followed by a separator, so A and B become "A,B,", and an empty list stores an
     * empty string. commit writes synchronously, so the value is stored before the observer runs.
     */
    private static void save(int grPosition) {
        if (favorites != null) {
            String favs = "";
            StringBuilder sb = new StringBuilder(favs);
            if (favorites.size() > 0) {
                for (String favorite : favorites) {
                    sb.append(favorite).append(FAVORITES_SEPARATOR);
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(FAVORITES_KEY, sb.toString());
            editor.commit();

            favs = sb.toString();

            Log.d(TAG, cls + " : " + "to save : " + favs);

            if (mObserver != null) {
                // The observable argument is null and grPosition is passed unchanged as the update
                // argument.
                mObserver.update(null, grPosition);
            }
        }
    }

    /**
     * Only one observer is held, and registering replaces any earlier one. Because the field is
     * static, it stays set until unregisterObserver is called.
     */
    public void registerObserver(Observer pObserver) {
        mObserver = pObserver;
    }

    public void unregisterObserver() {
        mObserver = null;
    }
}
