/*
 * Turns battery-change broadcasts into ACTION_BATTERY_NOTIFY broadcasts with a "percent" extra
 * while the battery is charging or full. Each multiple of ten is announced once per charging
 * session, and 100 is repeated at most every five minutes. State lives in two instance fields, so
 * it carries over only between calls on the same receiver object.
 */
package com.dalnotia.voicephonepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

public class BatteryStatReceiver extends BroadcastReceiver{

    public static final String ACTION_BATTERY_NOTIFY = "com.dalnotia.voicephonepro.batterynotification";
    /**
     * 0 means nothing announced yet.
     */
    int lastNotifyBatteryPercent = 0;
    /**
     * elapsedRealtime of the last full-battery announcement; 0 means none.
     */
    long batteryFullLastNotificationTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception ends handling with no broadcast.
        try {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // FULL counts as charging, so a full battery plugged in keeps being reported.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // When not charging, the last percent resets to 0 so the next charge announces again.
            if (isCharging) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 50, scale 100 gives 50. Truncation: 199/200 gives 99.5, cast to
                // 99, so 100 appears only when level equals scale.
                int batteryPercent = (int) ((level / (float) scale) * 100);

                // Percentages that are not multiples of ten are ignored and change no state.
                if (batteryPercent % 10 == 0){
                    if (lastNotifyBatteryPercent != batteryPercent || batteryPercent == 100){
                        // A full battery is announced again at most every 5 minutes
                        boolean tooSoon = false;
                        // Reaching any other multiple of ten clears the full-battery timer, so the
                        // next 100 is announced at once.
                        if (batteryPercent == 100){
                            if (batteryFullLastNotificationTime == 0){
                                batteryFullLastNotificationTime = SystemClock.elapsedRealtime();
                            }
                            else{
                                long currentTime = SystemClock.elapsedRealtime();
                                // Integer division: 4 minutes 59 seconds counts as 4, which is
                                // still too soon.
                                long minutes = (currentTime - batteryFullLastNotificationTime) / 1000 / 60;
                                if (minutes >= 5)
                                    batteryFullLastNotificationTime = currentTime;
                                else
                                    tooSoon = true;
                            }
                        }
                        else
                            batteryFullLastNotificationTime = 0;
                        if (!tooSoon) {
                            Intent battNotify = new Intent(ACTION_BATTERY_NOTIFY);
                            battNotify.putExtra("percent", batteryPercent);
                            context.sendBroadcast(battNotify);
                            lastNotifyBatteryPercent = batteryPercent;
                        }
                    }
                }
            }
            else
                lastNotifyBatteryPercent = 0;
        }
        catch (Exception ex){

        }
    }
}
