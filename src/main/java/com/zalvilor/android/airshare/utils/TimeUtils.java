/*
 * Converts between epoch milliseconds and text: pattern-based formatting and parsing with
 * SimpleDateFormat, clock-style duration strings, and a today, yesterday or medium-date label for
 * a timestamp. Each call builds its own formatter in the default time zone and locale, so the
 * methods share no state.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.zalvilor.android.hishare.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    public static final String ZERO_DURATION = "00:00";
    public static final String ZERO = "0";
    public static final String COLON = ":";
    public static final int TEN = 10;
    public static final int SIXTY = 60;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_HOUR = 3600 * MILLIS_PER_SECOND;

    public static String formatDate(String pattern, long date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        return simpleDateFormat.format(new Date(date));
    }

    /**
     * On a ParseException the stack trace is printed and 0 is returned, the same value a
     * successful parse of the epoch would give.
     */
    public static long parseDate(String pattern, String date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        long result = 0;
        try {
            result = simpleDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String formatTimestamp(long date, String pattern){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return  simpleDateFormat.format(new Date(date));
    }

    /**
     * Durations under an hour give mm:ss and longer ones give hh:mm:ss; for example 3,725,000 ms
     * is 3725 s, which splits into 1 h, 2 min and 5 s, giving 01:02:05.
     */
    public static String formatDuration(long duration){
        String durationText = "";
        if(duration <= 0){
            durationText = ZERO_DURATION;
        }else if(duration < MILLIS_PER_HOUR){
            long minutes = (duration / MILLIS_PER_SECOND) / SIXTY;
            long remainder = (duration / MILLIS_PER_SECOND) % SIXTY;
            // A positive duration below 1000 ms truncates to zero seconds, so it is raised to one
            // second and a nonzero duration never reads as zero; 500 ms gives 00:01.
            if (minutes == 0L && remainder == 0L) {
                // "00:00"
                remainder = 1; // "00:01"
            }
            // Values under 10 get a leading zero, and minutes stay below 60 because the duration
            // is under an hour.
            durationText = (minutes < TEN ? ZERO + minutes : minutes + "")
                    + COLON
                    + (remainder < TEN ? ZERO + remainder : remainder + "");
        }else if(duration > MILLIS_PER_HOUR) {
            long hours = (duration / MILLIS_PER_SECOND) / SIXTY / SIXTY;
            long minute = (duration / MILLIS_PER_SECOND) / SIXTY % SIXTY;

            long second = (duration / MILLIS_PER_SECOND) % SIXTY;

            // Hours are not capped at two digits, so 100 hours prints as 100:00:00.
            durationText = (hours < TEN ? ZERO + hours : hours + "")
                    + COLON
                    + (minute < TEN ? ZERO + minute : minute + "")
                    + COLON
                    + (second < TEN ? ZERO + second : second + "");
        }else {
            // Reached only when duration equals exactly MILLIS_PER_HOUR, 3,600,000 ms.
            durationText = ZERO_DURATION;
        }

        return durationText;
    }

    public static String formatRelativeDate(Context context, long date){
        String relativeTime = "";
        Calendar rightNow = Calendar.getInstance();
        // The calendar is moved back one day so yesterday can be compared as a yyyy-MM-dd string;
        // comparing day strings means any time on the same calendar day matches.
        rightNow.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String yesterday = localSimpleDateFormat.format(rightNow.getTime());
        String today = localSimpleDateFormat.format(System.currentTimeMillis());
        String day = localSimpleDateFormat.format(new Date(date));
        if (today.equals(day)) {
            relativeTime = context.getString(R.string.format_time_today);
        } else if (yesterday.equals(day)) {
            relativeTime = context.getString(R.string.format_time_yesterday);
        }else{
            // Dates older than yesterday use the device's medium date format from Android's
            // DateFormat.
            java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(context);

            relativeTime = dateFormat.format(date);
        }

        return relativeTime;
    }
}
