/*
 * Shows a preference screen built from R.xml.view_settings and keeps most of its boxes, plus the
 * video resolution list, in separate named SharedPreferences files rather than only in the default
 * store. onCreate loads each widget from its named file and adds a change listener that commits
 * the new value back to that file. It also sends an IS_IN_GROUP intent carrying a
 * DetachableResultReceiver; onReceiveResult then enables or disables the is_joined item and, when
 * not joined, setListener makes a click send JOIN_GROUP. onStop pushes the scrobble flag and
 * percentage from the default preferences into the running AudioService.
 */
package com.solvelio.vk.player.views.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.solvelio.vk.player.R;
import com.solvelio.vk.player.core.util.DetachableResultReceiver;
import com.solvelio.vk.player.service.AudioService;
import com.solvelio.vk.player.service.VQuickService;
import com.solvelio.vk.player.views.fragments.LastFmRecommended;
import com.flurry.android.FlurryAgent;

public class SettingsActivity extends PreferenceActivity implements DetachableResultReceiver.Receiver {

    /**
     * Handed to the service inside the IS_IN_GROUP intent; results it receives are routed to
     * onReceiveResult through the Handler built in onCreate.
     */
    public DetachableResultReceiver mSettingsReceiver;
    private boolean isJoined;
    /**
     * Editor on the default shared preferences, created in onCreate and committed after each
     * group-status result and each join click.
     */
    private SharedPreferences.Editor edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the caller's "orientation" extra, falling back to portrait when the intent has
        // none.
        setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        super.onCreate(savedInstanceState);
        // The screen must be inflated before the findPreference calls below, or they return null
        // and the casts and calls on them fail.
        addPreferencesFromResource(R.xml.view_settings);

        edit = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();

        // A Handler built with no arguments binds to the current thread's looper, here the main
        // thread, so onReceiveResult runs where preference widgets may be touched.
        mSettingsReceiver = new DetachableResultReceiver(new Handler());
        mSettingsReceiver.setReceiver(this);

        // setPackage keeps this action intent inside the app's own package. onReceiveResult acts
        // only on STATUS_JOINED and STATUS_NOT_JOINED; any other code leaves the screen unchanged.
        Intent i = new Intent("com.solvelio.vk.player.intent.action.IS_IN_GROUP").setPackage(getPackageName());
        i.putExtra("com.solvelio.vk.player.extra.STATUS_RECEIVER_SETTINGS", mSettingsReceiver);
        startService(i);

        // The tick is taken from the "autoComplete" file under isAutoCompleteOn (default false),
        // not from the checkbox's own key, so that file decides the state each time the screen
        // opens.
        CheckBoxPreference cb = (CheckBoxPreference) getPreferenceScreen().findPreference("is_auto_complete_on");
        boolean isEnabled = getSharedPreferences("autoComplete", MODE_PRIVATE).getBoolean("isAutoCompleteOn", false);
        cb.setChecked(isEnabled);
        cb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A CheckBoxPreference hands a Boolean, so toString gives "true" or "false"; any
                // value other than "true" stores false. Returning true accepts the change so the
                // box also flips on screen.
                if (newValue.toString().equals("true")) {
                    SharedPreferences.Editor edit = getSharedPreferences("autoComplete", MODE_PRIVATE).edit();
                    edit.putBoolean("isAutoCompleteOn", true);
                    edit.commit();
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("autoComplete", MODE_PRIVATE).edit();
                    edit.putBoolean("isAutoCompleteOn", false);
                    edit.commit();
                }
                return true;
            }
        });

        final CheckBoxPreference autoCB = (CheckBoxPreference) getPreferenceScreen().findPreference("is_auto_cache_enabled");
        // Same pattern as the auto-complete box, but the value lives in the "auto_cache_setting"
        // file under the key auto_cashe, default false.
        autoCB.setChecked(getSharedPreferences("auto_cache_setting", MODE_PRIVATE).getBoolean("auto_cashe", false));
        autoCB.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    SharedPreferences.Editor edit = getSharedPreferences("auto_cache_setting", MODE_PRIVATE).edit();
                    edit.putBoolean("auto_cashe", true);
                    edit.commit();
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("auto_cache_setting", MODE_PRIVATE).edit();
                    edit.putBoolean("auto_cashe", false);
                    edit.commit();
                }
                return true;
            }
        });

        // Wi-Fi check box
        final CheckBoxPreference cacheWiFiOnly = (CheckBoxPreference) getPreferenceScreen().findPreference("is_wifi_only");
        // wifi_only is kept in the same auto_cache_setting file as auto_cashe and
        // broadcast_enable, each with its own key.
        cacheWiFiOnly.setChecked(getSharedPreferences("auto_cache_setting", MODE_PRIVATE).getBoolean("wifi_only", false));
        cacheWiFiOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    SharedPreferences.Editor edit = getSharedPreferences("auto_cache_setting", MODE_PRIVATE).edit();
                    edit.putBoolean("wifi_only", true);
                    edit.commit();
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("auto_cache_setting", MODE_PRIVATE).edit();
                    edit.putBoolean("wifi_only", false);
                    edit.commit();
                }
                return true;
            }
        });

        final ListPreference vidRes = (ListPreference) getPreferenceScreen().findPreference("def_resolution");
        // The stored word is mapped onto the list's values: "high" selects "1" with the high
        // summary; anything else, including the "low" default used when nothing is stored, selects
        // "2" with the low summary.
        String valueVideoRes = getSharedPreferences("def_video_resolution", MODE_PRIVATE).getString("video_resolution", "low");
        if (valueVideoRes.equals("high")) {
            vidRes.setValue("1");
            vidRes.setSummary(getString(R.string.sDefVideoResolutionHigh));
        } else {
            vidRes.setValue("2");
            vidRes.setSummary(getString(R.string.sDefVideoResolutionLow));
        }
        vidRes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Reverse mapping: "1" writes "high" and every other value writes "low"; the
                // summary is set here by hand so it matches the stored choice.
                if (newValue.toString().equals("1")) {
                    SharedPreferences.Editor edit = getSharedPreferences("def_video_resolution", MODE_PRIVATE).edit();
                    edit.putString("video_resolution", "high");
                    edit.commit();
                    vidRes.setSummary(getString(R.string.sDefVideoResolutionHigh));
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("def_video_resolution", MODE_PRIVATE).edit();
                    edit.putString("video_resolution", "low");
                    edit.commit();
                    vidRes.setSummary(getString(R.string.sDefVideoResolutionLow));
                }
                return true;
            }
        });


        final CheckBoxPreference broadcast = (CheckBoxPreference) getPreferenceScreen().findPreference("is_broadcast");
        // broadcast_enable also sits in auto_cache_setting and defaults to false when absent.
        broadcast.setChecked(getSharedPreferences("auto_cache_setting", MODE_PRIVATE).getBoolean("broadcast_enable", false));
        broadcast.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    SharedPreferences.Editor edit = getSharedPreferences("auto_cache_setting", MODE_PRIVATE).edit();
                    edit.putBoolean("broadcast_enable", true);
                    edit.commit();
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("auto_cache_setting", MODE_PRIVATE).edit();
                    edit.putBoolean("broadcast_enable", false);
                    edit.commit();
                }
                return true;
            }
        });

        EditTextPreference edp = (EditTextPreference) getPreferenceScreen().findPreference("reserved_disc_space_dialog_key");
        SharedPreferences spReservedSpace = getSharedPreferences("reserved_disc_space_settings", MODE_PRIVATE);
        // The stored int defaults to 200 when absent, giving for example the summary text followed
        // by " 200 Mb". No change listener is added here, so this summary reflects the value read
        // when the screen opened.
        int space = spReservedSpace.getInt("reserved_space", 200);
        edp.setSummary(getResources().getString(R.string.sReservedSpaceSummary) + " " + String.valueOf(space) + " Mb");

        final CheckBoxPreference dwnCovers = (CheckBoxPreference) getPreferenceScreen().findPreference("download_covers");
        // Unlike the earlier boxes, download_covers defaults to true; it and the next three boxes
        // share the "addtional_settings" file, each under a key equal to its preference key.
        dwnCovers.setChecked(getSharedPreferences("addtional_settings", MODE_PRIVATE).getBoolean("download_covers", true));
        dwnCovers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    SharedPreferences.Editor edit = getSharedPreferences("addtional_settings", MODE_PRIVATE).edit();
                    edit.putBoolean("download_covers", true);
                    edit.commit();
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("addtional_settings", MODE_PRIVATE).edit();
                    edit.putBoolean("download_covers", false);
                    edit.commit();
                }
                return true;
            }
        });

        final CheckBoxPreference infoWiFiOnly = (CheckBoxPreference) getPreferenceScreen().findPreference("wi_fi_info_download");
        // wi_fi_info_download defaults to false, while download_info and download_lyrics below
        // default to true.
        infoWiFiOnly.setChecked(getSharedPreferences("addtional_settings", MODE_PRIVATE).getBoolean("wi_fi_info_download", false));
        infoWiFiOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    SharedPreferences.Editor edit = getSharedPreferences("addtional_settings", MODE_PRIVATE).edit();
                    edit.putBoolean("wi_fi_info_download", true);
                    edit.commit();
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("addtional_settings", MODE_PRIVATE).edit();
                    edit.putBoolean("wi_fi_info_download", false);
                    edit.commit();
                }
                return true;
            }
        });

        final CheckBoxPreference dwnInfo = (CheckBoxPreference) getPreferenceScreen().findPreference("download_info");
        // Same read-then-listen pattern as download_covers, with download_info defaulting to true
        // when never stored.
        dwnInfo.setChecked(getSharedPreferences("addtional_settings", MODE_PRIVATE).getBoolean("download_info", true));
        dwnInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    SharedPreferences.Editor edit = getSharedPreferences("addtional_settings", MODE_PRIVATE).edit();
                    edit.putBoolean("download_info", true);
                    edit.commit();
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("addtional_settings", MODE_PRIVATE).edit();
                    edit.putBoolean("download_info", false);
                    edit.commit();
                }
                return true;
            }
        });


        final CheckBoxPreference dwnLyrics = (CheckBoxPreference) getPreferenceScreen().findPreference("download_lyrics");
        // download_lyrics also defaults to true and is written back on every change.
        dwnLyrics.setChecked(getSharedPreferences("addtional_settings", MODE_PRIVATE).getBoolean("download_lyrics", true));
        dwnLyrics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().equals("true")) {
                    SharedPreferences.Editor edit = getSharedPreferences("addtional_settings", MODE_PRIVATE).edit();
                    edit.putBoolean("download_lyrics", true);
                    edit.commit();
                } else {
                    SharedPreferences.Editor edit = getSharedPreferences("addtional_settings", MODE_PRIVATE).edit();
                    edit.putBoolean("download_lyrics", false);
                    edit.commit();
                }
                return true;
            }
        });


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
        // Scrobble settings are read from the default preferences, defaulting to off;
        // LastFmRecommended is refreshed only when scrobbling is on and its instance exists.
        boolean isScrobbled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_scrobbled", false);
        if (isScrobbled && LastFmRecommended.getInstance() != null) LastFmRecommended.getInstance().onUpdate();

        // The percentage defaults to 50. Both values reach the audio service only if an instance
        // exists at this moment; otherwise this stop applies nothing.
        int scrobblePercent = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("fm_percent", 50);
        if (AudioService.getAudioPlayerService() != null)
            AudioService.getAudioPlayerService().setScrobbleParams(isScrobbled, scrobblePercent);

        // The analytics session is closed before super.onStop, pairing with the start in onStart.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // When joined, the join item is disabled so it cannot be pressed again, and no click
        // listener is added.
        if (resultCode == VQuickService.STATUS_JOINED) {
            getPreferenceScreen().findPreference("is_joined").setEnabled(false);
            edit.commit();
            isJoined = true;
        }

        // When not joined, the item is enabled and setListener attaches the click that starts the
        // join.
        if (resultCode == VQuickService.STATUS_NOT_JOINED) {
            getPreferenceScreen().findPreference("is_joined").setEnabled(true);
            edit.commit();
            isJoined = false;
            setListener(isJoined);
        }
    }

    /**
     * Does nothing when isJoined is true, so a listener is attached only for the not-joined
     * result.
     */
    private void setListener(boolean isJoined) {
        if (!isJoined) {
            Preference joinPreference = findPreference("is_joined");
            joinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The click sends JOIN_GROUP and disables the item at once so further taps
                    // send nothing more. Returning false leaves the click unconsumed, so the
                    // preference's default click handling still runs.
                    Intent i = new Intent("com.solvelio.vk.player.intent.action.JOIN_GROUP").setPackage(getPackageName());
                    startService(i);
                    getPreferenceScreen().findPreference("is_joined").setEnabled(false);
                    edit.commit();
                    return false;
                }
            });
        }
    }

}
