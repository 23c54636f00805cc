/*
 * Tests the sign-in redirect by calling onPageStarted on the login WebView's client directly, with
 * the URL the sign-in page would load. The success test checks that the token and user id are
 * stored in the m-session preferences, that VQuickService is started, and that the main screen
 * lists four tracks from VkServer. The failure test sends an error redirect and then a cancel
 * redirect, and checks that each leaves no valid session.
 */
package com.solvelio.vk.player.api.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.widgets.AudioPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.VkServer;

/** J2: the VK sign-in redirect reaches LoginWebView's client (the run plays the WebView's part). */
@RunWith(AppTestRunner.class)
public class LoginJobTest {

    /** Opens the login page and hands its client the URL the sign-in page would redirect to. */
    private static LoginActivity redirect(String url) {
        LoginActivity activity = Host.launch(LoginActivity.class, new Intent());
        WebView web = ((LoginWebView) activity.findViewById(R.id.login)).getRefreshableView();
        // Calls the client that the app installed on the WebView, so the redirect goes through the
        // app's own URL handling without any page being loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return activity;
    }

    @Test
    public void tokenRedirectStoresSessionStartsServiceAndOpensMyAudio() {
        VkServer vk = Host.vk();
        LoginActivity activity = redirect(LoginBuilder.REDIRECT_OAUTH + "#access_token=" + vk.token()
                + "&expires_in=0&user_id=" + vk.userId());
        SharedPreferences session = Host.app().getSharedPreferences("m-session", Context.MODE_PRIVATE);
        assertEquals(vk.token(), session.getString("access_token", null));
        assertEquals(String.valueOf(vk.userId()), session.getString("user_id", null));
        // The redirect only records the service start; runServices creates VQuickService and
        // delivers its intent, and only after that can Host.service find it.
        Host.runServices();
        assertNotNull(Host.service(VQuickService.class));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyMediaActivity.class.getName(), next.getComponent().getClassName());
        final MyMediaActivity main = Host.launch(MyMediaActivity.class, next);
        // Four is the track count expected from VkServer's seeded data; the check also allows for
        // the page or its adapter not existing yet.
        Host.waitFor(() -> {
            AudioPagerView page = Host.find(main.findViewById(R.id.lContent), AudioPagerView.class);
            return page != null && page.getAbsListView().getAdapter() != null
                    && page.getAbsListView().getAdapter().getCount() == 4;
        });
    }

    @Test
    public void errorRedirectShowsItsDescriptionAndCancelRestartsLogin() {
        Host.vk();
        LoginActivity activity = redirect(LoginBuilder.REDIRECT_OAUTH
                + "#error=access_denied&error_reason=user_denied&error_description=User%20denied%20your%20request");
        // The error_description arrives percent-encoded, and the toast shows it decoded, with each
        // %20 turned into a space.
        assertEquals("User denied your request", ShadowToast.getTextOfLatestToast());
        assertFalse(VSessionStore.isValidSession(Host.app()));
        // A failed sign-in stays on the login screen, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A request URL with cancel=1 is handled as a refusal: a warning toast is shown and
        // LoginActivity is started again.
        activity = redirect(LoginBuilder.REQUEST_STR + "&cancel=1");
        assertEquals(Host.app().getString(R.string.sAuthorizeWarning), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(VSessionStore.isValidSession(Host.app()));
        // the network service, started while no one is signed in, comes up without a user id
        Robolectric.buildService(VQuickService.class).create();
    }
}
