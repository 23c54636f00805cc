/*
 * Runs RadiosFragment against a RamblerServer that serves the station list, resolves streams and
 * supplies track titles. The server is kept in a static field. setUp starts it and points the
 * app's system properties at it only when the field is null, and otherwise resets it. setUp also
 * registers one-hour media info for the two streams the player may open. openRadio launches the
 * app, opens the section and waits for at least five station groups. names, favourite and child
 * build group and child views straight from the adapter, and addStation fills in and confirms the
 * add-station dialog opened from the options menu.
 */
package com.solvelio.vk.player.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.RamblerServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J16: radio: station list, playing a bitrate with its ICY titles, favourites, own stations. */
@RunWith(AppTestRunner.class)
public class RadioJobTest {
    private static RamblerServer sRambler;
    private MyMediaActivity mActivity;
    private ExpandableListView mList;

    @Before
    public void setUp() {
        Host.signIn();
        // After fixedStationsShowWhenTheListFails stops the server and nulls the field, the next
        // setUp starts a new server and sets the properties again; otherwise reset clears the
        // server's state.
        if (sRambler == null) {
            sRambler = RamblerServer.start();
            System.setProperty("rambler.radio.uri", sRambler.listUri());
            System.setProperty("radio.hitfm.uri", sRambler.streamUri("hitfm", "128"));
            System.setProperty("radio.europa.uri", sRambler.streamUri("europa", "64"));
        } else {
            sRambler.reset();
        }
        // MediaInfo(3600000, 0) gives a duration of one hour in milliseconds and no preparation
        // delay, so these streams prepare at once.
        for (String stream : Arrays.asList(sRambler.streamUri("201", "128"), sRambler.streamUri("202", "96")))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        openRadio();
    }

    @Test
    public void listPlayTitlesFavouritesAndOwnStation() {
        // Seven groups in alphabetical order; Nord Jazz is group 6, the last.
        assertEquals(Arrays.asList("City Rock", "Comedy Radio", "Europa", "Europa Plus", "Hit FM", "Kiss FM", "Nord Jazz"), names());

        mList.expandGroup(6);
        child(6, 1).performClick(); // Nord Jazz, 128 kbps
        TextView playing = (TextView) mActivity.findViewById(R.id.txtName);
        List<String> titles = sRambler.titles("201");
        // The first title shows once the player runs and the main looper has advanced a second.
        // The displayed form drops the spaces around the dash.
        Host.waitFor(() -> AudioService.getAudioPlayerService().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> playing.getText().toString().equals(titles.get(0).replace(" - ", "-")));
        sRambler.nextTitle("201");
        // After nextTitle, moving the looper clock forward 20 seconds lets delayed work run and
        // pick up the second title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.waitFor(() -> playing.getText().toString().equals(titles.get(1).replace(" - ", "-")));
        // The tapped bitrate was resolved by a POST for station 201 at 128 before playing, and
        // playing left the group expanded.
        assertTrue(sRambler.requests().contains("POST /resolve/201/128"));
        assertTrue(mList.isGroupExpanded(6));

        // Checking the favourite moves Nord Jazz from index 6 to the top. Unchecking it at index 0
        // sends it back to index 6, unchecked.
        favourite(6).performClick();
        assertEquals("Nord Jazz", names().get(0));
        favourite(0).performClick();
        assertEquals("Nord Jazz", names().get(6));
        assertFalse(favourite(6).isChecked());

        addStation("My Rock", "96", sRambler.streamUri("202", "96"));
        assertEquals(Host.app().getString(R.string.sAddRadioSuccess), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> names().contains("My Rock"));
        int mine = names().indexOf("My Rock");
        mList.expandGroup(mine);
        // Measuring and laying out at 480 by 2000 makes the expanded child rows exist as list
        // children, so the flat position of child 0 can be read.
        mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 480, 2000);
        // Long-pressing the own station's child row opens a popup, and its first item is clicked
        // to delete the station.
        mList.getChildAt(mList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(mine, 0))).performLongClick();
        ((android.view.ViewGroup) shadowOf(Host.app()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        assertFalse(names().contains("My Rock"));
        assertEquals(Host.app().getString(R.string.sDeleteRadioSuccess), ShadowToast.getTextOfLatestToast());
        // The app is opened again and shows seven stations, so the deletion was kept.
        openRadio();
        assertEquals(7, names().size());
    }

    @Test
    public void ownStationNeedsNameAndWorkingUrl() {
        addStation("", "64", sRambler.streamUri("202", "96"));
        assertEquals(Host.app().getString(R.string.addRadioInvalidName), ShadowToast.getTextOfLatestToast());
        List<ShadowMediaPlayer> checks = new ArrayList<ShadowMediaPlayer>();
        // The listener is registered after the empty-name attempt, so only players built for the
        // two URL checks are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> checks.add(shadow));
        addStation("Broken", "64", "no stream here");
        assertEquals(Host.app().getString(R.string.addRadioInvalidUrl), ShadowToast.getTextOfLatestToast());
        // After a bad URL the dialog stays open for correction.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        addStation("Mine", "96", sRambler.streamUri("202", "96"));
        assertEquals(Host.app().getString(R.string.sAddRadioSuccess), ShadowToast.getTextOfLatestToast());
        // each player that tried a url is released, whether the url worked or not
        assertEquals(2, checks.size());
        for (ShadowMediaPlayer check : checks)
            assertEquals(ShadowMediaPlayer.State.END, check.getState());
    }

    /** The radio screen built a second time in one process still lets a favourite be cleared. */
    @Test
    public void favouriteClearsAfterScreenIsBuiltAgain() {
        // The checked station heads the list on the rebuilt screen. Unchecking it there clears its
        // box and restores City Rock as the first entry.
        favourite(names().indexOf("Hit FM")).performClick();
        openRadio();
        assertEquals("Hit FM", names().get(0));
        favourite(0).performClick();
        assertFalse(favourite(names().indexOf("Hit FM")).isChecked());
        assertEquals("City Rock", names().get(0));
    }

    /** A station list that cannot be had still leaves the fixed stations to play. */
    @Test
    public void fixedStationsShowWhenTheListFails() {
        // Stopping the server makes the station list unavailable, and clearing the field makes the
        // next setUp start a new server. The two stations that come only from the list disappear,
        // leaving five.
        sRambler.stop();
        sRambler = null;
        openRadio();
        assertEquals(Arrays.asList("Comedy Radio", "Europa", "Europa Plus", "Hit FM", "Kiss FM"), names());
    }

    /** An own station's bitrate with a decimal point is listed; holding its row offers delete and is consumed. */
    @Test
    public void ownStationWithADecimalBitrateIsListedAndHoldingItOnlyOffersDelete() {
        addStation("My Rock", "96.5", sRambler.streamUri("202", "96"));
        Host.waitFor(() -> names().contains("My Rock"));
        int mine = names().indexOf("My Rock");
        mList.expandGroup(mine);
        mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 480, 2000);
        View row = mList.getChildAt(mList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(mine, 0)));
        // 96.5 is kept with its decimal point and labelled with the excellent-bitrate string and
        // the kbps unit.
        assertEquals(String.format("%s (96.5 %s)", Host.app().getString(R.string.sBitrateExcellent), Host.app().getString(R.string.sKbps)),
                ((TextView) row.findViewById(R.id.item_bitrate_name)).getText().toString());
        assertTrue(row.performLongClick()); // consumed, so lifting the finger does not play the station
        assertEquals(Host.app().getString(R.string.sDelete), Host.popupItems().get(0).getText().toString());
    }

    /** A bitrate tapped while the player service is not up asks the service to play it. */
    @Test
    public void aBitrateTappedBeforeThePlayerRunsAsksItToPlay() {
        // Clearing the static service reference makes the app treat the player as not running.
        ReflectionHelpers.setStaticField(AudioService.class, "mAudioService", null);
        // Draining the intents of services started earlier makes the next started service the one
        // caused by the tap.
        while (shadowOf(Host.app()).getNextStartedService() != null)
            ;
        mList.expandGroup(6);
        child(6, 1).performClick();
        assertEquals(AudioService.ACTION_RADIO, shadowOf(Host.app()).getNextStartedService().getAction());
    }

    /** The screen turns: the stations show in the new screen. */
    @Test
    public void turnedScreenListsTheStations() {
        mActivity.recreate();
        Host.waitFor(() -> true);
        // The recreated screen has a new view, reached through RadiosFragment.getInstance().
        mList = (ExpandableListView) RadiosFragment.getInstance().getView().findViewById(R.id.expList);
        Host.waitFor(() -> names().size() == 7);
    }

    /** Starts the app from its launcher, as the user does, and opens the radio section. */
    private void openRadio() {
        // The activity's static active item is reset before each start, as MediaScreens.start also
        // does.
        MyMediaActivity.setActiveItem(-1);
        mActivity = Host.startApp();
        RadiosFragment radio = Host.openSection(mActivity, 9, RadiosFragment.class);
        mList = (ExpandableListView) radio.getView().findViewById(R.id.expList);
        // At least five groups covers both the full list of seven and the five fixed stations
        // shown when the list fails.
        Host.waitFor(() -> mList.getExpandableListAdapter() != null && names().size() >= 5);
    }

    private void addStation(String name, String bitrate, String url) {
        // The add action is passed straight to the fragment as a wrapped RoboMenuItem, and idling
        // the looper then lets the dialog show.
        RadiosFragment.getInstance().onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionAddRadioStation)));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.radioname)).setText(name);
        ((EditText) dialog.findViewById(R.id.radiobitrate)).setText(bitrate);
        ((EditText) dialog.findViewById(R.id.radiourl)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runServices is called so that work queued by the confirmation runs before the caller
        // checks the toast.
        Host.runServices();
    }

    private List<String> names() {
        List<String> r = new ArrayList<String>();
        ExpandableListAdapter a = mList.getExpandableListAdapter();
        // Each group view is built fresh with a null convertView; when there is no adapter the
        // list is empty.
        for (int i = 0; a != null && i < a.getGroupCount(); i++)
            r.add(((TextView) a.getGroupView(i, false, null, mList).findViewById(R.id.item_station_name)).getText().toString());
        return r;
    }

    private CheckBox favourite(int group) {
        // The CheckBox comes from a freshly built group view, yet clicking it changes the
        // favourites that the list then shows.
        return (CheckBox) mList.getExpandableListAdapter().getGroupView(group, false, null, mList).findViewById(R.id.item_station_favorite);
    }

    private View child(int group, int child) {
        return mList.getExpandableListAdapter().getChildView(group, child, false, null, mList);
    }
}
