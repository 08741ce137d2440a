/*
 * Covers the general settings: a night window that silences reminders, the status notification
 * switch, the volume limit, and the shake switch that needs an accelerometer. Night mode is
 * checked by sending a reminder broadcast straight to Listener and comparing how many texts were
 * spoken before and after.
 */
package com.dalnotia.voicephonepro;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeneralSettingsTest extends AppTestBase {

    /** Now plus some minutes, as "HH:mm". */
    private static String inMinutes(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        // Built relative to now so the tests work at any hour. Near midnight the result wraps, so
        // 23:59 plus 2 minutes gives 00:01.
        return new SimpleDateFormat("HH:mm").format(time.getTime());
    }

    /** Whether a reminder is spoken with night mode on from start to end. */
    private boolean spokenInNightMode(String start, String end) {
        pref.edit().putBoolean("EnableNM", true).putString("NMStartTime", start).putString("NMEndTime", end).commit();
        // runServices() returns everything spoken so far, so only growth in its size counts.
        int before = runServices().size();
        // Addressed to Listener by class, with the reminder action name taken from resources.
        broadcast(new android.content.Intent(app.getString(R.string.reminder_alarmname)).setClass(app, Listener.class)
                .putExtra("ReminderText", "Hello"));
        return runServices().size() > before;
    }

    @Test
    public void nightModeWindowKeepsQuiet() {
        // Now falls inside the window from -2 to +2 minutes, so it stays silent. A window starting
        // in 2 minutes has not begun yet, so the reminder is spoken.
        assertFalse(spokenInNightMode(inMinutes(-2), inMinutes(2)));
        assertTrue(spokenInNightMode(inMinutes(2), inMinutes(3)));
        // start later than end: the window runs across midnight
        assertFalse(spokenInNightMode(inMinutes(3), inMinutes(2)));
        // This window runs from 2 minutes ahead, through midnight, to 2 minutes ago, so now lies
        // outside it and the reminder is spoken.
        assertTrue(spokenInNightMode(inMinutes(2), inMinutes(-2)));
    }

    @Test
    public void statusNotificationIsShownAndHidden() {
        // Starting from true, the first tap turns hiding off and the notification appears. The
        // second tap hides it again.
        pref.edit().putBoolean("HideStatusNotify", true).commit();
        SubSettings general = open("GeneralSettings");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        tap(general, "HideStatusNotify");
        assertEquals("Voice Phone is on", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        tap(general, "HideStatusNotify");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void volumeOverHundredIsRefused() {
        Preference volume = open("GeneralSettings").findPreference("NotifyVolume");
        // 101 is refused and 100 is accepted, so the limit includes 100 itself.
        assertFalse(volume.getOnPreferenceChangeListener().onPreferenceChange(volume, "101"));
        assertTrue(volume.getOnPreferenceChangeListener().onPreferenceChange(volume, "100"));
    }

    @Test
    public void shakeToSilenceNeedsAnAccelerometer() {
        SubSettings general = open("GeneralSettings");
        tap(general, "Shake2Silence");
        // With no accelerometer the tap is undone and a toast explains why.
        assertFalse(((TwoStatePreference) general.findPreference("Shake2Silence")).isChecked());
        assertEquals("This device has no accelerometer", ShadowToast.getTextOfLatestToast());

        // Once an accelerometer is added, the same tap sticks.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        tap(general, "Shake2Silence");
        assertTrue(pref.getBoolean("Shake2Silence", false));
    }
}
