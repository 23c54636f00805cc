/*
 * Shows a date as a relative day word or a date string, followed by the 24-hour time. The day part
 * compares the date's calendar year and day of year with the current ones in the default time
 * zone.
 */
package com.solvelio.vk.player.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solvelio.vk.player.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeTextView extends TextView {

    public DateTimeTextView(Context context) {
        super(context);
    }

    public DateTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTimeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes Unix seconds and scales them to milliseconds for Date.
     */
    public void setDateTime(long seconds) {
        setDateTime(new Date(seconds * 1000));
    }

    public void setDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);
        int currentDate = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTime(date);
        int receivedYear = calendar.get(Calendar.YEAR);

        String dateWord;

        // Any earlier calendar year gets the full date with year, so Dec 31 seen on Jan 1 shows as
        // a date, not as yesterday.
        if (currentYear - receivedYear > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
            dateWord = dateFormat.format(date);
        } else {
            int receivedDate = calendar.get(Calendar.DAY_OF_YEAR);
            // Same year: a day-of-year difference of 0 gives today and 1 gives yesterday, so day
            // 64 now and day 63 received gives yesterday. Any other difference, later days
            // included, shows day and month.
            if (currentDate - receivedDate == 0) {
                dateWord = getResources().getString(R.string.sToday);
            } else if (currentDate - receivedDate == 1) {
                dateWord = getResources().getString(R.string.sYesterday);
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
                dateWord = dateFormat.format(date);
            }
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        setText(String.format("%s, %s", dateWord, timeFormat.format(date)));
    }
}
