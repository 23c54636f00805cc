/*
 * Checks two broadcasts the main screen reacts to. After a locale change the main screen finishes
 * and starts the login screen with the exit flag. When connectivity comes back, the "media"
 * section retries a load that was cut off. Each broadcast is followed by idling the main looper so
 * that receivers run before the checks.
 */
package com.solvelio.vk.player.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.views.widgets.AudioPagerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J32: a locale change exits the app; when the connection comes back the open online section loads again. */
@RunWith(AppTestRunner.class)
public class LocaleConnectivityJobTest {
    @Before
    public void setUp() {
        Host.signIn();
        Host.clearStatics();
    }

    @Test
    public void localeChangeExitsTheApp() {
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("exit", false));
    }

    @Test
    public void myAudioThatCouldNotLoadIsLoadedWhenTheConnectionReturns() {
        // The activity is created, the services run, and only then is it started and shown, so the
        // section's first request is made while the services are up.
        ActivityController<MyMediaActivity> screen = Robolectric.buildActivity(MyMediaActivity.class, new Intent()).create();
        Host.runServices();
        screen.start().postCreate(null).resume().visible();
        // the connection drops as "my audio" asks for its tracks: the request never reaches VK
        shadowOf(Host.app()).clearStartedServices();
        // connectivity(true) reports that the connection is gone and connectivity(false) reports
        // it back; the test then waits until the pager's list shows four rows.
        connectivity(true);
        final Fragment media = screen.get().getSupportFragmentManager().findFragmentByTag("media");
        connectivity(false);
        Host.waitFor(() -> Host.find(media.getView(), AudioPagerView.class) != null
                && Host.find(media.getView(), AudioPagerView.class).getAbsListView().getAdapter().getCount() == 4);
    }

    /**
     * The flag is sent as EXTRA_NO_CONNECTIVITY, so true means the connection is lost.
     */
    private static void connectivity(boolean lost) {
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
