/*
 * Checks the clock alarm set from its settings screen, the battery low and charging announcements,
 * and the limit on how often the full-battery message may repeat. Each check starts from
 * preferences written directly and ends with what the speech engine was given.
 */
package com.dalnotia.voicephonepro;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClockAndBatteryTest extends AppTestBase {

    @Test
    public void clockScreenSetsTheAlarmThatSpeaksTheTime() throws Exception {
        pref.edit().putString("ClockFreq", "30").putString("PreClockMessage", "It is").putString("ClockMessage", "now").commit();
        SubSettings clock = open("ClockSettings");
        assertEquals("30 minutes", clock.findPreference("ClockFreq").getSummary());
        tap(clock, "ReadClock");
        ShadowAlarmManager alarms = alarms();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // ClockFreq holds minutes as a string, so "30" becomes a repeat interval of 30 * 60 * 1000
        // ms.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());

        // Sends the alarm's pending intent now instead of waiting for its time.
        alarm.operation.send();
        idle();
        List<String> spoken = runServices();
        assertEquals(1, spoken.size());
        // The time is not fixed, so the pattern only requires digits between the prefix and the
        // message, each joined to them by a comma and three spaces.
        assertTrue(spoken.get(0), spoken.get(0).matches("It is, {3}\\d.*\\d.*, {3}now"));

        // A second tap switches reading off, and the alarm is cancelled.
        tap(clock, "ReadClock");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void batteryLowAndChargingAreAnnounced() {
        pref.edit().putBoolean("EnableBatteryLow", true).putBoolean("EnableBatteryCharging", true).commit();
        broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(Arrays.asList("Battery is low", "Battery is charging"), runServices());

        // Of these three reports, only the first 50% is spoken, with its level appended. Both 45%
        // and the repeated 50% add nothing.
        charging(45);
        charging(50);
        charging(50);
        // The list is cumulative, so the first two entries come from the earlier broadcasts.
        assertEquals(Arrays.asList("Battery is low", "Battery is charging", "Battery is charging  50%"), runServices());
    }

    @Test
    public void fullBatteryIsAnnouncedAtMostEveryFiveMinutes() {
        pref.edit().putBoolean("EnableBatteryCharging", true).putString("BatteryFullChargedMessage", "Full").commit();
        runService(new Intent()); // the service, and with it its battery receiver, is running
        charging(100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4));
        charging(100);
        // After 4 minutes the second full report is held back. One more minute makes five, and the
        // third report is spoken.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        charging(100);
        assertEquals(Arrays.asList("Full", "Full"), runServices());
    }

    private void charging(int percent) {
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
