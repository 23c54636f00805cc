/*
 * Keeps a home-screen player widget in step with playback and turns its button taps into player
 * commands. Taps arrive at onReceive as broadcasts and are passed on as service intents to the
 * player, some with a flag read from preferences. A widget update starts WidgetUpdateServiceNew
 * with scope "all". If AudioService is running, the service asks it to redraw the widget.
 * Otherwise it draws a default layout whose buttons point back at this provider, so every tap
 * comes back through onReceive.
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
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.service.AudioService;

public class PlayerWidgetNew extends AppWidgetProvider {

	public static String TAG = "com.solvelio.vk.player.views.widgets.PlayerWidgetNew";

	/**
	 * Broadcast actions carried by the widget's button PendingIntents; onReceive matches on them
	 * to decide which command to send.
	 */
	public static final String ACTION_SHUFFLE = "ActionShuffle";
	public static final String ACTION_BACK = "ActionBack";
	public static final String ACTION_PLAY_PAUSE = "ActionPlayPause";
	public static final String ACTION_FORWARD = "ActionForward";
	public static final String ACTION_REPEAT = "ActionRepeat";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Drawing is left to the service, which checks whether the player is running before
		// choosing who redraws the widget.
		context.startService(new Intent(context, WidgetUpdateServiceNew.class).putExtra("scope", "all"));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean param = false;
		final String action = intent.getAction();
		// The new state is the opposite of the stored dct_shuffle flag. Since param is always
		// false, a stored true sends false and a stored false sends true.
		if (ACTION_SHUFFLE.equals(action)) {
			boolean shuffle = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dct_shuffle", false);
			context.startService(new Intent("com.solvelio.vk.player.intent.action.TURN_SHUFFLE").setPackage(context.getPackageName()).putExtra("shuffle", (!shuffle) ? true : param));
		} else if (ACTION_BACK.equals(action)) {
			// Previous, play and next all use the same WIDGET action and differ only in the
			// "waction" extra.
			context.startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(context.getPackageName()).putExtra("waction", "previous"));
		} else if (ACTION_PLAY_PAUSE.equals(action)) {
			context.startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(context.getPackageName()).putExtra("waction", "play"));
		} else if (ACTION_FORWARD.equals(action)) {
			context.startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(context.getPackageName()).putExtra("waction", "next"));
		} else if (ACTION_REPEAT.equals(action)) {
			boolean repeat = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dct_repeat", false);
			// Toggled the same way as shuffle, from the stored dct_repeat flag.
			context.startService(new Intent("com.solvelio.vk.player.intent.action.TURN_REPEAT").setPackage(context.getPackageName()).putExtra("repeat", (!repeat) ? true : param));
		}
		// Called last so standard widget broadcasts, such as the update that leads to onUpdate,
		// are still handled. The custom actions above pass through it unchanged.
		super.onReceive(context, intent);
	}

	/**
	 * Runs in the background to decide which component draws the widget. Scope "all" prefers the
	 * running player; scope "interface" always draws the default layout.
	 */
	public static class WidgetUpdateServiceNew extends Service {

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// A sticky restart can deliver a null intent. That case, and an intent with no scope,
			// does nothing but keep the service alive.
			if (intent != null && intent.getStringExtra("scope") != null) {
				if ("all".equals(intent.getStringExtra("scope"))) {
					if (isAudioServiceRunning()) {
						startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(getPackageName()).putExtra("waction", "updateNew"));
					} else {
						updateInterface(this);
					}
				} else if ("interface".equals(intent.getStringExtra("scope"))) {
					updateInterface(this);
				}
			}
			return START_STICKY;
		}

		@Override
		public IBinder onBind(Intent arg0) {
			return null;
		}

		/**
		 * Builds the default layout with only previous, play/pause and next wired to broadcasts.
		 * No shuffle or repeat buttons are bound here.
		 */
		private void updateInterface(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_update_layout);

			Intent intent = new Intent(context, PlayerWidgetNew.class);
			intent.setAction(ACTION_BACK);
			// All three broadcasts share request code 0. They still stay separate PendingIntents
			// because the action is part of intent matching.
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.wBtnPrev, pIntent);

			intent = new Intent(context, PlayerWidgetNew.class);
			intent.setAction(ACTION_PLAY_PAUSE);
			pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.wBtnPlay, pIntent);

			intent = new Intent(context, PlayerWidgetNew.class);
			intent.setAction(ACTION_FORWARD);
			pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.wBtnFoward, pIntent);

			// Tapping the track title or the artist opens LoginActivity rather than sending a
			// command.
			Intent openApp = new Intent(context, LoginActivity.class);
			pIntent = PendingIntent.getActivity(context, 0, openApp, 0);
			updateViews.setOnClickPendingIntent(R.id.mCurrentTrack, pIntent);
			updateViews.setOnClickPendingIntent(R.id.CurrentArtist, pIntent);

			pushUpdate(updateViews);
		}

		private void pushUpdate(RemoteViews updateViews) {
			ComponentName comp = new ComponentName(this, PlayerWidgetNew.class);
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			// Updating by ComponentName replaces the views on every instance of this widget at
			// once.
			mgr.updateAppWidget(comp, updateViews);
		}

		private boolean isAudioServiceRunning() {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Matches by class name against every running service on the device. The
			// Integer.MAX_VALUE limit means none are cut off.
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
			// A configuration change, such as rotation, repeats the "all" path so the widget is
			// redrawn.
			if (isAudioServiceRunning()) {
				startService(new Intent("com.solvelio.vk.player.intent.action.WIDGET").setPackage(getPackageName()).putExtra("waction", "updateNew"));
			} else {
				updateInterface(this);
			}
		}
	}

}
