/*
 * The main screen: it hosts a navigation drawer and an action bar menu for settings, the sleep
 * timer, logout and exit. The drawer's positions index a list of navigation listeners, and those
 * listeners show the content fragments. The chosen position lives in a static field, so it
 * outlives any one activity instance. onResume picks a position when none is set, falling back to
 * offline pages, and the position is saved with instance state and changed through navigateToItem.
 * While the screen is in front, a connectivity receiver rebuilds the current content fragment when
 * the network returns. The sleep timer turns a picked clock time into a delay and schedules a
 * wakeup alarm broadcast, while logout and exit stop the services and hand over to the login
 * screen.
 */
package com.solvelio.vk.player.views.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solvelio.vk.player.R;
import com.solvelio.vk.player.api.VSessionStore;
import com.solvelio.vk.player.auth.LoginActivity;
import com.solvelio.vk.player.core.cache.LocalDataProvider;
import com.solvelio.vk.player.core.util.LogUtil;
import com.solvelio.vk.player.core.util.NetworkUtil;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.adapters.MenuAdapter;
import com.solvelio.vk.player.views.fragments.CaptchaDialogFragment;
import com.solvelio.vk.player.views.fragments.DeviceAudioListFragment;
import com.solvelio.vk.player.views.fragments.LastFmRecommended;
import com.solvelio.vk.player.views.fragments.MediaFragment;
import com.solvelio.vk.player.views.fragments.MenuListFragment;
import com.solvelio.vk.player.views.fragments.OthersFragment;
import com.solvelio.vk.player.views.fragments.PlayerFragmentSmall;
import com.solvelio.vk.player.views.fragments.PopularFragment;
import com.solvelio.vk.player.views.fragments.RadiosFragment;
import com.solvelio.vk.player.views.fragments.RecommendationListFragment;
import com.solvelio.vk.player.views.fragments.SavedListFragment;
import com.solvelio.vk.player.views.fragments.StereoMoodFragment;
import com.solvelio.vk.player.views.fragments.VGroupDialogFragment;
import com.solvelio.vk.player.views.fragments.VideoSavedGridFragment;
import com.solvelio.vk.player.views.helpers.DownloaderHelper;
import com.solvelio.vk.player.views.helpers.IntentServiceState;
import com.solvelio.vk.player.views.helpers.NavigationHelper;
import com.solvelio.vk.player.views.helpers.navigation.FragmentNavigationListener;
import com.solvelio.vk.player.views.helpers.navigation.FragmentPageNavigationListener;
import com.solvelio.vk.player.views.helpers.navigation.NavigationListener;
import com.solvelio.vk.player.views.widgets.AboutDialog;
import com.solvelio.vk.player.views.widgets.RateFeedback;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Receives button callbacks from the group-join dialog fragment and the captcha dialog fragment.
 */
public class MyMediaActivity extends SherlockFragmentActivity implements VGroupDialogFragment.VGroupDialogListener, CaptchaDialogFragment.CaptchaDialogListener {
    private static final String MSG_TAG = "msgTAG";
    private static final int DIALOG_TIME = 1;
    private static boolean mIsMenuShow = false;
    /**
     * Set to the newest instance in onCreate and returned by getMyMediaActivity, so other code can
     * reach the current screen.
     */
    public static MyMediaActivity mMyMediaActivity;
    /**
     * Index into mMenuListeners of the shown page, where -1 means nothing is chosen yet. Being
     * static, it survives the activity being recreated, and onLogoutClick puts it back to -1.
     */
    private static int mActiveItem = -1;
    private static final String TAG = "MyMediaActivity";
    /**
     * Index of the radios entry in mMenuListeners, which navigateToItem checks to hide the player
     * buttons that page does not use.
     */
    private int ITEM_RADIO = 9;
    private boolean cancelSleep;
    private AlarmManager mAlarmManager;
    /**
     * Broadcast fired by the sleep alarm, which reuses this one PendingIntent so that setting a
     * new time replaces the earlier alarm.
     */
    private PendingIntent sleepIntent;
    private ResultReceiver mReceiver;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private SharedPreferences mSharedPreferences;
    private MenuAdapter mMenuAdapter;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Becomes false once a broadcast reports no connectivity. The next broadcast without that flag
     * sets it back to true and triggers the fragment rebuild.
     */
    private boolean mOldConnectivity = true;
    /**
     * Kept in drawer order, because both the drawer click position and mActiveItem are used as
     * indices here. For example, 7 is the saved list, 9 is radios and 10 is device audio.
     */
    private List<NavigationListener> mMenuListeners;

    /**
     * Assigned only in initMenu. onKeyDown re-syncs it after a back step when it is a
     * MenuListFragment.
     */
    private Fragment mMenuListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden fragments left from before recreation are removed before the new layout is set.
        NavigationHelper.removeHiddenFragments(getSupportFragmentManager());
        LogUtil.d(TAG, "[onCreate]");
        mMyMediaActivity = this;
        // The player service is started when its static instance is absent. Menu actions such as
        // the equalizer read that instance later.
        if (AudioService.getAudioPlayerService() == null) {
            startService(new Intent(this, AudioService.class));
        }
        setContentView(R.layout.navigation_drawer);
        if (mMenuAdapter == null)
            mMenuAdapter = new MenuAdapter(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Built once per instance. Two entries can share a tag with different pages: entries 0 and
        // 1 both show the media fragment, on pages 0 and 2.
        if (mMenuListeners == null) {
            mMenuListeners = new ArrayList<NavigationListener>();
            mMenuListeners.add(new FragmentPageNavigationListener("media", MediaFragment.class, 0));
            mMenuListeners.add(new FragmentPageNavigationListener("media", MediaFragment.class, 2));
            mMenuListeners.add(new FragmentPageNavigationListener("others", OthersFragment.class, 0));
            mMenuListeners.add(new FragmentPageNavigationListener("others", OthersFragment.class, 1));
            mMenuListeners.add(new FragmentNavigationListener("recommended", RecommendationListFragment.class));
            mMenuListeners.add(new FragmentNavigationListener("lastfmrecommended", LastFmRecommended.class));
            mMenuListeners.add(new FragmentPageNavigationListener("popular", PopularFragment.class, 0));
            mMenuListeners.add(new FragmentNavigationListener("saved", SavedListFragment.class));
            mMenuListeners.add(new FragmentNavigationListener("video_saved", VideoSavedGridFragment.class));
            mMenuListeners.add(new FragmentNavigationListener("radios", RadiosFragment.class));
            mMenuListeners.add(new FragmentPageNavigationListener("device", DeviceAudioListFragment.class, 0));
            mMenuListeners.add(new FragmentPageNavigationListener("stereomood", StereoMoodFragment.class, 0));
        }

        mSharedPreferences = getSharedPreferences("auto_cache_setting", Context.MODE_PRIVATE);
        getSupportActionBar().setIcon(R.drawable.ic_logo);
        // This receiver only gets broadcasts between onResume and onPause. A drop sets
        // mOldConnectivity to false, and the first later broadcast without noConnectivity restores
        // it and rebuilds the page for the current item. One drop followed by one return therefore
        // gives exactly one rebuild.
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                LogUtil.d(TAG, "[BroadcastReceiver.onReceive] - " + intent.toString());
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    LogUtil.d(TAG, "[BroadcastReceiver.onReceive extras ] - " + extras.toString());
                    if (extras.getBoolean("noConnectivity")) {
                        mOldConnectivity = false;
                    }
                    LogUtil.d(TAG, "[!extras.getBoolean(noConnectivity) && !mOldConnectivity] - " + (!extras.getBoolean("noConnectivity") && !mOldConnectivity));
                    if (!extras.getBoolean("noConnectivity") && !mOldConnectivity) {
                        mOldConnectivity = true;
                        LogUtil.d(TAG, "[Try to create Fragment MenuActiveItem = " + "]");
                        int activeItem = mActiveItem;
                        // Only items 0–4 are rebuilt, and any other item is left as it is.
                        switch (activeItem) {
                            case 0:
                            case 1:
                                Fragment mediaFragment = getSupportFragmentManager().findFragmentByTag("media");
                                // A missing fragment is added under its tag. An existing one has
                                // onActivityCreated rerun with the bundle onCreate received, so it
                                // reloads in place.
                                if (mediaFragment == null) {
                                    mediaFragment = Fragment.instantiate(getApplicationContext(), MediaFragment.class.getName());
                                    getSupportFragmentManager().beginTransaction().add(R.id.lContent, mediaFragment, "media").commit();
                                } else
                                    mediaFragment.onActivityCreated(savedInstanceState);
                                break;
                            case 2:
                            case 3:
                                Fragment othersFragment = getSupportFragmentManager().findFragmentByTag("others");
                                if (othersFragment == null) {
                                    othersFragment = Fragment.instantiate(getApplicationContext(), OthersFragment.class.getName());
                                    getSupportFragmentManager().beginTransaction().add(R.id.lContent, othersFragment, "others").commit();
                                } else
                                    othersFragment.onActivityCreated(savedInstanceState);
                                break;
                            case 4:
                                Fragment recommendationFragment = getSupportFragmentManager().findFragmentByTag("recommended");
                                if (recommendationFragment == null) {
                                    recommendationFragment = Fragment.instantiate(getApplicationContext(), RecommendationListFragment.class.getName());
                                    getSupportFragmentManager().beginTransaction().add(R.id.lContent, recommendationFragment, "recommended").commit();
                                } else
                                    recommendationFragment.onActivityCreated(savedInstanceState);
                                break;
                        }
                    }
                }
            }
        };
        // The fixed action and request code 0 make this the screen's single sleep PendingIntent.
        sleepIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.solvelio.vk.player.intent.action.SLEEP"), 0);
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    public static MyMediaActivity getMyMediaActivity() {
        return mMyMediaActivity;
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "[onResume]");
        super.onResume();
        // Registered here and removed in onPause, so connectivity changes are handled only while
        // the screen is in front.
        registerReceiver(mBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // When no item has been chosen, being offline with saved audio opens 7 (the saved list),
        // and being offline without it opens 10 (device audio). A value restored from instance
        // state or kept in the static field is left as it is.
        if (!isOnline() & LocalDataProvider.getInstance().getAudios().size() > 0 && mActiveItem == -1) {
            mActiveItem = 7;
        } else if (!isOnline() && mActiveItem == -1) {
            mActiveItem = 10;
        }
        // Online with nothing chosen, the first entry (media, page 0) is used.
        if (mActiveItem == -1) {
            mActiveItem = 0;
        }
        // Activation happens only when NavigationHelper has an empty back stack and no top
        // fragment, so coming back to a deeper screen does not replace it.
        if (NavigationHelper.getBackStackEntryCount() == 0 && NavigationHelper.topFragment == null)
            mMenuListeners.get(mActiveItem).fragmentActivate(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "[onPause]");
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Finds the menu fragment in lMenu and, when not in big mode, hides it and enables the up
     * arrow.
     */
    private void initMenu(boolean isBigMode) {
        mMenuListFragment = getSupportFragmentManager().findFragmentById(R.id.lMenu);
        if (!isBigMode) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(mMenuListFragment);
            ft.commit();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press resets the action bar title to the app name before it is handled.
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // Back with an empty navigation stack sends the task to the background instead of
        // finishing, so the activity and playback stay alive.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && NavigationHelper.getBackStackEntryCount() == 0) {
            moveTaskToBack(true);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && NavigationHelper.getBackStackEntryCount() > 0) {
            // When a back step succeeds, the side menu is pointed at its active item again so the
            // selection matches the page.
            if (NavigationHelper.moveBack(this)) {
                if (mMenuListFragment != null)
                    if (mMenuListFragment instanceof MenuListFragment)
                        ((MenuListFragment) mMenuListFragment).navigateToItem(MenuListFragment.getActiveItem());
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // The home button opens or closes the drawer through toggleMenu.
            case android.R.id.home: {
                toggleMenu();
                return true;
            }
            case R.id.actionFeedback: {
                // The dialog's window attributes are copied, widened to full width and applied
                // after show().
                RateFeedback rf = new RateFeedback(MyMediaActivity.this);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(rf.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                rf.show();
                rf.getWindow().setAttributes(lp);
                return true;
            }
            case R.id.actionRate: {
                try {
                    // Opens the store page for this package, or shows a toast when no app can
                    // handle the market link.
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solvelio.vk.player")));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.sNoStoreClient, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.actionLogout: {
                // This only warns with a toast when offline; the logout dialog is shown either
                // way. Confirming leads to AskToDeleteDialog, and both of its buttons end in
                // onLogoutClick.
                showIOError();
                onCreateLogoutDialog();
                return true;
            }
            case R.id.actionAbout: {
                DialogFragment newFragment = new AboutDialog();
                newFragment.show(getSupportFragmentManager(), "tagAboutDialog");
                return true;
            }
            case R.id.actionExit: {
                // Confirmation is asked only while IntentServiceState reports an intent service
                // running; otherwise the app exits at once.
                if (IntentServiceState.getInstance().isIntentServiceRunning(MyMediaActivity.this))
                    onCreateExitDialog();
                else
                    onExitClick();
                return true;
            }
            case R.id.actionHelp: {
                i = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(i);
                return true;
            }
            case R.id.actionAppSettings: {
                i = new Intent(getApplicationContext(), SettingsActivity.class);
                // Settings are locked to landscape on large-screen resources and to portrait
                // otherwise, passed as the orientation extra.
                if (getApplicationContext().getResources().getBoolean(R.bool.is_big))
                    i.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    i.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                startActivity(i);
                return true;
            }
            case R.id.actionSleep: {
                // showDialog builds the picker through onCreateDialog the first time and reuses it
                // afterwards, so the preset time comes from the first opening.
                showDialog(DIALOG_TIME);
                return true;
            }
            case R.id.actionCloudStorage: {
                i = new Intent(getApplicationContext(), CloudActivity.class);
                startActivity(i);
                return true;
            }
            case R.id.actionEqualizere: {
                // A count of five bands picks the five-band screen, and any other count picks the
                // six-band one. This reads the player service instance that onCreate starts.
                if (AudioService.getAudioPlayerService().getPlayerWrapper().getEqualizer().getNumberOfBands() == 5)
                    i = new Intent(getApplicationContext(), EqualizerActivityFiveBends.class);
                else
                    i = new Intent(getApplicationContext(), EqualizerActivitySixBends.class);
                startActivity(i);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TIME) {
            // Set as in MyBigMediaActivity; onTimeSet does not read it.
            cancelSleep = true;
            // The picker opens one minute ahead of now in 24-hour format, so accepting it
            // unchanged gives a one-minute delay.
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 1);
            final TimePickerDialog timePicker = new TimePickerDialog(this, myCallBack,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), true);
            timePicker.setTitle(getString(R.string.sSleepTimeTitle));
            timePicker.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.sTimerSet), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelSleep = false;
                }
            });
            timePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.sCancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelSleep = true;
                }
            });

            return timePicker;
        }
        return super.onCreateDialog(id);
    }
    /**
     * Turns the picked clock time into a delay from now, shows it and sets the alarm. A zero
     * delay, from picking the current minute, is reported as an error instead.
     */
    TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // As in MyBigMediaActivity, each call schedules: the picker calls this only for its
            // positive button, whose own listener show() binds again over the one set above.
            int[] timeToSleep = getTimeToSleep(hourOfDay, minute);
            // The total is in milliseconds. The toast prints whole hours from index 1 and minutes
            // from index 0.
            int timeToSleepSum = timeToSleep[0] + timeToSleep[1];
            if (timeToSleepSum != 0) {
                Toast.makeText(MyMediaActivity.this,
                        String.format(MyMediaActivity.this.getString(R.string.sSleepMessage),
                                (timeToSleep[1] / 3600000),
                                Math.abs(timeToSleep[0] / 60000)), Toast.LENGTH_SHORT).show();
                // Measured on the elapsed-realtime clock with wakeup, so the alarm fires even
                // while the device sleeps and ignores wall-clock changes.
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeToSleepSum, sleepIntent);
            } else
                Toast.makeText(MyMediaActivity.this, R.string.sSleepTimeError, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Returns the minutes and then the hours, each in milliseconds, until the next occurrence of
     * hours:minutes, wrapping past midnight and ignoring seconds. At 22:50, picking 01:10 gives
     * hour -21 and minute -40, so hour becomes 3, then minute 20 and hour 2, returning 1200000 and
     * 7200000. At 22:30, picking 22:29 gives 23 hours 59 minutes.
     */
    public int[] getTimeToSleep(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();

        int hour = hours - calendar.get(Calendar.HOUR_OF_DAY);
        int minute = minutes - calendar.get(Calendar.MINUTE);
        //calculate time:
        if ((hour < 0) || (hour == 0 && minute < 0))
            hour += 24;
        if (minute < 0) {
            minute += 60;
            hour--;
        }
        int[] sleepTimes = new int[2];
        sleepTimes[0] = 60 * minute * 1000;//min
        sleepTimes[1] = hour * 60 * 60 * 1000;//hour
        return sleepTimes;
    }

    /**
     * The first logout step: Yes moves on to the delete question, and Cancel leaves the session as
     * it is.
     */
    private void onCreateLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sLogout)
                .setMessage(R.string.sAskLogout)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AskToDeleteDialog();
                    }
                })
                .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Clears the stored session, stops the player, quick and download services, and removes all
     * notifications. It also resets the static selection and top fragment, so after the next login
     * onResume picks the item afresh.
     */
    public void onLogoutClick() {
        VSessionStore.clear(getApplicationContext());
        stopService(new Intent(getApplicationContext(), AudioService.class));
        stopService(new Intent(getApplicationContext(), VQuickService.class));
        stopService(new Intent(MyMediaActivity.this, DownloaderHelper.class));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        setActiveItem(-1);
        NavigationHelper.topFragment = null;
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();
    }

    /**
     * Asks whether saved media is deleted before logging out; either answer logs out.
     */
    private void AskToDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sLogout)
                .setMessage(R.string.sAskToDelete)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteSavedData();
                        onLogoutClick();
                    }
                })
                .setNegativeButton(R.string.sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onLogoutClick();
                    }
                })
                .show();
    }

    /**
     * Clears the video download queue preferences and every locally stored audio and video item.
     */
    private void deleteSavedData() {
        SharedPreferences sharedPreferences = getSharedPreferences("video_download_queue", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
        LocalDataProvider.getInstance().deleteAllAudio(getApplicationContext());
        LocalDataProvider.getInstance().deleteAllVideo(getApplicationContext());
    }

    private void onCreateExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sExit)
                .setMessage(R.string.sAskExit)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onExitClick();
                    }
                })
                .setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Unlike logout, this keeps the session. It stops the services, clears the download queue and
     * cancels notifications, then brings up LoginActivity with CLEAR_TOP and the exit extra set to
     * true.
     */
    public void onExitClick() {
        stopService(new Intent(this, VQuickService.class));
        stopService(new Intent(this, AudioService.class));
        stopService(new Intent(this, DownloaderHelper.class));

        SharedPreferences sharedPreferences = getSharedPreferences("video_download_queue", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("exit", true);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onRestoreInstanceState, which runs before onResume, restores the selection
        // and onResume skips its default choice.
        outState.putInt("activeItem", mActiveItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("activeItem")) {
            mActiveItem = savedInstanceState.getInt("activeItem");
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void toggleMenu() {
        // Opens the drawer when it is hidden and closes it when any part of it is visible.
        if (mDrawerLayout.isDrawerVisible(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            mDrawerLayout.openDrawer(mDrawerList);
        }

    }

    /**
     * Simple Network Test
     */
    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return NetworkUtil.connectionPresent(connectivityManager);
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.search_menu, menu);
        // The equalizer entry is hidden below Gingerbread or when the player reports no equalizer;
        // the player service started in onCreate may not be up yet, and then it is not asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || AudioService.getAudioPlayerService() != null && AudioService.getAudioPlayerService().getPlayerWrapper().getEqualizer() == null)
            menu.findItem(R.id.actionEqualizere).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    // The analytics session starts in onStart and ends in onStop, so a return to the screen
    // starts it again.
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        LogUtil.d(TAG, "[onStop]");
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Asks the component handling JOIN_GROUP in this package to act, passing mReceiver as the
        // status receiver extra.
        Intent i = new Intent("com.solvelio.vk.player.intent.action.JOIN_GROUP").setPackage(getPackageName());
        i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
        startService(i);
        LogUtil.d(MSG_TAG, "Response: YES Button");
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        LogUtil.d(MSG_TAG, "Response: CANCEL Button");
    }

    @Override
    public void onCaptchaEntered(DialogFragment dialog) {
    }

    /**
     * Puts the error message at the top level and nests the request params plus method and
     * executor in a params bundle. A duplicate param name keeps its last value, and a param named
     * method or executor is overwritten. Any exception while building or showing the dialog is
     * caught and ignored, so no dialog appears.
     */
    public void showCaptchaDialog(String error, String method, boolean executor, List<NameValuePair> params) {
        try {
            CaptchaDialogFragment vDialog = new CaptchaDialogFragment();
            Bundle args = new Bundle(2);
            Bundle b = null;
            if (params != null && params.size() > 0) {
                b = new Bundle(params.size()+2);
                for (NameValuePair value : params) {
                    b.putString(value.getName(), value.getValue());
                }
            }
            if (b == null)
                b = new Bundle(3);
            args.putString("errorMessage", error);
            b.putString("method", method);
            b.putBoolean("executor", executor);
            args.putBundle("params", b);
            vDialog.setArguments(args);
            vDialog.show(getSupportFragmentManager().beginTransaction(), "dialog");
        } catch (Exception e) {
        }
    }

    /**
     * Stores the index as fragmentNumber, then: a new item clears the back stack, deactivates the
     * old listener and activates the new one. The same item with a back stack clears it and
     * reactivates; otherwise the item is only reactivated. An index outside 0 to 11 throws in
     * List.get.
     */
    public void navigateToItem(int item) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("fragmentNumber", item).commit();
        getSupportActionBar().setTitle(getString(R.string.sProjectName));
        if (item != mActiveItem) {
            if (NavigationHelper.getBackStackEntryCount() > 0) {
                NavigationHelper.clearBack(this);
            }
            // The value -1 means nothing was shown, so there is no listener to deactivate.
            if (mActiveItem != -1)
                mMenuListeners.get(mActiveItem).fragmentDeactivate(this);
            mMenuListeners.get(item).fragmentActivate(this);
            mActiveItem = item;
            // the radio page hides the player buttons it does not use
            if (item == ITEM_RADIO) {
                PlayerFragmentSmall.getPlayerFragmentSmall().hideUnUsedButtons();
            } else
                PlayerFragmentSmall.getPlayerFragmentSmall().showUnUsedButtons();
        } else if (NavigationHelper.getBackStackEntryCount() > 0) {
            NavigationHelper.clearBack(this);
            mMenuListeners.get(item).fragmentActivate(this);
        } else if (item == mActiveItem) {
            mMenuListeners.get(item).fragmentActivate(this);
        }
    }

    /**
     * Lets other code set the static selection; -1 makes the next onResume choose again.
     */
    public static void setActiveItem(int pActiveItem) {
        mActiveItem = pActiveItem;
    }

    public static int getActiveItem() {
        return mActiveItem;
    }

    @Override
    protected void onDestroy() {
        // fragmentNumber goes back to 0 when the screen is destroyed, while the static mActiveItem
        // keeps its value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("fragmentNumber", 0);
        ed.commit();
        super.onDestroy();

    }

    /**
     * Returns true, after a toast, when offline; callers decide whether to go on.
     */
    public boolean showIOError() {
        boolean hasError = false;
        if (!isOnline()) {
            Toast.makeText(getApplicationContext(), getString(R.string.sIOError), Toast.LENGTH_SHORT).show();
            hasError = true;
        }
        return hasError;
    }

    /**
     * Closes the drawer and uses the tapped row position directly as the menu index.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            mDrawerLayout.closeDrawer(mDrawerList);
            navigateToItem(position);
        }
    }
}
