/*
 * Exercises the ends of a session: logout and exit from the menu, a token the server does not
 * accept, and a captcha the server demands before it adds a track. Each test starts from cleared
 * statics and mostly signs in through Host, which returns the VkServer whose state the captcha
 * test inspects. stoppedServices drains Robolectric's record of stopped services into class names,
 * and setOf builds the expected names to compare against. visible idles the main looper before
 * asking Host for the shown section.
 */
package com.solvelio.vk.player.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.google.gson.Gson;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.core.cache.WebDataProvider;
import com.solvelio.vk.player.model.AudioFile;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.fragments.CaptchaDialogFragment;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.fragments.OthersFragment;
import com.solvelio.vk.player.views.helpers.DownloaderHelper;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.VkServer;

/** J28: menu logout and exit, forced logout on API error 5, captcha (error 14) answered and resent. */
@RunWith(AppTestRunner.class)
public class SessionJobTest {

    @Before
    public void startAfresh() {
        Host.clearStatics(); // each test here starts a new process's first screen
    }

    @Test
    public void menuLogoutClearsSessionStopsServicesAndNextLoginStartsAtMyAudio() {
        Host.signIn();
        MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        Host.runServices();
        assertTrue(visible(activity) instanceof OthersFragment);
        // The cookie is set before logout so the test can see that logout removes it.
        CookieManager.getInstance().setCookie("https://vk.com", "remixsid=1");

        activity.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionLogout)));
        Host.press(DialogInterface.BUTTON_POSITIVE); // log out?
        Host.press(DialogInterface.BUTTON_NEGATIVE); // delete saved media? no
        assertFalse(VSessionStore.isValidSession(Host.app()));
        assertNull(CookieManager.getInstance().getCookie("https://vk.com"));
        // containsAll lets other services stop as well without failing the test.
        assertTrue(stoppedServices().containsAll(setOf(AudioService.class, VQuickService.class, DownloaderHelper.class)));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Host.signIn();
        MyMediaActivity again = Host.launch(MyMediaActivity.class, new Intent());
        assertTrue(visible(again) instanceof MediaFragment);
    }

    @Test
    public void menuExitStopsServicesAndAsksLoginToExit() {
        Host.signIn();
        MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        // The service is held before exit so that it can still be driven after its onDestroy.
        VQuickService quick = Host.service(VQuickService.class);
        activity.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionExit)));
        assertTrue(stoppedServices().containsAll(setOf(AudioService.class, VQuickService.class, DownloaderHelper.class)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("exit", false));
        assertTrue(activity.isFinishing());

        // a reply that fails to parse after the stopped service is gone shows nothing and does not crash
        quick.onDestroy();
        quick.onParseError(new JSONException("late reply"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.sParseError)));
    }

    @Test
    public void unknownTokenLogsOut() {
        Host.vk();
        // The stored token is one the server does not know, so the app must show the re-authorize
        // toast, drop the session and start the login screen.
        Host.storeSession("expired-token", 1001);
        final MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        Host.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sReAuthorize)));
        assertFalse(VSessionStore.isValidSession(Host.app()));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captchaAnswerResendsTheRequestWhichThenSucceeds() {
        final VkServer vk = Host.signIn();
        final MyMediaActivity activity = Host.launch(MyMediaActivity.class, new Intent());
        Map<String, Object> anthem = track(vk, 3201);
        // The track map becomes an AudioFile through a Gson round trip via JSON and is prepared
        // for insert before the add intent is sent.
        WebDataProvider.getInstance().prepareAudioItemToInsert(activity,
                new Gson().fromJson(new Gson().toJson(anthem), AudioFile.class));
        // Adding track 3201 of owner -2001 makes the server ask for a captcha, which the app shows
        // as a dialog fragment tagged "dialog".
        activity.startService(new Intent("com.solvelio.vk.player.intent.action.AUDIO_ADD").setPackage(activity.getPackageName())
                .putExtra("aid", 3201L).putExtra("owner_id", -2001L));
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CaptchaDialogFragment);
        Fragment captcha = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) captcha.getView().findViewById(R.id.edt_captcha)).setText("standin");
        captcha.getView().findViewById(R.id.bSendCaptcha).performClick();
        Host.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.sAudioAdded)));
        // captchaSolved shows that the resent request carried the answer.
        assertTrue(vk.captchaSolved());
        boolean added = false;
        for (Map<String, Object> t : vk.tracks())
            added |= Long.valueOf(vk.userId()).equals(t.get("owner_id")) && "Club Anthem".equals(t.get("title"));
        assertTrue(added);
    }

    private static Map<String, Object> track(VkServer vk, long aid) {
        for (Map<String, Object> t : vk.tracks())
            if (Long.valueOf(aid).equals(t.get("aid")))
                return t;
        // A missing aid fails the test and names the number.
        throw new AssertionError("no track " + aid);
    }

    private static Set<String> stoppedServices() {
        Set<String> r = new HashSet<String>();
        Intent i;
        // Each getNextStoppedService call consumes one record, so the loop empties the list and a
        // later call in the same test sees only later stops.
        while ((i = shadowOf(Host.app()).getNextStoppedService()) != null)
            r.add(i.getComponent().getClassName());
        return r;
    }

    private static Set<String> setOf(Class<?>... types) {
        Set<String> r = new HashSet<String>();
        // Class names are used so that they compare with the class names in the stopped intents.
        for (Class<?> t : types)
            r.add(t.getName());
        return r;
    }

    private static Fragment visible(android.support.v4.app.FragmentActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return Host.visibleSection(activity);
    }
}
