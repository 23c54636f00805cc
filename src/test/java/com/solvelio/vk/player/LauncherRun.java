/*
 * Drives the app once from its launcher entry to the first page of "My audio" and prints what each
 * screen shows to standard output, without asserting anything. It resolves the launcher activity
 * from the package manager, loads the sign-in page, and feeds the WebView client the redirect that
 * carries VkServer's token. It then launches the main screen that login started. Host.waitFor runs
 * the looper and services until the audio list has rows, and print and texts flatten each adapter
 * row into one line of visible text.
 */
package com.solvelio.vk.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.vk.player.api.auth.LoginWebView;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.VkServer;

/**
 * Not a test: starts the program from the launcher, signs in through the VK stand-in and prints
 * what the screens show (README: `mvn -B -q test -Dtest=LauncherRun`).
 */
@RunWith(AppTestRunner.class)
public class LauncherRun {

    @Test
    public void run() throws Exception {
        // Comes before any activity is launched, because the server address has to be set before
        // the app first reads it.
        VkServer vk = Host.vk();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        // Resolves the activity that the manifest marks as the launcher, so the run starts where a
        // user's tap would rather than at a fixed class.
        ResolveInfo info = Host.app().getPackageManager().resolveActivity(launcher, 0);
        Activity login = Host.launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher);
        LoginWebView web = (LoginWebView) login.findViewById(R.id.login);
        System.out.println("== " + login.getClass().getSimpleName() + ": sign-in page "
                + shadowOf(web.getRefreshableView()).getLastLoadedUrl());

        // the stand-in sign-in page redirects with the user's token
        ((LoginWebView.VkClient) shadowOf(web.getRefreshableView()).getWebViewClient()).onPageStarted(
                web.getRefreshableView(), "https://oauth.vk.com/blank.html#access_token=" + vk.token()
                        + "&expires_in=0&user_id=" + vk.userId(), null);
        // The sign-in step only recorded a start of the main screen; launching that recorded
        // intent plays Android's part.
        final MyMediaActivity main = Host.launch(MyMediaActivity.class, shadowOf(login).getNextStartedActivity());
        System.out.println("== " + main.getClass().getSimpleName() + ": " + main.getSupportActionBar().getTitle());
        print("menu", ((ListView) main.findViewById(R.id.left_drawer)).getAdapter());
        // Rows arrive from background work, so the wait covers both the list not existing yet and
        // the list being empty.
        Host.waitFor(() -> audioList(main) != null && audioList(main).getAdapter().getCount() > 0);
        print("my audio", audioList(main).getAdapter());
    }

    /** The first list in the content pane that has rows: "My audio", the first page. */
    private static ListView audioList(MyMediaActivity main) {
        return Host.find(main.findViewById(R.id.lContent), ListView.class,
                list -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    private static void print(String title, ListAdapter adapter) {
        System.out.println("-- " + title);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is made fresh, with no view to reuse and no parent.
            android.view.View row = adapter.getView(i, null, null);
            System.out.println("   " + texts(row));
        }
    }

    /**
     * Joins visible texts depth first with " | ". A hidden view gives an empty string, and empty
     * child texts are skipped so no separator is doubled; for example, a row holding a title, a
     * hidden icon and an artist gives "title | artist".
     */
    private static String texts(android.view.View view) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }
}
