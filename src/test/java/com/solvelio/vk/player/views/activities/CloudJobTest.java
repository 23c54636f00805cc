package com.solvelio.vk.player.views.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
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
    private static final String[] STORAGES = {"Dropbox", "GoogleDrive", "SkyDrive", "Device"};
    private static CloudServer sCloud;
    private CloudActivity mCloud;

    @Before
    public void setUp() throws Exception {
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
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionCloudStorage)));
        mCloud = Host.launch(CloudActivity.class, shadowOf(main).getNextStartedActivity());
        shows(STORAGES);
    }

    @Test
    public void skyDriveTakesTheTokenFromItsPageBrowsesAndCopiesAFileToTheDevice() {
        tap("SkyDrive");
        signIn("https://login.live.com/oauth20_desktop.srf?lc=1033#access_token=" + sCloud.token() + "&expires_in=3600");
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        assertEquals(sCloud.token(), tokens().getString("skydrive.token", null));
        tap("Music");
        shows("../", "Morning Walk.mp3", "Night Drive.mp3", "Live");
        tap("Live");
        shows("../", "Encore.mp3");
        tap("../");
        shows("../", "Morning Walk.mp3", "Night Drive.mp3", "Live");
        pasteIntoDevice("Night Drive.mp3", "/Music/Night Drive.mp3");
    }

    @Test
    public void dropboxExchangesItsCodeForATokenBrowsesAndCopiesAFileToTheDevice() {
        tap("Dropbox");
        signIn("http://localhost/?code=" + sCloud.code() + "&state=");
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        assertEquals(sCloud.token(), tokens().getString("dropbox.token", null));
        tap("Music");
        shows("../", "Morning Walk.mp3", "Night Drive.mp3", "Live");
        pasteIntoDevice("Morning Walk.mp3", "/Music/Morning Walk.mp3");
    }

    @Test
    public void googleDriveSignsInWithACodeListsItsRootAndCopiesAFileToTheDevice() {
        tap("GoogleDrive");
        signIn("http://localhost/?code=" + sCloud.code());
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        assertEquals(sCloud.token(), tokens().getString("googledrive.token", null));
        tap("Podcasts");
        shows("../");
        back();
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        pasteIntoDevice("Road Trip.m4a", "/Road Trip.m4a");
    }

    @Test
    public void refusedSignInShowsAuthorizationFailedAndTheStoragesStillOpen() {
        tap("Dropbox");
        CloudAuthActivity page = signIn("http://localhost/?error=access_denied&error_description=The+user+denied+access");
        assertEquals(page.getString(R.string.sAuthorizationFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        shows(STORAGES);
        tap("SkyDrive");
        signIn("https://login.live.com/oauth20_desktop.srf#access_token=" + sCloud.token());
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
    }

    @Test
    public void aFolderWithErrorInAFileNameIsStillListed() {
        sCloud.addFile("/Music", "Terror Twilight.mp3", "audio/mpeg");
        String[] music = {"../", "Morning Walk.mp3", "Night Drive.mp3", "Live", "Terror Twilight.mp3"};
        tap("SkyDrive");
        signIn("https://login.live.com/oauth20_desktop.srf#access_token=" + sCloud.token());
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        tap("Music");
        shows(music);
        while (!rows().equals(Arrays.asList(STORAGES)))
            back();
        tap("Dropbox");
        signIn("http://localhost/?code=" + sCloud.code() + "&state=");
        shows("../", "Music", "Podcasts", "Road Trip.m4a");
        tap("Music");
        shows(music);
    }

    /** Copies the file row, backs out to the storages, opens the device's Music folder and pastes there. */
    private void pasteIntoDevice(String row, String cloudPath) {
        ListView list = list();
        int at = rows().indexOf(row);
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, 0);
        ((CheckBox) list.getAdapter().getView(at, null, list).findViewById(R.id.cloudCheckbox)).performClick();
        mCloud.findViewById(R.id.btn_cloud_copy).performClick();
        mCloud.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        while (!rows().equals(Arrays.asList(STORAGES)))
            back();
        tap("Device");
        tap("Music");
        mCloud.findViewById(R.id.btn_cloud_paste).performClick();
        File copy = new File(Environment.getExternalStorageDirectory(), "Music/" + row);
        Host.waitFor(() -> Arrays.equals(sCloud.bytes(cloudPath), copy.exists() ? Files.readAllBytes(copy.toPath()) : null));
        tap("../");
        tap("Music");
        assertTrue(rows().contains(row));
        assertArrayEquals(sCloud.bytes(cloudPath), read(copy));
    }

    /** Plays the sign-in page: the app's WebView client gets the redirect of the page just started. */
    private CloudAuthActivity signIn(String redirect) {
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        CloudAuthActivity page = Robolectric.buildActivity(CloudAuthActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.cloud_auth_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        return page;
    }

    private void tap(String row) {
        int at = rows().indexOf(row);
        list().performItemClick(null, at, 0);
        Host.runServices();
    }

    /** Back, once the selection mode is left: goes up a folder and waits for its listing. */
    private void back() {
        List<String> before = rows();
        mCloud.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> !rows().equals(before));
    }

    private void shows(String... rows) {
        try {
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
        return Host.app().getSharedPreferences(CloudStorageProvider.TOKEN_STORAGE_FILE, Context.MODE_PRIVATE);
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
