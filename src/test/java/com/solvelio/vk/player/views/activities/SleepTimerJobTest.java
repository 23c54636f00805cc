/*
 * Drives the sleep timer end to end: with track 0 playing, the sleep menu item opens a
 * TimePickerDialog, confirming it schedules an alarm one minute out, and firing that alarm ends
 * the app's process. The checks must run in this order because each one reads what the step before
 * produced: the latest dialog, then the latest toast, then the next scheduled alarm.
 */
package com.solvelio.vk.player.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.os.SystemClock;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.Playback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** J25: the sleep timer set from the menu ends playback at the chosen time (SLEEP broadcast). */
@RunWith(AppTestRunner.class)
public class SleepTimerJobTest {

    @Test
    public void theTimerSetFromTheMenuStopsThePlayerAtThatTime() {
        MyMediaActivity main = Playback.launch();
        Playback.play(main, 0);
        main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionSleep)));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof TimePickerDialog);
        // the picker opens a minute ahead: set it as it is
        ((TimePickerDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.sSleepMessage, 0, 1), ShadowToast.getTextOfLatestToast());

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Robolectric's clock does not move on its own, so the trigger time is exactly the current
        // elapsedRealtime plus the 60000 ms the picker starts ahead.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        // Checked before the alarm fires, so the kill below is shown to come from the alarm and
        // not from confirming the picker.
        assertTrue(Playback.service().isPlaying());
        shadowOf(alarms).fireAlarm(alarm);
        Playback.settle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
