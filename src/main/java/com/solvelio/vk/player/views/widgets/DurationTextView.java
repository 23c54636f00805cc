/*
 * Formats a number of seconds by integer division, using the longer pattern from 3600 up. The
 * millisecond variant truncates to whole seconds first.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a duration as m:ss, or as h:mm:ss from one hour up (125 → "2:05", 3725 → "1:02:05").
 */
public class DurationTextView extends TextView {

    public DurationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int seconds) {
        if (seconds >= 3600) {
            setText(String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60));
        } else {
            setText(String.format("%d:%02d", seconds / 60, seconds % 60));
        }
    }

    /**
     * 125999 ms becomes 125 s, which shows as "2:05".
     */
    public void setDurationMilliseconds(int milliseconds) {
        setDuration(milliseconds / 1000);
    }
}
