package com.solvelio.vk.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import standin.VkServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part that Robolectric leaves out: services that the app starts are recorded by
 * Robolectric, and here they are handed to the real service objects, as the system would.
 */
public final class Host {
    private static final Map<String, Service> sServices = new HashMap<String, Service>();
    private static Application sOwner;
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

    /** Runs the main looper and the started services until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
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

    /** Creates an activity, lets the services it starts come up, then shows it. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        runServices();
        controller.start().postCreate(null).resume().visible();
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
