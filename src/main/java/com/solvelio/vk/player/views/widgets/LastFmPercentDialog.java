/*
 * Edits the integer preference "fm_percent" (default 50) in a dialog that holds a seek bar and a
 * text label. The constructor loads the stored value into percent. onBindDialogView shows that
 * value and registers this object as the bar's listener. Each move of the bar recomputes percent
 * and the label, and onDialogClosed writes percent back only when the dialog was confirmed.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelio.vk.player.R;

public class LastFmPercentDialog extends DialogPreference implements SeekBar.OnSeekBarChangeListener{
    private SharedPreferences sp;
    private TextView percentText;
    private SeekBar seeker;
    private int percent;

    public LastFmPercentDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.xml.lfm_percent_dialog);

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        percent = sp.getInt("fm_percent", 50);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        percentText = (TextView) view.findViewById(R.id.fmPercentText);
        seeker = (SeekBar) view.findViewById(R.id.fmPercentBar);
        // the bar's progress 0..50 maps to 50..100 percent
        seeker.setMax(50);
        percentText.setText(String.valueOf(percent));
        // The bar starts at 0, so the stored value is shifted down by 50: a stored 75 puts the
        // thumb at 25.
        seeker.setProgress(percent - 50);
        // The listener is attached after the initial progress is set, so that setup step does not
        // pass through onProgressChanged.
        seeker.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog leaves the stored value unchanged. commit() writes synchronously
        // before returning.
        if (positiveResult) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("fm_percent", percent);
            ed.commit();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shifts the bar position back into percent: a progress of 30 gives 80, and the ends of
        // the bar give 50 and 100.
        percent = progress + 50;
        percentText.setText(String.valueOf(percent));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
