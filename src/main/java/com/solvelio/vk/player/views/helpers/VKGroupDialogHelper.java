/*
 * Decides whether a group dialog is due by storing a day of the month in the default shared
 * preferences. The constructor records today only when nothing is stored yet; the default 0 means
 * unset, since days run from 1 to 31.
 */
package com.solvelio.vk.player.views.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class VKGroupDialogHelper {
    Context context;
    public VKGroupDialogHelper(Context pContext){
            context = pContext;
        if(isSaveNeeded())
            saveDayToShow();
    }

     public void saveDayToShow(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putInt("day_to_show_vk_groupdialog", getCurrentDay());
        ed.commit();
    }

    private int getCurrentDay(){
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DATE);
    }

    private SharedPreferences getSharedPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean checkIfTimeToShow(){
        int currentDay = getCurrentDay();
        int daySaved = getSavedDayToShow();
        // Any different day counts, in either direction: saved 31 and today 1 give 30, so it is
        // time to show.
        int days = Math.abs(currentDay - daySaved);
        if(days>=1)
            return true;
        return false;
    }

    private int getSavedDayToShow(){
        return getSharedPreferences().getInt("day_to_show_vk_groupdialog", 0);
    }
    private boolean isSaveNeeded(){
        if(getSavedDayToShow()==0)
            return true;
        return false;
    }
}
