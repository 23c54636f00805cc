package com.solvelio.vk.player.views.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.cloud.CloudStorageProvider;
import com.solvelio.vk.player.model.CloudItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J29: the cloud screen from the menu: sign in to each cloud, browse, paste a cloud file into a device folder. */
@RunWith(AppTestRunner.class)
public class CloudJobTest {
    /**
     * Row titles of the top-level list, in the order the screen shows them.
     */
    private static final String[] STORAGES = {"Dropbox", "GoogleDrive", "SkyDrive", "Device"};
    /**
     * Static, so one server outlives every test in the process.
     */
    private static CloudServer sCloud;
    private CloudActivity mCloud;

    @Before
    public void setUp() throws Exception {
        // The system properties are set only when the server first starts, since its URIs stay the
        // same for later tests.
        if (sCloud == null) {
            sCloud = CloudServer.start();
            System.setProperty("live.api.uri", sCloud.liveUri());
            System.setProperty("dropbox.api.uri", sCloud.dropboxUri());
            System.setProperty("google.oauth.uri", sCloud.googleOAuthUri());
            System.setProperty("google.drive.uri", sCloud.googleDriveUri());
        } else {
            sCloud.reset();
        }
        Host.signIn();
        Host.clearStatics(); // the cloud helpers are kept for the process, and each test has a new application
        // Creates the device's Music folder, so the Device storage has a folder to open and paste
        // into.
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionCloudStorage)));
        // Starts the activity from the intent the menu item fired.
        mCloud = Host.launch(CloudActivity.class, shadowOf(main).getNextStartedActivity());
        shows(STORAGES);
    }

    @Test
    public void skyDriveTakesTheTokenFromItsPageBrowsesAndCopiesAFileToTheDevice() {
        tap("SkyDrive");
        // SkyDrive's token comes from the "#access_token=" part of the desktop redirect, and the
        // token stored must equal the server's.
        signIn("https://login.live.com/oauth20_desktop.srf?lc=1033#access_token=" + sCloud.token() + "&expires_in=3600");
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        assertEquals(sCloud.token(), tokens().getString("skydrive.token", null));
        tap("Podcasts");
        shows("../", "Trial and error.mp3"); // a name with the word error is no error reply
        // Back goes up one folder, and the "../" row does the same.
        back();
        tap("Music");
        shows("../", "Morning Walk.mp3", "Night Drive.mp3", "Live");
        tap("Live");
        shows("../", "Encore.mp3");
        tap("../");
        shows("../", "Morning Walk.mp3", "Night Drive.mp3", "Live");
        // Copies /Music/Night Drive.mp3 into the device's Music folder.
        pasteIntoDevice("/Music/", "Night Drive.mp3");
    }

    @Test
    public void dropboxExchangesItsCodeForATokenBrowsesAndCopiesAFileToTheDevice() {
        tap("Dropbox");
        // Dropbox's redirect carries only a code, and the stored token equals the server's token,
        // so the code was exchanged with the server.
        signIn("http://localhost/?code=" + sCloud.code() + "&state=");
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        assertEquals(sCloud.token(), tokens().getString("dropbox.token", null));
        tap("Podcasts");
        shows("../", "Trial and error.mp3");
        back();
        tap("Music");
        shows("../", "Morning Walk.mp3", "Night Drive.mp3", "Live");
        // Two files are selected and pasted in one go.
        pasteIntoDevice("/Music/", "Morning Walk.mp3", "Night Drive.mp3");
    }

    @Test
    public void googleDriveSignsInWithACodeListsItsRootAndCopiesAFileToTheDevice() {
        tap("GoogleDrive");
        CloudAuthActivity page = signIn("https://accounts.example/signin?hl=en&country_code=US");
        // A URL that is not the redirect leaves the sign-in page open.
        assertFalse(page.isFinishing()); // a page on the way to the redirect
        redirect(page, "http://localhost/?code=" + sCloud.code());
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        assertEquals(sCloud.token(), tokens().getString("googledrive.token", null));
        tap("Podcasts");
        shows("../", "Trial and error.mp3");
        back();
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        // A file from the root folder is pasted, so the server path is "/Road Trip.m4a".
        pasteIntoDevice("/", "Road Trip.m4a");
    }

    @Test
    public void refusedSignInShowsAuthorizationFailedAndTheStoragesStillOpen() {
        tap("Dropbox");
        // A redirect carrying error=access_denied shows the failure toast and closes the page.
        CloudAuthActivity page = signIn("http://localhost/?error=access_denied&error_description=The+user+denied+access");
        assertEquals(page.getString(R.string.sAuthorizationFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        // After the refusal the storage list still works: another cloud can be signed into.
        shows(STORAGES);
        tap("SkyDrive");
        // The redirect works without the lc query parameter too.
        signIn("https://login.live.com/oauth20_desktop.srf#access_token=" + sCloud.token());
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
    }

    /** In selection mode a recycled row shows its own item: its own check, and no box on a folder. */
    @Test
    public void recycledRowsShowTheirOwnItemsSelection() {
        tap("SkyDrive");
        signIn("https://login.live.com/oauth20_desktop.srf#access_token=" + sCloud.token());
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        tap("Music");
        shows("../", "Morning Walk.mp3", "Night Drive.mp3", "Live");
        ListView list = list();
        // A long press on position 1 (Morning Walk) enters selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        View row = list.getAdapter().getView(1, null, list);
        CheckBox box = (CheckBox) row.findViewById(R.id.cloudCheckbox);
        box.performClick();
        assertTrue(box.isChecked());
        // The same row view is reused for position 2, which is unchecked, so its box must be
        // cleared and not keep position 1's check.
        list.getAdapter().getView(2, row, list);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(false, box.isChecked());
        // Going back to position 1 restores its own check.
        list.getAdapter().getView(1, row, list);
        assertTrue(box.isChecked());
        // Position 3 is the Live folder, so its box is hidden.
        list.getAdapter().getView(3, row, list);
        assertEquals(View.GONE, box.getVisibility());
    }

    /** Copies the file rows of the cloud folder, backs out to the storages, opens the device's Music folder and pastes there. */
    private void pasteIntoDevice(String folder, String... files) {
        ListView list = list();
        // A long press on the "../" row, position 0, only turns on selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        for (String row : files)
            ((CheckBox) list.getAdapter().getView(rows().indexOf(row), null, list).findViewById(R.id.cloudCheckbox)).performClick();
        mCloud.findViewById(R.id.btn_cloud_copy).performClick();
        // The first Back leaves selection mode; the loop below then climbs folders until the
        // storage list shows.
        mCloud.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        while (!rows().equals(Arrays.asList(STORAGES)))
            back();
        tap("Device");
        tap("Music");
        mCloud.findViewById(R.id.btn_cloud_paste).performClick();
        for (String row : files) {
            File copy = new File(Environment.getExternalStorageDirectory(), "Music/" + row);
            // Pasting finishes later, so the test polls until the file exists with the server's
            // bytes; a missing file compares as null and keeps the wait going.
            Host.waitFor(() -> Arrays.equals(sCloud.bytes(folder + row), copy.exists() ? Files.readAllBytes(copy.toPath()) : null));
        }
        // Leaving and reopening Music rebuilds its listing, which must now include the pasted
        // files.
        tap("../");
        tap("Music");
        for (String row : files) {
            assertTrue(rows().contains(row));
            assertArrayEquals(sCloud.bytes(folder + row), read(new File(Environment.getExternalStorageDirectory(), "Music/" + row)));
        }
    }

    /** Plays the sign-in page: the app's WebView client gets the redirect of the page just started. */
    private CloudAuthActivity signIn(String redirect) {
        // The intent the storage tap just started, which opens the auth page.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        // setup() takes the auth activity through create, start and resume, so its WebView and
        // client are in place.
        CloudAuthActivity page = Robolectric.buildActivity(CloudAuthActivity.class, intent).setup().get();
        redirect(page, redirect);
        return page;
    }

    private static void redirect(CloudAuthActivity page, String url) {
        WebView web = (WebView) page.findViewById(R.id.cloud_auth_webview);
        // Calls the client as the WebView would when the page navigates to the given URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private void tap(String row) {
        // The row's position comes from its title, and services started by the tap are handed over
        // at once.
        int at = rows().indexOf(row);
        list().performItemClick(null, at, 0);
        Host.runServices();
    }

    /** Back, once the selection mode is left: goes up a folder and waits for its listing. */
    private void back() {
        List<String> before = rows();
        // Back is sent as a key press to the activity, and the wait ends once the listing differs
        // from the one before.
        mCloud.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> !rows().equals(before));
    }

    private void shows(String... rows) {
        try {
            // If the wait fails, the same comparison is repeated with assertEquals, so the failure
            // shows expected and actual rows.
            Host.waitFor(() -> rows().equals(Arrays.asList(rows)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(rows), rows());
        }
    }

    private ListView list() {
        return (ListView) mCloud.findViewById(R.id.cloudListView);
    }

    private List<String> rows() {
        ListAdapter adapter = list().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((CloudItem) adapter.getItem(i)).getTitle());
        return titles;
    }

    private static SharedPreferences tokens() {
        // The token preferences are read from the file name CloudStorageProvider declares.
        return Host.app().getSharedPreferences(CloudStorageProvider.TOKEN_STORAGE_FILE, Context.MODE_PRIVATE);
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // An unreadable or missing copy fails the test as an assertion error.
            throw new AssertionError(e);
        }
    }
}
