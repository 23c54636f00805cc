/*
 * Opens the settings screen the way a user does, through the main menu, and keeps its controller
 * so a test can later leave it. tap finds the list row that holds a given Preference and clicks
 * it, and pick chooses a row in the latest dialog. prefs opens the named SharedPreferences file
 * the app reads, so each check goes to the store and not to the screen. The main looper is idled
 * after each click so that dialogs and their results land first.
 */
package com.solvelio.vk.player.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.service.VQuickService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.VkServer;

import java.util.List;

/** J26: the settings screen, opened from the main menu; each choice is kept where the app reads it. */
@RunWith(AppTestRunner.class)
public class SettingsJobTest {
    private VkServer mVk;
    private ActivityController<SettingsActivity> mScreen;
    private SettingsActivity mSettings;

    @Before
    public void setUp() {
        // The VkServer from sign-in is kept so the join test can read group memberships.
        mVk = Host.signIn();
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionAppSettings)));
        // The settings screen is built from the intent the menu started rather than created
        // directly.
        mScreen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        mSettings = mScreen.get();
    }

    @Test
    public void joinEntryIsOfferedToANonMemberAndJoinsTheGroup() {
        final Preference join = mSettings.findPreference("is_joined");
        // The entry becomes enabled only once the app finds the user is not a member, so the test
        // waits before tapping.
        Host.waitFor(() -> join.isEnabled());
        tap("is_joined");
        Host.waitFor(() -> mVk.memberships().contains(Long.parseLong(VQuickService.GROUP_ID)));
        assertFalse(join.isEnabled());
    }

    @Test
    public void checkBoxesAndVideoQualityAreKeptInTheFilesTheAppReads() {
        assertTrue(((CheckBoxPreference) mSettings.findPreference("download_lyrics")).isChecked());
        // Each key is tapped once; the checks then find the first three keys and
        // wi_fi_info_download on and the other three download keys off, each in its own file.
        for (String key : new String[] {"is_auto_complete_on", "is_auto_cache_enabled", "is_wifi_only", "is_broadcast",
                "download_covers", "download_info", "download_lyrics", "wi_fi_info_download"})
            tap(key);
        assertTrue(prefs("autoComplete").getBoolean("isAutoCompleteOn", false));
        SharedPreferences cache = prefs("auto_cache_setting");
        assertTrue(cache.getBoolean("auto_cashe", false) && cache.getBoolean("wifi_only", false)
                && cache.getBoolean("broadcast_enable", false));
        SharedPreferences info = prefs("addtional_settings");
        assertFalse(info.getBoolean("download_covers", true) || info.getBoolean("download_info", true)
                || info.getBoolean("download_lyrics", true));
        assertTrue(info.getBoolean("wi_fi_info_download", false));

        tap("def_resolution");
        // Row 0 of the resolution dialog is stored as "high", and the summary shows the matching
        // string.
        pick(0);
        assertEquals("high", prefs("def_video_resolution").getString("video_resolution", "low"));
        assertEquals(mSettings.getString(R.string.sDefVideoResolutionHigh), mSettings.findPreference("def_resolution").getSummary());
    }

    @Test
    public void dialogsKeepTheirValuesAndLeavingHandsTheScrobbleSettingsToThePlayer() {
        tap("reserved_disc_space_dialog_key");
        ((EditText) dialog().findViewById(R.id.reserved_space_edit_text)).setText("300");
        // The typed 300 is stored as an int and shown in the summary with " Mb" appended.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, prefs("reserved_disc_space_settings").getInt("reserved_space", 200));
        assertEquals(mSettings.getString(R.string.sReservedSpaceSummary) + " 300 Mb",
                mSettings.findPreference("reserved_disc_space_dialog_key").getSummary());

        tap("lastfm_creds");
        ((EditText) dialog().findViewById(R.id.fmLoginText)).setText("ann");
        ((EditText) dialog().findViewById(R.id.fmPasswordText)).setText("secret");
        // Saving the credentials stores them and starts the LASTFM_AUTH action, checked as the
        // latest started service.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ann", prefs("fm_creds").getString("fmlogin", ""));
        assertEquals("secret", prefs("fm_creds").getString("fmpassword", ""));
        List<Intent> started = shadowOf(Host.app()).getAllStartedServices();
        assertEquals("com.solvelio.vk.player.intent.action.LASTFM_AUTH", started.get(started.size() - 1).getAction());

        tap("is_scrobbled");
        tap("lastfm_percent");
        ((SeekBar) dialog().findViewById(R.id.fmPercentBar)).setProgress(20);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(70, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("fm_percent", 50));

        // After the screen is paused and stopped, the scrobble flag and percent are found in
        // AudioService fields, which are read by reflection.
        mScreen.pause().stop();
        AudioService player = AudioService.getAudioPlayerService();
        assertTrue((Boolean) ReflectionHelpers.getField(player, "isScrobbled"));
        assertEquals(70, (int) (Integer) ReflectionHelpers.getField(player, "scrobblePercent"));
    }

    /** The user taps the entry in the settings list. */
    private void tap(String key) {
        Preference preference = mSettings.findPreference(key);
        ListView list = mSettings.getListView();
        ListAdapter rows = list.getAdapter();
        // Rows are matched by identity with the Preference object and clicked with the row's own
        // item id.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == preference) {
                list.performItemClick(null, i, rows.getItemId(i));
                idle();
                return;
            }
        // A key with no row in the list fails the test.
        throw new AssertionError("no entry " + key);
    }

    private static Dialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(int row) {
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
        idle();
    }

    private static SharedPreferences prefs(String name) {
        return Host.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
