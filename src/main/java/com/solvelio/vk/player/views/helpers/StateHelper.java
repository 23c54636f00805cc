/*
 * Keeps Serializable values by key in one static Bundle for the whole process. Nothing is written
 * into the system's saved-state Bundle.
 */
package com.solvelio.vk.player.views.helpers;

import android.os.Bundle;

import java.io.Serializable;

public class StateHelper {
    private static Bundle mBundle = new Bundle();

    public static void putToState(String pKey, Serializable pData) {
        mBundle.putSerializable(pKey, pData);
    }

    public static Serializable restoreFromState(String pKey) {
        return mBundle.getSerializable(pKey);
    }

    public static void onSaveInstanceState(Bundle outState, Serializable pData) {
        // outState is not used; pData goes under the key "data", where restoreFromState("data")
        // can read it.
        mBundle.putSerializable("data", pData);
    }

    public static Bundle onRestoreInstanceState() {
        return mBundle;
    }
}
