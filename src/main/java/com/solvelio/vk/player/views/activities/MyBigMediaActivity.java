/*
 * Runs the main screen. It holds the menu fragment, the options menu, the sleep timer, the logout
 * and exit flows, and the captcha dialog. onCreate clears hidden fragments, starts AudioService if
 * it is not already running, and prepares the alarm used by the sleep timer. The back key works
 * with NavigationHelper's back stack. When that stack is empty, the task moves to the background
 * instead of finishing. Logout and exit both stop the player, quick and download services, cancel
 * every notification and hand over to LoginActivity. Other classes reach the activity through the
 * static instance set in onCreate.
 */
package com.solvelio.vk.player.views.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.view.KeyEvent;
import android.view.WindowManager;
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
import com.solvelio.vk.player.views.fragments.CaptchaDialogFragment;
import com.solvelio.vk.player.views.fragments.MenuListFragment;
import com.solvelio.vk.player.views.fragments.VGroupDialogFragment;
import com.solvelio.vk.player.views.helpers.DownloaderHelper;
import com.solvelio.vk.player.views.helpers.IntentServiceState;
import com.solvelio.vk.player.views.helpers.NavigationHelper;
import com.solvelio.vk.player.views.widgets.AboutDialog;
import com.solvelio.vk.player.views.widgets.RateFeedback;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Implements VGroupDialogListener so the group dialog can report which of its two buttons the user
 * tapped.
 */
public class MyBigMediaActivity extends SherlockFragmentActivity implements VGroupDialogFragment.VGroupDialogListener {

    private static final String TAG = "MyBigMediaActivity";

    // last created instance of this activity
    public static MyBigMediaActivity mMyBigMediaActivity;

    /**
     * Id passed to showDialog for the sleep timer and matched in onCreateDialog.
     */
    private static final int DIALOG_TIME = 1;
    // this fragment can contain menu
    private Fragment mMenuListFragment;
    // true if menu is shown
    private static boolean mIsMenuShow = false;
    // sleep timer
    private AlarmManager mAlarmManager;
    /**
     * Broadcast with the SLEEP action, created in onCreate and handed to the alarm manager when a
     * sleep time is picked.
     */
    private PendingIntent sleepIntent;
    private boolean cancelSleep;
    private SharedPreferences mSharedPreferences;
    private ResultReceiver mReceiver;

    private static final String MSG_TAG = "msgTAG";

    /**
     * Receives the time chosen in the sleep picker and schedules the sleep broadcast that far
     * ahead.
     */
    TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // time[0] is the minutes part and time[1] the hours part, both in milliseconds. For
            // example, picking 9:15 at 10:30 gives 45 and 22 hours.
            int[] time = getTimeToSleep(hourOfDay, minute);
            // The delay sums the two parts. It is 0 only when the picked time equals the current
            // hour and minute.
            int delay = time[0] + time[1];
            if (delay != 0) {
                // The toast shows whole hours from the hours part and minutes from the minutes
                // part. For 22 h 45 min, that is 79,200,000 / 3,600,000 = 22 and 2,700,000 /
                // 60,000 = 45.
                Toast.makeText(MyBigMediaActivity.this, String.format(getString(R.string.sSleepMessage),
                        time[1] / (1000 * 60 * 60),
                        Math.abs(time[0] / (1000 * 60))),
                        Toast.LENGTH_SHORT).show();
                // Set the alarm here.
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delay, sleepIntent);
            } else {
                // Picking the current minute gives no delay, so an error toast is shown and no
                // alarm is set.
                Toast.makeText(MyBigMediaActivity.this, R.string.sSleepTimeError, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate overwrites the static instance, so it always points to the most recently
        // created activity.
        mMyBigMediaActivity = this;
        // Runs before the layout is set, so fragments left hidden in the manager are removed
        // first.
        NavigationHelper.removeHiddenFragments(getSupportFragmentManager());

        // The player service is started only when it has no running instance yet.
        if(AudioService.getAudioPlayerService() == null) {
            startService(new Intent(this, AudioService.class));
        }

        setContentView(R.layout.main_layout);

        mSharedPreferences = getSharedPreferences("auto_cache_setting", MODE_PRIVATE);
        // The is_big boolean resource picks the mode. Only when it is false is the menu hidden and
        // the home button used to toggle it.
        initMenu(getResources().getBoolean(R.bool.is_big));

        // Created once here, so the alarm set later in onTimeSet always has an intent to fire.
        sleepIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.solvelio.vk.player.intent.action.SLEEP"), 0);
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    /**
     * Returns the instance that last ran onCreate, or null before any has.
     */
    public static MyBigMediaActivity getMyBigMediaActivity() {
        return mMyBigMediaActivity;
    }

    /**
     * Inits menu fragment
     * @param isBigMode true if fragment is in big mode
     */
    private void initMenu(boolean isBigMode) {
        // The menu fragment comes from the layout. toggleMenu and onKeyDown use it.
        mMenuListFragment = getSupportFragmentManager().findFragmentById(R.id.lMenu);
        // Outside big mode, the menu starts hidden and the home button, shown as up, toggles it.
        if (!isBigMode) {
            // no in big mode
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // hide menu
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(mMenuListFragment);
            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The title is reset to the project name for every key press, not only for back.
        getSupportActionBar().setTitle(getString(R.string.sProjectName));
        // Back with an empty navigation stack moves the whole task to the background instead of
        // finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && NavigationHelper.getBackStackEntryCount() == 0) {
            moveTaskToBack(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && NavigationHelper.getBackStackEntryCount() > 0) {
            // When moveBack returns true and the menu is a MenuListFragment, the menu re-navigates
            // to its active item.
            if(NavigationHelper.moveBack(this) && mMenuListFragment != null && mMenuListFragment instanceof MenuListFragment) {
                ((MenuListFragment) mMenuListFragment).navigateToItem(MenuListFragment.getActiveItem());
            }
            return true;
        }
        // Keys other than back go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button exists only outside big mode, where it shows or hides the menu.
                toggleMenu();
                break;
            case R.id.actionFeedback:
                RateFeedback rf = new RateFeedback(this);
                // Copies the dialog's own window attributes so only the width changes, to match
                // the parent.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(rf.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                rf.show();
                rf.getWindow().setAttributes(lp);
                break;
            case R.id.actionRate:
                try {
                    // ActivityNotFoundException is thrown when no app can open the market link,
                    // and the user then gets a toast.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solvelio.vk.player")));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.sNoStoreClient, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.actionLogout:
                // The offline toast is only a warning. The logout dialog opens either way.
                showIOError();
                onCreateLogoutDialog();
                break;
            case R.id.actionAbout:
                new AboutDialog().show(getSupportFragmentManager(), "tagAboutDialog");
                break;
            case R.id.actionExit:
                // While the intent service is running, exit asks for confirmation first. Otherwise
                // it exits at once.
                if (IntentServiceState.getInstance().isIntentServiceRunning(MyBigMediaActivity.this)) {
                    onCreateExitDialog();
                } else {
                    onExitClick();
                }
                break;
            case R.id.actionHelp:
                startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                break;
            case R.id.actionAppSettings:
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                // Settings gets the orientation through an extra: landscape in big mode, portrait
                // otherwise.
                if (getApplicationContext().getResources().getBoolean(R.bool.is_big)) {
                    intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                startActivity(intent);
                break;
            case R.id.actionSleep:
                // showDialog calls onCreateDialog with DIALOG_TIME to build the time picker.
                showDialog(DIALOG_TIME);
                break;
            case R.id.actionCloudStorage:
                startActivity(new Intent(getApplicationContext(), CloudActivity.class));
                break;
            case R.id.actionEqualizere:
                // The equalizer's band count picks the screen: exactly 5 bands opens the five-band
                // activity, and any other count opens the six-band one.
                if(AudioService.getAudioPlayerService().getPlayerWrapper().getEqualizer().getNumberOfBands() == 5) {
                    startActivity(new Intent(getApplicationContext(), EqualizerActivityFiveBends.class).putExtra("bigActivity", true));
                } else {
                    startActivity(new Intent(getApplicationContext(), EqualizerActivitySixBends.class).putExtra("bigActivity", true));
                }

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows IO error toast
     * @return true if there is no connection
     */
    public boolean showIOError() {
        // Returns true and shows a toast when isOnline reports no connection, and returns false
        // otherwise.
        boolean isError = false;
        if (isOnline() == false) {
            Toast.makeText(getApplicationContext(), getString(R.string.sIOError), Toast.LENGTH_SHORT).show();
            isError = true;
        }
        return isError;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TIME:
                cancelSleep = true;
                // The picker opens at one minute past now, in 24-hour format. Accepting the
                // default therefore gives a one-minute delay.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MINUTE, 1);
                TimePickerDialog tpd = new TimePickerDialog(this, myCallBack, c
                        .get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                tpd.setTitle(getString(R.string.sSleepTimeTitle));

                dialog = tpd;
                break;
            default:
                // Ids other than DIALOG_TIME go to the default handling.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * returns 2 values in milliseconds: the minutes part and the hours part
     * of the time left until the given time
     * @param hh - hour
     * @param mm - minutes
     */
    public int[] getTimeToSleep(int hh, int mm) {

        // Finds the time left until hh:mm, wrapping past midnight to the next day. Both parts are
        // zero only when hh:mm is the current minute.
        Calendar c = Calendar.getInstance();
        int currHour = c.get(Calendar.HOUR_OF_DAY);
        int h = hh - currHour;
        int m = mm - c.get(Calendar.MINUTE);

        // A target earlier today moves to tomorrow. For example, 10:20 at 10:30 gives h = 0 and m
        // = -10, so h becomes 24.
        if (h < 0 || h == 0 && m < 0) {
            h += 24;
        }

        // A negative minute count borrows an hour. The 10:20 case becomes m = 50 and h = 23, which
        // is 23 h 50 min.
        if (m < 0) {
            m += 60;
            h--;

        }
        // h is at most 23 here, so 23 × 3,600,000 + 59 × 60,000 = 86,340,000 milliseconds fits in
        // an int.
        int ms = m * 60 * 1000;
        int hs = h * 1000 * 60 * 60;
        return new int[] { ms, hs };
    }

    /**
     * Creates logout dialog
     */
    private void onCreateLogoutDialog() {
        // Yes leads to a second dialog that asks whether to delete saved media. Cancel closes this
        // dialog without logging out.
        new AlertDialog.Builder(this).setTitle(R.string.sLogout)
                .setMessage(R.string.sAskLogout).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AskToDeleteDialog();
                    }
                }).setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    public void onLogoutClick() {
        // Clears the stored session and stops the three services before opening the login screen.
        // finish() then removes this activity.
        VSessionStore.clear(getApplicationContext());
        stopService(new Intent(getApplicationContext(), AudioService.class));
        stopService(new Intent(getApplicationContext(), VQuickService.class));
        stopService(new Intent(this, DownloaderHelper.class));
        ((NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        // Resets the menu's active item to -1, so no stale item is reused after logging in again.
        MenuListFragment.setActiveItem(-1);
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();
    }

    /**
     * Both answers log out. Yes first deletes the download queue and the saved audio and video.
     */
    private void AskToDeleteDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.sLogout)
                .setMessage(R.string.sAskToDelete).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSavedData();
                        onLogoutClick();
                    }
                }).setNegativeButton(R.string.sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onLogoutClick();
                    }
                }).show();
    }

    /**
     * Delete all saved Tracks and Videos from hard disks
     */
    private void deleteSavedData() {
        // clear Video preferences
        SharedPreferences sharedPreferences = getSharedPreferences("video_download_queue", MODE_PRIVATE);
        // commit() writes the emptied video download queue synchronously before the files are
        // deleted.
        sharedPreferences.edit().clear().commit();
        // delete downloaded audios and videos

        LocalDataProvider.getInstance().deleteAllAudio(getApplicationContext());
        LocalDataProvider.getInstance().deleteAllVideo(getApplicationContext());
    }

    /**
     * Creates exit dialog
     */
    private void onCreateExitDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.sExit)
                .setMessage(R.string.sAskExit).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onExitClick();
                    }
                }).setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Performs exit action
     */
    public void onExitClick() {
        // Stops the services, empties the video download queue and cancels notifications before
        // handing over to the login activity.
        stopService(new Intent(this, VQuickService.class));
        stopService(new Intent(this, AudioService.class));
        stopService(new Intent(this, DownloaderHelper.class));
        SharedPreferences sharedPreferences = getSharedPreferences("video_download_queue", MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
        ((NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Starts LoginActivity with CLEAR_TOP and an exit flag set to true. This activity finishes
        // just before the start call.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("exit", true);
        this.finish();
        startActivity(intent);
    }

    /**
     * Show/Hide menu fragment
     */
    private void toggleMenu() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The menu's current visibility decides the action. The static flag is updated to match
        // after each toggle.
        if (mMenuListFragment.isVisible()) {
            ft.hide(mMenuListFragment);
            mIsMenuShow = false;
        } else {
            ft.show(mMenuListFragment);
            mIsMenuShow = true;
        }
        ft.commit();
    }

    /**
     * Checks connection presence
     * @return true if device is online
     */
    private boolean isOnline() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // NetworkUtil decides whether the ConnectivityManager reports a connection.
        return NetworkUtil.connectionPresent(connectivityManager);
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then hides the equalizer item where no equalizer can be used.
        getSupportMenuInflater().inflate(R.menu.search_menu, menu);
        // The equalizer item is hidden below API 9. The short-circuit skips the equalizer lookup
        // on those versions, and while the player service started in onCreate is not up yet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || AudioService.getAudioPlayerService() != null && AudioService.getAudioPlayerService().getPlayerWrapper().getEqualizer() == null) {
            menu.findItem(R.id.actionEqualizere).setVisible(false);
        }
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
        // Ends the analytics session started in onStart.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "[onResume]");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "[onPause]");
        super.onPause();
    }

	/*
	 * (non-Javadoc)
	 * @see
	 * com.solvelio.vk.player.views.fragments.VGroupDialogFragment.VGroupDialogListener
	 * #onDialogPositiveClick(android.support.v4.app.DialogFragment)
	 */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User tap YES button in popup window
        Intent i = new Intent("com.solvelio.vk.player.intent.action.JOIN_GROUP").setPackage(getPackageName());
        // The join-group request goes to the app's own service, with mReceiver attached as the
        // status receiver extra.
        i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER", mReceiver);
        startService(i);
        LogUtil.d(MSG_TAG, "Response: YES Button");
    }

	/*
	 * (non-Javadoc)
	 * @see
	 * com.solvelio.vk.player.views.fragments.VGroupDialogFragment.VGroupDialogListener
	 * #onDialogNegativeClick(android.support.v4.app.DialogFragment)
	 */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        LogUtil.d(MSG_TAG, "Response: CANCEL Button");
        // Nothing is done if user tap CANCEL button
    }

    /**
     * Builds the captcha dialog's arguments: the error message at the top level, plus a nested
     * params bundle holding every name/value pair and the method and executor values.
     */
    public void showCaptchaDialog(String errorMessage, String method, boolean executor, List<NameValuePair> params) {
        try {
            CaptchaDialogFragment vDialog = new CaptchaDialogFragment();
            Bundle args = new Bundle(2);
            Bundle b = null;
            // A null or empty list still gets an empty params bundle, so method and executor are
            // always present.
            if (params != null && params.size() > 0) {
                b = new Bundle(params.size() + 2);
                for (NameValuePair value : params) {
                    b.putString(value.getName(), value.getValue());
                }
            }
            if (b == null) {
                b = new Bundle(3);
            }
            args.putString("errorMessage", errorMessage);
            // method and executor are written after the pairs, so they replace any pair with the
            // same name. Later pairs with a duplicate name also replace earlier ones.
            b.putString("method", method);
            b.putBoolean("executor", executor);
            args.putBundle("params", b);
            vDialog.setArguments(args);
            // Shown through a new fragment transaction under the tag "dialog".
            vDialog.show(getSupportFragmentManager().beginTransaction(), "dialog");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Resets fragmentNumber in the default preferences to 0 each time the activity is
        // destroyed.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("fragmentNumber", 0);
        ed.commit();
        super.onDestroy();
    }
}
