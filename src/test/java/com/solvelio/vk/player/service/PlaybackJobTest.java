/*
 * Drives the player end to end under Robolectric. Each test launches the app through Playback,
 * taps a row of "my audio", then works the player with taps, seek-bar events, system broadcasts,
 * media keys, injected MediaPlayer errors or the home-screen widget. After each step it checks the
 * service, its notification or the shown track name. Taps go through Playback.click, so queued
 * main-looper work and started services run before any assertion. The class config installs
 * Playback.ProviderWidgets, so widget updates sent per provider reach the placed widget's views.
 */
package com.solvelio.vk.player.service;

import static com.solvelio.vk.player.service.Playback.click;
import static com.solvelio.vk.player.service.Playback.play;
import static com.solvelio.vk.player.service.Playback.service;
import static com.solvelio.vk.player.service.Playback.settle;
import static com.solvelio.vk.player.service.Playback.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.widgets.PlayerWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;

/** J19: a list played from a row, the player's controls, system events, errors, saved state. */
@RunWith(AppTestRunner.class)
@Config(shadows = Playback.ProviderWidgets.class)
public class PlaybackJobTest {

    @Test
    public void aRowPlaysItsListAndTheSmallPlayerControlsIt() {
        // The generic launch returns the main screen already typed as MyMediaActivity.
        MyMediaActivity main = Playback.launch();
        View player = Playback.pane(main, R.id.playerFragment);
        play(main, 1);
        // The small player shows artist and title joined by a hyphen; row 1 is Harbour Rain by
        // Northern Lines.
        assertEquals("Northern Lines-Harbour Rain", text(player, R.id.txtName));
        // The foreground notification carries title and artist as separate extras rather than the
        // joined form.
        Notification shown = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Harbour Rain", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Northern Lines", shown.extras.getString(Notification.EXTRA_TEXT));

        // btnPlay toggles: the first tap pauses and the second resumes.
        click(player.findViewById(R.id.btnPlay));
        assertFalse(service().isPlaying());
        click(player.findViewById(R.id.btnPlay));
        assertTrue(service().isPlaying());
        // Next from row 1 moves to row 2, and the two Previous taps below step back through row 1
        // to row 0.
        click(player.findViewById(R.id.btnNext));
        assertEquals("Paper Maps-Long Road", text(player, R.id.txtName));
        click(player.findViewById(R.id.btnPrevious));
        click(player.findViewById(R.id.btnPrevious));
        assertEquals("Northern Lines-First Light", text(player, R.id.txtName));

        // the bar is in per mille of the track: its middle is 100 s, a second later 101 s
        SeekBar bar = (SeekBar) player.findViewById(R.id.songProgressBar);
        bar.setProgress(500);
        // Setting the progress alone is not a finished drag, so the listener's stop-tracking call
        // that ends a drag is made by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one more second of playback the position is 101 s, and 101000 / 200000 × 1000 =
        // 505 per mille.
        assertEquals(505, bar.getProgress());
        assertEquals("1:41", text(player, R.id.songCurrentProgress));

        click(player.findViewById(R.id.btnRepeat));
        click(player.findViewById(R.id.btnShuffle));
        // Repeat shows up as looping on the MediaPlayer itself, while shuffle is a flag on the
        // wrapper.
        assertTrue(service().getPlayerWrapper().getMediaPlayer().isLooping());
        assertTrue(service().getPlayerWrapper().isShuffle());
        // shuffle turned on while the list plays: Previous steps back and keeps the whole list
        click(player.findViewById(R.id.btnNext));
        click(player.findViewById(R.id.btnNext));
        click(player.findViewById(R.id.btnPrevious));
        // After Next, Next, Previous with shuffle on, the playlist still holds all four songs of
        // "my audio".
        assertEquals(4, service().getPlayerWrapper().getPlaylistManagerSongs().size());
    }

    @Test
    public void focusLossHeadsetUnplugAndMediaButtonsReachThePlayer() {
        MyMediaActivity main = Playback.launch();
        View player = Playback.pane(main, R.id.playerFragment);
        play(main, 0);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener the app registered is called directly with a permanent loss, which
        // must pause playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service().isPlaying());
        // A play/pause key while paused by focus loss resumes playback.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service().isPlaying());

        // A headset-plug broadcast with state 0 means unplugged; it is delivered by the settle
        // call that follows.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        settle();
        assertFalse(service().isPlaying());
        // While paused, the play button is in its checked state.
        assertTrue(((CompoundButton) player.findViewById(R.id.btnPlay)).isChecked());

        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Media Next from row 0 reaches row 1, and Media Previous returns to row 0, the same as
        // the on-screen buttons.
        assertEquals("Northern Lines-Harbour Rain", text(player, R.id.txtName));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Northern Lines-First Light", text(player, R.id.txtName));
    }

    @Test
    public void anExpiredTrackUrlIsReloadedOnceAndPlays() {
        MyMediaActivity main = Playback.launch();
        View player = Playback.pane(main, R.id.playerFragment);
        // Track 3001's first open fails with an I/O error. The counter goes 1 → 0, so the open
        // after the reload succeeds.
        Playback.fail(3001, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, 1);
        play(main, 0);
        assertEquals("Northern Lines-First Light", text(player, R.id.txtName));
        // The recovery reloads the track's URL through audio.getById exactly once.
        assertEquals(1, Collections.frequency(Playback.vk.calls(), "audio.getById"));
    }

    @Test
    public void tracksWhoseSourceKeepsFailingAreSkipped() {
        MyMediaActivity main = Playback.launch();
        View player = Playback.pane(main, R.id.playerFragment);
        // the first still fails once reloaded, the second cannot be played at all
        Playback.fail(3001, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, 2);
        // Track 3002 fails once as unsupported and is skipped without another reload, since
        // getById is still called only once in total.
        Playback.fail(3002, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 1);
        play(main, 0);
        // Both failing tracks are passed over, so playback lands on row 2.
        assertEquals("Paper Maps-Long Road", text(player, R.id.txtName));
        assertEquals(1, Collections.frequency(Playback.vk.calls(), "audio.getById"));
    }

    @Test
    public void theListSavedOnExitIsRestoredByTheWidgetsPlay() {
        MyMediaActivity main = Playback.launch();
        play(main, 1);
        // Exit from the options menu saves the current list (row 1 playing) before the services
        // stop.
        main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.actionExit)));
        Host.stopServices();
        // After the services stop, no player service instance is left.
        assertNull(service());
        // the media keys go to the player no longer; a press starts it again, without a crash
        assertNull(ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
                MediaSession.class.getClassLoader(), "android.media.session.MediaSessionLegacyHelper", "getHelper",
                ClassParameter.from(Context.class, main)), "getSession", ClassParameter.from(PendingIntent.class,
                PendingIntent.getBroadcast(main, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(
                new ComponentName(main, AudioService.RemoteControlReceiver.class)), PendingIntent.FLAG_IMMUTABLE))));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

        // The widget is placed only after exit, so it can only show what was saved on exit.
        AppWidgetManager widgets = AppWidgetManager.getInstance(main);
        int id = shadowOf(widgets).createWidget(PlayerWidget.class, R.layout.widget_layout);
        settle();
        View widget = shadowOf(widgets).getViewFor(id);
        // The widget shows the track that was playing at exit, not row 0.
        assertEquals("Northern Lines-Harbour Rain", text(widget, R.id.trackName));
        click(widget.findViewById(R.id.btPlay));
        // The widget's play button starts the service again, so the test waits for it to exist and
        // to play.
        Host.waitFor(() -> service() != null && service().isPlaying());
        assertEquals("Harbour Rain", service().getCurrentTrack().getTrackTitle());
        // The whole four-song list is restored, not just the single track.
        assertEquals(4, service().getPlayerWrapper().getPlaylistManagerSongs().size());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theBigPlayerControlsThePlayerOnTablets() {
        // the info pane's artist photos and bio come from Last.fm, which this test leaves out
        Host.app().getSharedPreferences("addtional_settings", 0).edit().putBoolean("download_covers", false)
                .putBoolean("download_info", false).commit();
        Activity main = Playback.launch();
        View player = Playback.pane(main, R.id.playerFragment);
        play(main, 0);
        click(player.findViewById(R.id.btnNext));
        // On tablets the info pane follows the current track's title after Next and Previous.
        assertEquals("Harbour Rain", text(Playback.pane(main, R.id.infoView), R.id.txtTitle));
        click(player.findViewById(R.id.btnPrevious));
        assertEquals("First Light", text(Playback.pane(main, R.id.infoView), R.id.txtTitle));
        click(player.findViewById(R.id.btnPlay));
        assertFalse(service().isPlaying());
        SeekBar bar = (SeekBar) player.findViewById(R.id.songProgressBar);
        // 250 per mille of a 200 s track is 50 s, shown as "0:50".
        bar.setProgress(250);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("0:50", text(player, R.id.songCurrentProgress));
        click(player.findViewById(R.id.btnPlay));
        // The seek made while paused holds after resuming: DURATION / 4 = 50000 ms.
        assertEquals(Playback.DURATION / 4, service().getPlayerWrapper().getMediaPlayer().getCurrentPosition());
        click(player.findViewById(R.id.btnRepeat));
        click(player.findViewById(R.id.btnShuffle));
        assertTrue(service().getPlayerWrapper().getMediaPlayer().isLooping());
        assertTrue(service().getPlayerWrapper().isShuffle());
    }

    /**
     * Sends a key-down media-button intent as an ordered broadcast, as the system does, then
     * settles so the receiver and the service act on it.
     */
    private static void mediaButton(int key) {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, key));
        Host.app().sendOrderedBroadcast(press, null);
        settle();
    }
}
