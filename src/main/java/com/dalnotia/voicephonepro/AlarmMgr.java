/*
 * Schedules broadcasts to Listener through AlarmManager: one-shot reminders at an exact time, and
 * named repeating alarms aligned to interval boundaries. A PendingIntent is identified by its
 * action plus request code, and extras take no part in the match. The cancel methods therefore
 * rebuild an intent with the same action and code to reach the scheduled one. Reminders all share
 * the reminder_alarmname action and differ by reminderCode.
 */
package com.dalnotia.voicephonepro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class AlarmMgr {
    public static final String REMINDER_TEXT = "ReminderText";
    public static final String REMINDER_CODE = "ReminderCode";
    public static final String REPEAT = "Repeat";
    public static final String REPEAT_MODE = "RepeatMode";

    /**
     * repeatMode is matched by position against the first five reminderRepeatArray items, giving
     * 15 min, 30 min, 1 h, 1 day or 1 week; an unmatched mode leaves 0. The interval is used only
     * when startTime is 0, e.g. hourly mode with start 0 fires 3,600,000 ms from now. AlarmManager
     * receives a single trigger, not the interval. repeatMode must be non-null when repeat is
     * true.
     */
    public void SetReminder(Context ctx, int reminderCode, String reminderText, long startTime, Boolean repeat, String repeatMode) {
        long intervalms = 0;
        String[] repeatArray = ctx.getResources().getStringArray(R.array.reminderRepeatArray);
        if (repeat){
            if (repeatMode.equals(repeatArray[0]))
                intervalms = 1000 * 60 * 15;
            else if (repeatMode.equals(repeatArray[1]))
                intervalms = 1000 * 60 * 30;
            else if (repeatMode.equals(repeatArray[2]))
                intervalms = 1000 * 60 * 60;
            else if (repeatMode.equals(repeatArray[3]))
                intervalms = 1000 * 60 * 60 * 24;
            else if (repeatMode.equals(repeatArray[4]))
                intervalms = 1000 * 60 * 60 * 24 * 7;
        }
        if (startTime == 0)
            startTime = System.currentTimeMillis() + intervalms;

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, Listener.class);
        intent.setAction(ctx.getString(R.string.reminder_alarmname));
        intent.putExtra(REMINDER_TEXT, reminderText);
        intent.putExtra(REPEAT, repeat);
        intent.putExtra(REPEAT_MODE, repeatMode);
        intent.putExtra(REMINDER_CODE, reminderCode);
        // Scheduling again with the same reminderCode replaces the earlier reminder's extras and
        // trigger time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, reminderCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Below API 19 set is used; API 23 and up uses setExactAndAllowWhileIdle so the alarm can
        // fire in Doze; API 19 to 22 uses setExact.
        if (Build.VERSION.SDK_INT < 19) {
            am.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= 19)
                    am.setExact(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
            }
        }
    }

    public void CancelReminder(Context ctx, int reminderCode) {
        CancelAlarm(ctx, ctx.getString(R.string.reminder_alarmname), reminderCode);
    }

    /**
     * interval is in minutes and must be non-zero, since it is used as a modulo divisor below.
     */
    public void SetAlarm(Context ctx, String name, int alarmCode, int interval) {
        long intervalms = 1000 * 60 * interval;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, Listener.class);
        intent.setAction(name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, alarmCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        // Example: interval 15 gives 900,000 ms; now = 1,000,000 gives (1,900,000 % 900,000) =
        // 100,000, so start = 1,800,000. Multiples are counted from the epoch, so boundaries are
        // in UTC.
        long startTime = cal.getTimeInMillis();
        // Align the first trigger to the next multiple of the interval
        if (startTime % intervalms != 0)
            startTime = startTime + intervalms - (startTime + intervalms) % intervalms;
        // Cancelling first drops any earlier schedule under this action and code; the inexact
        // repeat lets the system batch firings, so they may drift from the boundaries.
        am.cancel(pendingIntent);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, intervalms, pendingIntent);
    }

    public void CancelAlarm(Context ctx, String name, int alarmCode) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, Listener.class);
        intent.setAction(name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, alarmCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }
}
