package com.solvelio.vk.player.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.widgets.AudioPagerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import standin.VkServer;

import java.util.HashMap;
import java.util.Map;

/** Steps shared by the playback job tests (J19, J20, J23, J25): the player as the user reaches it. */
public final class Playback {
    /** Every track lasts 200 s here. */
    public static final int DURATION = 200000;
    private static final Map<DataSource, int[]> FAILING = new HashMap<DataSource, int[]>();
    public static VkServer vk;

    private Playback() {
    }

    /** The home screen applies an update sent for a provider to each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Signs in and starts the app from its launcher, as the user does; returns the main screen. */
    public static <T extends Activity> T launch() {
        vk = Host.signIn();
        FAILING.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int[] fail = FAILING.get(source);
            if (fail == null || fail[2]-- <= 0)
                return new MediaInfo(DURATION, 0);
            // a source that cannot be opened: preparing ends in the player's error
            MediaPlayer player = service().getPlayerWrapper().getMediaPlayer();
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(player).invokeErrorListener(fail[0], fail[1]));
            return new MediaInfo(DURATION, -1);
        });
        T shown = Host.startApp();
        Host.openSection((FragmentActivity) shown, 0, MediaFragment.class); // "my audio" from the menu
        settle();
        return shown;
    }

    /** The next `times` opens of the signed-in user's track `aid` end in a MediaPlayer error. */
    public static void fail(long aid, int what, int extra, int times) {
        String url = vk.apiUri().replace("/method/", "/media/audio/") + vk.userId() + "_" + aid + ".mp3";
        FAILING.put(DataSource.toDataSource(url), new int[] {what, extra, times});
    }

    /** Taps row `row` of "my audio" and waits until its track plays. */
    public static void play(Activity main, int row) {
        Host.waitFor(() -> list(main) != null && list(main).getAdapter().getCount() > row);
        ListView list = list(main);
        list.getAdapter().getView(row, null, list).performClick();
        Host.waitFor(() -> service().isPlaying());
    }

    public static AudioService service() {
        return AudioService.getAudioPlayerService();
    }

    /** Taps a view, hands what it started to the services and lets the player react. */
    public static void click(View view) {
        view.performClick();
        settle();
    }

    /** Delivers what is queued (broadcasts, replies), hands started services over, lets them react. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player fragment's view (R.id.playerFragment), or with `R.id.infoView` the track info pane. */
    public static View pane(Activity main, int id) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(id).getView();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity main) {
        AudioPagerView page = Host.find(main.findViewById(R.id.lContent), AudioPagerView.class);
        return page == null ? null : page.getAbsListView();
    }
}
