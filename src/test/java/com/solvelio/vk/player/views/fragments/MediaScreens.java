package com.solvelio.vk.player.views.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.helpers.NavigationHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.VkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/** Test steps shared by the audio job tests (J4, J5, J6, J11, J13): the screens as the user reaches them. */
public final class MediaScreens {
    private MediaScreens() {
    }

    private static VkServer sVk;
    private static Object sApp;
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
        if (sApp != Host.app()) {
            // each test starts the app afresh; it keeps these in statics: no saved tracks, no
            // player, no navigation history
            sApp = Host.app();
            ReflectionHelpers.setStaticField(LocalDataProvider.class, "ourInstance", null);
            ReflectionHelpers.setStaticField(AudioService.class, "mAudioService", null);
            ReflectionHelpers.setStaticField(NavigationHelper.class, "fragmentStack", new Stack<Object>());
            NavigationHelper.topFragment = null;
        }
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

    /** Chooses the drawer row and waits until its section is shown. */
    public static Fragment openSection(MyMediaActivity activity, int row, Class<? extends Fragment> type) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        Host.waitFor(() -> type.isInstance(visible(activity)));
        return visible(activity);
    }

    /** The section's page of this type, once the section has built its pages. */
    public static <T extends View> T page(Fragment section, Class<T> type) {
        Host.waitFor(() -> find(section.getView(), type) != null);
        return find(section.getView(), type);
    }

    public static Fragment visible(MyMediaActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f != null && f.isVisible() && f.getId() == R.id.lContent)
                return f;
        return null;
    }

    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), type);
                if (r != null)
                    return r;
            }
        return null;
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
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        for (TextView item : popupItems(popup))
            if (item.getText().toString().equals(action)) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no action " + action);
    }

    public static List<TextView> popupItems(PopupWindow popup) {
        List<TextView> r = new ArrayList<TextView>();
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++)
            r.add((TextView) items.getChildAt(i));
        return r;
    }

    /** Presses the button (DialogInterface.BUTTON_...) of the dialog on screen. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the view with this id in each row the list's adapter makes now. */
    public static List<String> texts(AbsListView list, int id) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return r;
    }
}
