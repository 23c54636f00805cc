package com.solvelio.vk.player.views.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;

import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.VkServer;

/** Test steps shared by the audio job tests (J4, J5, J6, J11, J13): the screens as the user reaches them. */
public final class MediaScreens {
    private MediaScreens() {
    }

    private static VkServer sVk;
    private static ActivityController<MyMediaActivity> sScreen;

    /** The VK stand-in of this test (Host.vk() would load its seed again). */
    public static VkServer vk() {
        return sVk;
    }

    /**
     * Signs in to the VK stand-in, lets the player prepare any track, and opens the main screen
     * (again, in the same test, after leave()).
     */
    public static MyMediaActivity start() {
        sVk = Host.signIn();
        Host.clearStatics();
        // the device has room for downloads (StatFs reports nothing free unless told)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        MyMediaActivity.setActiveItem(-1);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // as Host.launch, keeping the controller so that the user can leave the app
        sScreen = Robolectric.buildActivity(MyMediaActivity.class, new Intent()).create();
        Host.runServices();
        sScreen.start().postCreate(null).resume().visible();
        Host.waitFor(() -> true);
        return sScreen.get();
    }

    /** The user leaves the main screen (it is paused, stopped and destroyed). */
    public static void leave() {
        sScreen.pause().stop().destroy();
        Host.waitFor(() -> true);
    }

    /**
     * Another request's finish reaches the service's latest receiver, here the section's, while the
     * section's own request is still under way.
     */
    public static void otherRequestFinishes() {
        ResultReceiver latest = ReflectionHelpers.getField(Host.service(VQuickService.class), "mReceiver");
        latest.send(VQuickService.STATUS_FINISHED, null);
        Host.waitFor(() -> true);
    }

    /** The section's page of this type, once the section has built its pages. */
    public static <T extends View> T page(Fragment section, Class<T> type) {
        Host.waitFor(() -> Host.find(section.getView(), type) != null);
        return Host.find(section.getView(), type);
    }

    /** The row (cell) at the position as the list shows it, scrolled to it when out of sight. */
    public static View row(AbsListView list, int position) {
        for (int i = 0; i < 2; i++) {
            layout(list, list.getWidth() > 0 ? list.getWidth() : 480, list.getHeight() > 0 ? list.getHeight() : 800);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row != null && row.getBottom() <= list.getHeight())
                return row;
            list.setSelection(position);
        }
        return null;
    }

    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Long-presses the row and taps the action with this title in the popup that opens. */
    public static void longPressAndChoose(AbsListView list, int position, String action) {
        row(list, position).performLongClick();
        Host.choose(action);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
