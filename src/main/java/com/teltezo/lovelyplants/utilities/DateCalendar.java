package com.teltezo.lovelyplants.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateCalendar {

    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern, in the device's time zone.
     */
    public static String convertMillisToDateFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
