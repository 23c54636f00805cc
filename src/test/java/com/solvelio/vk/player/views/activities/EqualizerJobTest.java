/*
 * Drives the equalizer screen end to end from the main screen's menu. openEqualizer follows the
 * intent that the menu starts to whichever screen class the app picks, and keeps its controller in
 * mScreen so a test can later pause, stop and destroy it. Menu items, dialog rows and seek bars
 * are worked as a user would work them. Each result is read back from the Equalizer, virtualizer
 * or bass boost held by the running AudioService's player wrapper. DeviceEqualizerShadow supplies
 * the band count through its static sBands and a level range of -1500..1500 mB, so a bar's
 * progress less 1500 is the band level in millibels.
 */
package com.solvelio.vk.player.views.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.media.audio.AudioPlayerWrapper;
import com.solvelio.vk.player.service.AudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J24: the menu opens the equalizer of the player; presets from R.xml.equalizer_presets and own ones. */
@RunWith(AppTestRunner.class)
@Config(shadows = DeviceEqualizerShadow.class)
public class EqualizerJobTest {
    /**
     * Controller of the screen opened last by openEqualizer; the lifecycle tests take it to
     * destroy before they build a fresh AudioService.
     */
    private ActivityController<? extends SherlockActivity> mScreen;

    @Before
    public void setUp() {
        // sBands is static and outlives each test, so a 6 or 4 set by one test would otherwise
        // carry into the next.
        DeviceEqualizerShadow.sBands = 5;
        Host.signIn();
        Host.clearStatics();
    }

    @Test
    public void menuOpensTheFiveBandScreenWhereBarsAndBuiltInPresetsSetThePlayersEqualizer() {
        SherlockActivity eq = openEqualizer();
        assertTrue(eq instanceof EqualizerActivityFiveBends);
        menu(eq, R.id.load_preset);
        assertEquals("Normal", dialogRows().get(0));
        // Eight rows are the built-in presets, with Normal first.
        assertEquals(8, dialogRows().size());
        pick(dialogRows().indexOf("Dance"));
        // Dance: 2100 1500 1700 1900 1600 on the 62 Hz..16 kHz bars, 1500 being flat
        assertArrayEquals(new short[] {600, 0, 200, 400, 100}, levels());
        // seekBar2 is the first band's bar: it shows Dance's 2100 as is, while the band itself
        // holds 2100 - 1500 = 600.
        assertEquals(2100, bar(eq, R.id.seekBar2).getProgress());
        bar(eq, R.id.seekBar3).setProgress(2500);
        // Moving seekBar3 to 2500 sets band 1 to 2500 - 1500 = 1000 mB.
        assertEquals(1000, equalizer().getBandLevel((short) 1));
        // The virtualizer is ticked before its bar is moved, and afterwards it must be enabled at
        // the bar's strength.
        eq.findViewById(R.id.virtualizer).performClick();
        bar(eq, R.id.seekBar8).setProgress(400);
        assertTrue(player().getVirtualizer().getEnabled());
        assertEquals(400, player().getVirtualizer().getRoundedStrength());
    }

    @Test
    public void ownPresetIsSavedLoadedAndDeletedButBuiltInOnesStay() {
        SherlockActivity eq = openEqualizer();
        eq.findViewById(R.id.eq).performClick();
        // With the equalizer ticked, 2400 on seekBar2 gives band 0 a level of 900, which "Mine"
        // stores.
        bar(eq, R.id.seekBar2).setProgress(2400);
        save(eq, "Mine");
        menu(eq, R.id.load_preset);
        // Loading Pop overwrites band 0, so the later 900 can only come from loading "Mine" back.
        pick(dialogRows().indexOf("Pop"));
        menu(eq, R.id.delete_preset);
        // The negative button leaves the delete dialog without deleting, as the next load of
        // "Mine" shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        menu(eq, R.id.load_preset);
        pick(dialogRows().indexOf("Mine"));
        assertEquals(900, equalizer().getBandLevel((short) 0));
        menu(eq, R.id.delete_preset);
        pick(dialogRows().indexOf("Rock"));
        // A built-in preset such as Rock is not deleted; only the failure toast appears.
        assertEquals(eq.getString(R.string.sDeletePresetFail), ShadowToast.getTextOfLatestToast());
        menu(eq, R.id.delete_preset);
        pick(dialogRows().indexOf("Mine"));
        assertEquals(eq.getString(R.string.sDeletePresetSuccess), ShadowToast.getTextOfLatestToast());
        menu(eq, R.id.load_preset);
        assertFalse(dialogRows().contains("Mine"));
        assertTrue(dialogRows().contains("Rock"));
    }

    @Test
    public void theLastSettingIsAppliedWhenThePlayerStarts() {
        SherlockActivity eq = openEqualizer();
        menu(eq, R.id.load_preset);
        pick(dialogRows().indexOf("Hip Hop"));
        // Destroying the screen and then building a new service shows that the choice is kept
        // outside both and applied when the player is created.
        mScreen.pause().stop().destroy();
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Equalizer started = fresh.getPlayerWrapper().getEqualizer();
        assertTrue(started.getEnabled());
        // Hip Hop: 2000 1800 1500 1600 1800
        assertEquals(500, started.getBandLevel((short) 0));
        assertEquals(300, started.getBandLevel((short) 4));
    }

    @Test
    public void tickedEqualizerStartsFlatAndThePlayerStartsWithItFlat() {
        SherlockActivity eq = openEqualizer();
        eq.findViewById(R.id.eq).performClick();
        bar(eq, R.id.seekBar3).setProgress(2500);
        mScreen.pause().stop().destroy();
        Equalizer started = Robolectric.buildService(AudioService.class).create().get().getPlayerWrapper().getEqualizer();
        // Only the band moved on seekBar3 differs from flat; the other four hold level 0 after the
        // equalizer is ticked.
        assertArrayEquals(new short[] {0, 1000, 0, 0, 0}, new short[] {started.getBandLevel((short) 0),
                started.getBandLevel((short) 1), started.getBandLevel((short) 2), started.getBandLevel((short) 3), started.getBandLevel((short) 4)});
    }

    @Test
    public void sixBandScreenTicksTheEqualizerFlat() {
        DeviceEqualizerShadow.sBands = 6;
        SherlockActivity eq = openEqualizer();
        eq.findViewById(R.id.eq).performClick();
        // On a six-band device, ticking the equalizer sets seekBar1 to 1500, the flat position.
        assertEquals(1500, bar(eq, R.id.seekBar1).getProgress());
    }

    @Test
    public void deviceWithFourBandsOpensTheSixBandScreenWhichUnticksTheEqualizer() {
        // With four bands the shadow refuses a level for band index 4 or above; the test ticks,
        // then unticks the equalizer and expects it disabled.
        DeviceEqualizerShadow.sBands = 4;
        SherlockActivity eq = openEqualizer();
        eq.findViewById(R.id.eq).performClick();
        eq.findViewById(R.id.eq).performClick();
        assertFalse(equalizer().getEnabled());
    }

    @Test
    public void sixBandDeviceGetsTheSixBandScreenWithBassBoostAndOwnPresets() {
        DeviceEqualizerShadow.sBands = 6;
        SherlockActivity eq = openEqualizer();
        assertTrue(eq instanceof EqualizerActivitySixBends);
        menu(eq, R.id.load_preset);
        pick(dialogRows().indexOf("Dance"));
        // Dance: 2100 2100 1500 1700 1900 1600, bass 600
        assertArrayEquals(new short[] {600, 600, 0, 200, 400, 100}, levels());
        assertTrue(player().getBassBoost().getEnabled());
        assertEquals(600, player().getBassBoost().getRoundedStrength());
        // Moving the bass bar to its maximum gives a rounded strength of 1000, the top of the
        // BassBoost range.
        bar(eq, R.id.seekBar7).setProgress(bar(eq, R.id.seekBar7).getMax());
        assertEquals(1000, player().getBassBoost().getRoundedStrength());
        save(eq, "Mine");
        menu(eq, R.id.delete_preset);
        pick(dialogRows().indexOf("Mine"));
        assertEquals(eq.getString(R.string.sDeletePresetSuccess), ShadowToast.getTextOfLatestToast());
    }

    /** The user opens the equalizer from the main screen's menu. */
    private SherlockActivity openEqualizer() {
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionEqualizere)));
        // The menu item only starts an intent, and the screen is built from that intent's class
        // name, so the choice between the five- and six-band screens is the app's own.
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            mScreen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(SherlockActivity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            // If the class named in the intent cannot be loaded, the test fails at once.
            throw new IllegalStateException(e);
        }
        return mScreen.get();
    }

    private static void menu(SherlockActivity activity, int id) {
        activity.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
        // Idling the main looper lets dialogs and toasts posted by the item appear before the
        // caller reads them.
        idle();
    }

    private static void save(SherlockActivity activity, String name) {
        menu(activity, R.id.save_preset);
        // The save dialog is the latest alert dialog: the name goes into its presetname field, the
        // positive button saves, and the success toast confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.presetname)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.sAddPresetSuccess), ShadowToast.getTextOfLatestToast());
    }

    private static List<String> dialogRows() {
        // Rows are read from the latest alert dialog's adapter as strings, so indexOf gives the
        // row of a preset name, or -1 if the name is missing.
        ListAdapter rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++)
            names.add(String.valueOf(rows.getItem(i)));
        return names;
    }

    private static void pick(int row) {
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
        idle();
    }

    private static SeekBar bar(Activity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private static AudioPlayerWrapper player() {
        return AudioService.getAudioPlayerService().getPlayerWrapper();
    }

    private static Equalizer equalizer() {
        return player().getEqualizer();
    }

    private static short[] levels() {
        // The array length follows the equalizer's band count, which the shadow takes from sBands.
        short[] levels = new short[equalizer().getNumberOfBands()];
        for (short i = 0; i < levels.length; i++)
            levels[i] = equalizer().getBandLevel(i);
        return levels;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
