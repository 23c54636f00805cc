/*
 * Covers the help, about and rate entries of the main screen's menu and the rate prompt shown
 * after long use. A menu item is fired by calling onOptionsItemSelected with a wrapped
 * RoboMenuItem and then idling the main looper. The test then reads the next started activity, the
 * about dialog fragment or the latest toast. The prompt tests store an uptime of 100000 in the
 * crashes preferences before launch, then find the prompt by type among Robolectric's shown
 * dialogs.
 */
package com.solvelio.vk.player.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.views.activities.HelpActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J30: help, about (the app's version), rate and feedback, from the main screen. */
@RunWith(AppTestRunner.class)
public class HelpRateJobTest {

    @Before
    public void setUp() {
        Host.signIn();
        Host.clearStatics();
    }

    @Test
    public void menuOpensHelpAboutAndTheStorePage() {
        // The help activity is launched from the intent the menu started, and its whole visible
        // text must include the help string.
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        menu(main, R.id.actionHelp);
        HelpActivity help = Host.launch(HelpActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(shadowOf(help.getWindow().getDecorView()).innerText().contains(help.getString(R.string.sHelpText)));

        menu(main, R.id.actionAbout);
        // The about dialog is a DialogFragment found under the tag tagAboutDialog; its two fields
        // carry the labels and values asserted next.
        Dialog about = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tagAboutDialog")).getDialog();
        assertEquals("VersionCode: 1.0", ((TextView) about.findViewById(R.id.txt_version_code)).getText().toString());
        assertEquals("Build: 1", ((TextView) about.findViewById(R.id.txt_version_build)).getText().toString());

        menu(main, R.id.actionRate);
        // Rate starts an activity whose data is the store details address for the app's package.
        assertEquals("market://details?id=com.solvelio.vk.player", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void longUseBringsTheRatePromptWhoseFeedbackFormRefusesAnEmptyMessage() {
        // An uptime of 100000 stored before launch makes the rate prompt appear when the screen
        // starts.
        Host.app().getSharedPreferences("crashes", Context.MODE_PRIVATE).edit().putLong("uptime", 100000L).commit();
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        Dialog rate = shown(RateDialog.class);
        // Choosing feedback closes the prompt and stores never_show as true.
        rate.findViewById(R.id.rButtonFeedback).performClick();
        idle();
        assertFalse(rate.isShowing());
        assertTrue(Host.app().getSharedPreferences("crashes", Context.MODE_PRIVATE).getBoolean("never_show", false));

        Dialog feedback = shown(RateFeedback.class);
        // Sending with an empty field only shows a toast and keeps the form open.
        feedback.findViewById(R.id.rFeedbackSendButton).performClick();
        idle();
        assertEquals(main.getString(R.string.sEmptyFeedback), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        ((EditText) feedback.findViewById(R.id.rFeedbackText)).setText("Works well");
        feedback.findViewById(R.id.rFeedbackSendButton).performClick();
        idle();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, and its
        // text is the typed message.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(feedback.isShowing());
    }

    @Test
    public void rateWithoutAnAppStoreSaysSo() {
        // With checkActivities on, starting an activity that nothing resolves throws, so the store
        // intent fails as it would with no store app installed.
        shadowOf(Host.app()).checkActivities(true);
        Host.app().getSharedPreferences("crashes", Context.MODE_PRIVATE).edit().putLong("uptime", 100000L).commit();
        MyMediaActivity main = Host.launch(MyMediaActivity.class, new Intent());
        Dialog rate = shown(RateDialog.class);
        rate.findViewById(R.id.rButtonRate).performClick();
        idle();
        assertFalse(rate.isShowing());
        assertEquals(main.getString(R.string.sNoStoreClient), ShadowToast.getTextOfLatestToast());
        // Clears the toasts so the last check proves the menu path shows its own message.
        ShadowToast.reset();
        menu(main, R.id.actionRate);
        assertEquals(main.getString(R.string.sNoStoreClient), ShadowToast.getTextOfLatestToast());
    }

    private static void menu(MyMediaActivity activity, int id) {
        // The item is wrapped the same way the menu framework passes it, then pending work is run.
        activity.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
        idle();
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        // Returns the first shown dialog of the type that is still showing; if none is found, the
        // test fails with an AssertionError.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d) && d.isShowing())
                return d;
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as clicks, dialog dismissals and started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
