/*
 * Checks the VK group prompt. With the stored show-day set to another day, launching the main
 * screen shows a VGroupDialogFragment tagged dialog; its positive button joins the group on the
 * VkServer and a done toast appears. The test then starts the IS_IN_GROUP service action with a
 * ResultReceiver and expects the first status back to be STATUS_JOINED.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.VkServer;

/** J27: a non-member is asked (once a day) to join the app's VK group; Yes joins it. */
@RunWith(AppTestRunner.class)
public class GroupJoinJobTest {

    @Test
    public void nonMemberIsAskedAndYesJoinsTheGroup() {
        final VkServer vk = Host.signIn();
        // GROUP_ID is a string, so it is parsed to the long that the server's memberships hold.
        long group = Long.parseLong(VQuickService.GROUP_ID);
        // the dialog was last offered on another day
        int today = Calendar.getInstance().get(Calendar.DATE);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putInt("day_to_show_vk_groupdialog", today == 1 ? 2 : 1).commit();
        final MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof VGroupDialogFragment);
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sDialogDone)));
        assertTrue(vk.memberships().contains(group));

        // the next check finds the membership and does not ask again
        final List<Integer> answers = new ArrayList<Integer>();
        ResultReceiver probe = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answers.add(resultCode);
            }
        };
        // The same probe is passed for both receiver extras, so more than one result may arrive;
        // only the first is checked.
        activity.startService(new Intent("com.solvelio.vk.player.intent.action.IS_IN_GROUP").setPackage(activity.getPackageName())
                .putExtra(VQuickService.EXTRA_STATUS_RECEIVER, probe).putExtra(VQuickService.EXTRA_STATUS_RECEIVER_SETTINGS, probe));
        Host.waitFor(() -> !answers.isEmpty());
        assertEquals(VQuickService.STATUS_JOINED, (int) answers.get(0));
    }
}
