/*
 * Checks where the app goes from LoginActivity with and without a stored session, on a phone and
 * on a screen with a smallest width of at least 600dp. storeSession writes the session directly to
 * preferences, and the launch tests follow the started intent into the main screen. The last two
 * tests build the main screens directly after clearStatics, so the player service has not been
 * created while the menu is built. They pass as long as the activity is not finishing.
 */
package com.solvelio.vk.player.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.auth.LoginBuilder;
import com.solvelio.vk.player.api.auth.LoginWebView;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J1: the launcher routes to the login page or, with a stored session, to the main screen. */
@RunWith(AppTestRunner.class)
public class StartTest {

    /**
     * Writes the same two keys that Host.storeSession writes, but with fixed values instead of
     * ones from VkServer.
     */
    private static void storeSession() {
        RuntimeEnvironment.getApplication().getSharedPreferences("m-session", Context.MODE_PRIVATE).edit()
                .putString("access_token", "t0ken").putString("user_id", "1").commit();
    }

    @Test
    public void withoutSessionShowsLoginPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginWebView login = (LoginWebView) activity.findViewById(R.id.login);
        // With no session, the WebView's last loaded URL is the sign-in request itself.
        assertEquals(LoginBuilder.REQUEST_STR, shadowOf(login.getRefreshableView()).getLastLoadedUrl());
    }

    @Test
    public void withSessionOpensPhoneScreenWithTwelveSections() {
        storeSession();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyMediaActivity.class.getName(), next.getComponent().getClassName());
        MyMediaActivity main = Host.launch(MyMediaActivity.class, next);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Twelve is the number of rows the phone drawer's adapter is expected to produce.
        assertEquals(12, drawer.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void withSessionOnTabletOpensBigScreen() {
        storeSession();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyBigMediaActivity.class.getName(), next.getComponent().getClassName());
        MyBigMediaActivity main = Host.launch(MyBigMediaActivity.class, next);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.lMenu)
                instanceof com.solvelio.vk.player.views.fragments.MenuListFragment);
    }

    @Test
    public void phoneScreenBuildsItsMenuBeforeThePlayerServiceIsUp() {
        // Drops the service reference and the screens kept in statics by earlier tests, so this
        // test really sees no player service.
        Host.clearStatics();
        storeSession();
        // the menu is built while the screen comes up, before the service that it started is created
        MyMediaActivity main = Robolectric.buildActivity(MyMediaActivity.class).setup().get();
        // Runs the work the screen posted during setup before the test checks that the activity is
        // not finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletScreenBuildsItsMenuBeforeThePlayerServiceIsUp() {
        Host.clearStatics();
        storeSession();
        MyBigMediaActivity main = Robolectric.buildActivity(MyBigMediaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }
}
