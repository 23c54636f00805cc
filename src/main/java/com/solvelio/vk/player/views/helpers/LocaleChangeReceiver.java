/*
 * Broadcast receiver that, for any broadcast it gets, closes the app through the exit handler of a
 * live media activity.
 */
package com.solvelio.vk.player.views.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

public class LocaleChangeReceiver extends BroadcastReceiver {
    public LocaleChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The phone activity is tried first and the large-screen one only when it is absent; with
        // neither, nothing happens.
        if (MyMediaActivity.getMyMediaActivity() != null) {
            MyMediaActivity.getMyMediaActivity().onExitClick();
        } else {
            if (MyBigMediaActivity.getMyBigMediaActivity() != null) {
                MyBigMediaActivity.getMyBigMediaActivity().onExitClick();
            }
        }
    }
}
