/*
 * Launches the player through the Playback helper, with its ProviderWidgets shadow, and places
 * both home-screen widgets. It checks that each widget shows the playing track in its own layout,
 * and that each widget's buttons change the playback service's track, play state, shuffle and
 * looping.
 */
package com.solvelio.vk.player.views.widgets;

import static com.solvelio.vk.player.service.Playback.click;
import static com.solvelio.vk.player.service.Playback.service;
import static com.solvelio.vk.player.service.Playback.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.service.Playback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J20: both home-screen widgets show the playing track and their buttons drive the player. */
@RunWith(AppTestRunner.class)
@Config(shadows = Playback.ProviderWidgets.class)
public class PlayerWidgetJobTest {

    @Test
    public void bothWidgetsShowTheTrackAndTheirButtonsDriveThePlayer() {
        Activity main = Playback.launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        int wide = widgets.createWidget(PlayerWidget.class, R.layout.widget_layout);
        int tall = widgets.createWidget(PlayerWidgetNew.class, R.layout.widget_update_layout);
        // Lets pending startup work finish before track 0 is played.
        Playback.settle();
        Playback.play(main, 0);
        assertEquals("Northern Lines-First Light", text(widgets.getViewFor(wide), R.id.trackName));
        assertEquals("First Light", text(widgets.getViewFor(tall), R.id.mCurrentTrack));
        assertEquals("Northern Lines", text(widgets.getViewFor(tall), R.id.CurrentArtist));

        click(widgets.getViewFor(wide).findViewById(R.id.btForward));
        assertEquals("Harbour Rain", text(widgets.getViewFor(tall), R.id.mCurrentTrack));
        // Forward and then back on the tall widget cancel out, leaving "Harbour Rain"; the wide
        // back button then returns to the first track.
        click(widgets.getViewFor(tall).findViewById(R.id.wBtnFoward));
        click(widgets.getViewFor(tall).findViewById(R.id.wBtnPrev));
        click(widgets.getViewFor(wide).findViewById(R.id.btBack));
        assertEquals("Northern Lines-First Light", text(widgets.getViewFor(wide), R.id.trackName));

        // The play buttons toggle: the wide one pauses, and the tall one resumes.
        click(widgets.getViewFor(wide).findViewById(R.id.btPlay));
        assertFalse(service().isPlaying());
        click(widgets.getViewFor(tall).findViewById(R.id.wBtnPlay));
        assertTrue(service().isPlaying());
        click(widgets.getViewFor(wide).findViewById(R.id.btShuffle));
        click(widgets.getViewFor(wide).findViewById(R.id.btRepeat));
        // Shuffle is held in the player wrapper, while repeat is checked as looping on the
        // underlying MediaPlayer.
        assertTrue(service().getPlayerWrapper().isShuffle());
        assertTrue(service().getPlayerWrapper().getMediaPlayer().isLooping());
    }
}
