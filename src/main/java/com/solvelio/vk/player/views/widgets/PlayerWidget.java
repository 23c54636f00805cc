/*
 * Player widget provider whose buttons broadcast back to this class. onReceive maps each button to
 * a service start: shuffle and repeat request the opposite of the flag saved in shared
 * preferences, and back, play and forward send a WIDGET action carrying a "waction" command.
 * Drawing is done by the nested WidgetUpdateService, which onUpdate starts with scope "all". The
 * service lets a running AudioService refresh the widget, or otherwise fills widget_layout from
 * the saved shuffle, repeat and track-name values.
 */
package com.solvelio.vk.player.views.widgets;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.service.AudioService;

public class PlayerWidget extends AppWidgetProvider{
    public static String TAG = "com.solvelio.vk.player.views.widgets.PlayerWidget";
    /**
     * The button intents built in updateInterface carry these actions, and onReceive compares
     * against the same constants.
     */
    public static final String ACTION_BACK = "ActionBack";
    public static final String ACTION_PLAY_PAUSE = "ActionPlayPause";
    public static final String ACTION_FORWARD = "ActionForward";
    public static final String ACTION_REPEAT = "ActionRepeat";
    public static final String ACTION_SHUFFLE = "ActionShuffle";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The service redraws all instances at once, so the ids passed in are not needed here.
        context.startService(new Intent(context, WidgetUpdateService.class)
                    .putExtra("scope", "all"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_SHUFFLE.equals(action)){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Requests the opposite of the saved flag: with nothing saved, the default false makes
            // the request shuffle=true. The preference is not changed here.
            boolean shuffleNext = !sp.getBoolean("dct_shuffle", false);
            context.startService(new Intent("com.solvelio.vk.player.intent.action.TURN_SHUFFLE").setPackage(context.getPackageName())
                    .putExtra("shuffle", shuffleNext));
        } else if (ACTION_BACK.equals(action)){
            // The three transport buttons differ only in the waction value sent with the shared
            // WIDGET action. setPackage restricts the implicit intent to this app.
            context.startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(context.getPackageName())
                    .putExtra("waction", "previous"));
        } else if (ACTION_PLAY_PAUSE.equals(action)){
            context.startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(context.getPackageName())
                    .putExtra("waction", "play"));
        } else if (ACTION_FORWARD.equals(action)){
            context.startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(context.getPackageName())
                    .putExtra("waction", "next"));
        } else if (ACTION_REPEAT.equals(action)){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean repeatNext = !sp.getBoolean("dct_repeat", false);
            context.startService(new Intent("com.solvelio.vk.player.intent.action.TURN_REPEAT").setPackage(context.getPackageName())
                    .putExtra("repeat", repeatNext));
        }

        // Called last so that the base class still dispatches standard widget broadcasts such as
        // the update that triggers onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Service that redraws the widget when started with a "scope" extra of "all" or "interface".
     */
    public static class WidgetUpdateService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Covers the null intent of a sticky restart. A missing or unrecognised scope draws
            // nothing.
            if (intent != null && intent.getStringExtra("scope")!=null){
                if ("all".equals(intent.getStringExtra("scope"))){
                    // The running audio service is asked to redraw with waction "update". Without
                    // it, only the saved preferences are drawn.
                    if (isAudioServiceRunning()){
                        startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(getPackageName())
                                    .putExtra("waction", "update"));
                    } else {
                        updateInterface(this);
                    }
                } else if ("interface".equals(intent.getStringExtra("scope"))){
                    updateInterface(this);
                }
            }
            // Sticky, so the system may restart the service after killing it, with a null intent.
            return START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        private void updateInterface(Context context){
            // Built from scratch on each call because updateAppWidget replaces the entire view, so
            // all images, texts and click handlers are set every time.
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (sp.getBoolean("dct_shuffle", false)){
                updateViews.setImageViewResource(R.id.btShuffle, R.drawable.wid_btn_shuffle_pressed);
            }else{
                updateViews.setImageViewResource(R.id.btShuffle, R.drawable.wid_btn_shuffle_normal);
            }
            if (sp.getBoolean("dct_repeat", false)){
                updateViews.setImageViewResource(R.id.btRepeat, R.drawable.wid_btn_repeat_pressed);
            }else{
                updateViews.setImageViewResource(R.id.btRepeat, R.drawable.wid_btn_repeat_normal);
            }
            // Shows an empty string when no track name has been saved.
            updateViews.setTextViewText(R.id.trackName, sp.getString("currently_playing", ""));

            Intent active = new Intent(context, PlayerWidget.class);
            active.setAction(PlayerWidget.ACTION_SHUFFLE);

            // Request code 0 is shared by all buttons. The differing actions keep their
            // PendingIntents distinct, so each button fires its own action.
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
            updateViews.setOnClickPendingIntent(R.id.btShuffle, actionPendingIntent);

            active = new Intent(context, PlayerWidget.class);
            active.setAction(PlayerWidget.ACTION_BACK);

            actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
            updateViews.setOnClickPendingIntent(R.id.btBack, actionPendingIntent);

            active = new Intent(context, PlayerWidget.class);
            active.setAction(PlayerWidget.ACTION_PLAY_PAUSE);

            actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
            updateViews.setOnClickPendingIntent(R.id.btPlay, actionPendingIntent);

            active = new Intent(context, PlayerWidget.class);
            active.setAction(PlayerWidget.ACTION_FORWARD);

            actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
            updateViews.setOnClickPendingIntent(R.id.btForward, actionPendingIntent);

            active = new Intent(context, PlayerWidget.class);
            active.setAction(PlayerWidget.ACTION_REPEAT);

            actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
            updateViews.setOnClickPendingIntent(R.id.btRepeat, actionPendingIntent);

            Intent intent = new Intent(context, LoginActivity.class);
            // One PendingIntent opening LoginActivity serves both the logo and the track name.
            actionPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            updateViews.setOnClickPendingIntent(R.id.widgetLogo, actionPendingIntent);
            updateViews.setOnClickPendingIntent(R.id.trackName, actionPendingIntent);

            pushUpdate(updateViews);
        }

        private void pushUpdate(RemoteViews updateViews){
            // Using the provider's ComponentName applies these views to every placed instance of
            // the widget.
            ComponentName widget = new ComponentName(this, PlayerWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            manager.updateAppWidget(widget, updateViews);
        }


        private boolean isAudioServiceRunning() {
            // Scans the running services and returns true at the first one whose class name
            // matches AudioService. Integer.MAX_VALUE means no cap on how many are listed.
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (AudioService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (isAudioServiceRunning()){
                startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(getPackageName())
                            .putExtra("waction", "update"));
            } else {
                updateInterface(this);
            }
        }
    }

}
