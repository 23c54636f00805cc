package com.solvelio.vk.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.cloud.CloudStorageProvider;
import com.solvelio.vk.player.core.cache.DeviceMediaDataProvider;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.views.activities.MyBigMediaActivity;
import com.solvelio.vk.player.views.activities.MyMediaActivity;
import com.solvelio.vk.player.views.helpers.NavigationHelper;
import com.solvelio.vk.player.views.helpers.SyncDownloadedAudios;
import com.solvelio.vk.player.views.helpers.SyncDownloadedVideos;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import standin.VkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Plays Android's part that Robolectric leaves out: services that the app starts are recorded by
 * Robolectric, and here they are handed to the real service objects, as the system would. Also the
 * steps the tests share: a fresh process, starting the app, opening a section, finding what it shows.
 */
public final class Host {
    private static final Map<String, Service> sServices = new HashMap<String, Service>();
    private static Application sOwner;
    private static Application sCleared;
    private static int sStartId;

    private Host() {
    }

    private static VkServer sVk;

    /**
     * The VK stand-in, started once per test JVM (before VCore reads its address) and reset to
     * its seed on every later call.
     */
    public static VkServer vk() {
        if (sVk == null) {
            sVk = VkServer.start();
            System.setProperty("vk.api.uri", sVk.apiUri());
        } else {
            sVk.reset();
        }
        return sVk;
    }

    /** Starts the VK stand-in and stores the session of its user. */
    public static VkServer signIn() {
        VkServer vk = vk();
        storeSession(vk.token(), vk.userId());
        return vk;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void storeSession(String token, long userId) {
        app().getSharedPreferences("m-session", Context.MODE_PRIVATE).edit()
                .putString("access_token", token).putString("user_id", String.valueOf(userId)).commit();
    }

    /** Starts, once each, the services that were asked for, and hands every start intent over. */
    public static void runServices() {
        if (sOwner != app()) {
            sServices.clear();
            sOwner = app();
        }
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            Service service = sServices.get(component.getClassName());
            try {
                if (service == null) {
                    Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                    service = Robolectric.buildService(type, intent).create().get();
                    sServices.put(component.getClassName(), service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.onStartCommand(intent, 0, ++sStartId);
        }
    }

    public static <T extends Service> T service(Class<T> type) {
        return type.cast(sServices.get(type.getName()));
    }

    /** Android's part of stopService: each running service that the app stopped is destroyed. */
    public static void stopServices() {
        Intent stopped;
        while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
            Service service = sServices.remove(stopped.getComponent().getClassName());
            if (service != null)
                service.onDestroy();
        }
    }

    /**
     * Runs the main looper and the started services until the condition holds (90 s at most: on a slow
     * machine a class's first use can cost seconds).
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 90000;
        try {
            while (true) {
                runServices();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until no background task runs or waits to run, then lets the main thread take their results. */
    public static void waitForBackground() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        waitFor(() -> true);
    }

    /** Creates an activity, lets the services it starts come up, then shows it. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        runServices();
        controller.start().postCreate(null).resume().visible();
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * A new process, once each test (each test has a new application): forgets what the app keeps in
     * statics between tests of one class (player service, saved and device media, cloud helpers,
     * navigation, the active menu item and the main screen).
     */
    public static void clearStatics() {
        if (sCleared == app())
            return;
        sCleared = app();
        ReflectionHelpers.setStaticField(AudioService.class, "mAudioService", null);
        ReflectionHelpers.setStaticField(LocalDataProvider.class, "ourInstance", null);
        // made anew: the sync helpers keep the LocalDataProvider they were made with
        for (Class<?> type : new Class<?>[] {SyncDownloadedAudios.class, SyncDownloadedVideos.class, DeviceMediaDataProvider.class})
            ReflectionHelpers.setStaticField(type, "ourInstance", ReflectionHelpers.callConstructor(type));
        ReflectionHelpers.setStaticField(CloudStorageProvider.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(NavigationHelper.class, "fragmentStack", new Stack<Object>());
        NavigationHelper.topFragment = null;
        MyMediaActivity.setActiveItem(-1);
        MyMediaActivity.mMyMediaActivity = null;
        MyBigMediaActivity.mMyBigMediaActivity = null;
    }

    /** Starts the app from its launcher, as the user does: the login screen opens the main screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startApp() {
        clearStatics();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        Intent main = shadowOf(login).getNextStartedActivity();
        try {
            return launch((Class<T>) Class.forName(main.getComponent().getClassName()), main);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the menu row (the drawer on phones, the menu list on tablets) and waits until its section shows. */
    public static <T extends Fragment> T openSection(FragmentActivity activity, int row, Class<T> type) {
        ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        if (menu == null)
            menu = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.lMenu)).getListView();
        menu.performItemClick(null, row, row);
        waitFor(() -> type.isInstance(visibleSection(activity)));
        return type.cast(visibleSection(activity));
    }

    /** The section shown in the content pane. */
    public static Fragment visibleSection(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f != null && f.isVisible() && f.getId() == R.id.lContent)
                return f;
        return null;
    }

    public static <T> T find(View v, Class<T> type) {
        return find(v, type, found -> true);
    }

    /** The first view of the type under v that also passes the test (depth first). */
    public static <T> T find(View v, Class<T> type, Predicate<T> test) {
        if (type.isInstance(v) && test.test(type.cast(v)))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), type, test);
                if (r != null)
                    return r;
            }
        return null;
    }

    /** The texts of the TextView textId in each row the list's adapter makes (rows without it left out). */
    public static List<String> texts(AbsListView list, int textId) {
        List<String> r = new ArrayList<String>();
        if (list == null || list.getAdapter() == null)
            return r;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(textId) != null)
                r.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return r;
    }

    /** The items of the popup on screen (the quick actions of a long press). */
    public static List<TextView> popupItems() {
        List<TextView> r = new ArrayList<TextView>();
        ViewGroup items = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++)
            r.add((TextView) items.getChildAt(i));
        return r;
    }

    /** Taps the item with this title in the popup on screen. */
    public static void choose(String action) {
        for (TextView item : popupItems())
            if (item.getText().toString().equals(action)) {
                item.performClick();
                return;
            }
        throw new AssertionError("no action " + action);
    }

    /** Presses the button (DialogInterface.BUTTON_...) of the dialog on screen. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player plays the track with this title. */
    public static boolean playing(String title) {
        AudioService service = AudioService.getAudioPlayerService();
        return service != null && service.getCurrentTrack() != null
                && title.equals(service.getCurrentTrack().getTrackTitle()) && service.isPlaying();
    }

    /** Writes the file, making its folders. */
    public static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
