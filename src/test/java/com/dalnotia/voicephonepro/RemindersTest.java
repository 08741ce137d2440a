/*
 * Covers the reminder feature end to end: adding, editing and deleting through
 * AddReminderActivity, and the alarms each step leaves behind. Reminders are stored as a string
 * set under REMINDERSET_KEY. Each entry has the form "text--SPLIT--millis--SPLIT--repeat mode",
 * and the trigger time in milliseconds doubles as the reminder's preference key. Robolectric does
 * not launch activities started for a result. So each test builds the form from the captured
 * intent and hands its result back to the settings activity by hand. Other tests cover
 * rescheduling for each repeat mode, refusing empty text, and rescheduling everything after boot.
 */
package com.dalnotia.voicephonepro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemindersTest extends AppTestBase {

    @Test
    public void addEditDeleteAndSpeakAReminder() throws Exception {
        SubSettings reminders = open("ReminderSettings");
        tap(reminders, "AddReminder");
        // The form is started for a result, so its intent is captured here and the activity is
        // built from it.
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        AddReminderActivity form = Robolectric.buildActivity(AddReminderActivity.class, add.intent).setup().get();
        ((EditText) form.findViewById(R.id.editTextReminder)).setText("Take the pills");
        form.findViewById(R.id.editTextDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date in 2030 keeps the alarm in the future whenever the test runs.
        date.updateDate(2030, Calendar.MARCH, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        form.findViewById(R.id.editTextTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        form.findViewById(R.id.buttonSaveReminder).performClick();
        assertTrue(form.isFinishing());
        // The form's result code and intent are passed back manually, since Robolectric does not
        // deliver them.
        shadowOf(activity).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();

        Calendar at = Calendar.getInstance();
        // The trigger time is read back through a Calendar so the fields compare in the local time
        // zone.
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Arrays.asList(2030, Calendar.MARCH, 4, 9, 15), Arrays.asList(at.get(Calendar.YEAR),
                at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        assertEquals(1, pref.getStringSet(SubSettings.REMINDERSET_KEY, null).size());
        // The preference for the reminder is keyed by its trigger time in milliseconds.
        assertTrue(reminders.findPreference(String.valueOf(at.getTimeInMillis())).getTitle().equals("Take the pills"));

        // Sending the alarm's PendingIntent delivers it as if the time had come.
        alarms().peekNextScheduledAlarm().operation.send();
        idle();
        assertEquals(Collections.singletonList("Take the pills"), runServices());

        tap(reminders, String.valueOf(at.getTimeInMillis()));
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        form = Robolectric.buildActivity(AddReminderActivity.class, edit.intent).setup().get();
        assertEquals("Take the pills", ((EditText) form.findViewById(R.id.editTextReminder)).getText().toString());
        form.findViewById(R.id.buttonDeleteReminder).performClick();
        // The delete button's result goes back the same way as the save result.
        shadowOf(activity).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
        assertTrue(pref.getStringSet(SubSettings.REMINDERSET_KEY, null).isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(reminders.findPreference(String.valueOf(at.getTimeInMillis())));
    }

    @Test
    public void editOpenWhileTheScreenTurnsStillReplacesTheReminder() {
        // One hour ahead, so the stored reminder is still in the future.
        long at = System.currentTimeMillis() + 3600000;
        pref.edit().putStringSet(SubSettings.REMINDERSET_KEY, Collections.singleton("Call mum--SPLIT--" + at + "--SPLIT--off")).commit();
        tap(open("ReminderSettings"), String.valueOf(at));
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        // The settings activity is recreated while the edit form is open; the result then arrives
        // at the new instance.
        activity = screen.recreate().get();
        // Copying the edit intent keeps whatever extras identify the reminder; only the text is
        // changed.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent(edit.intent).putExtra("ReminderText", "Call dad"));
        idle();
        // The entry is replaced rather than added: there is still one entry, with the same time
        // and repeat mode.
        assertEquals(Collections.singleton("Call dad--SPLIT--" + at + "--SPLIT--off"), pref.getStringSet(SubSettings.REMINDERSET_KEY, null));
        // One alarm remains, so the old alarm was not left beside a new one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The fragment is looked up again, because the earlier reference belonged to the destroyed
        // activity.
        SubSettings reminders = (SubSettings) activity.getFragmentManager().findFragmentById(R.id.container);
        assertEquals("Call dad", reminders.findPreference(String.valueOf(at)).getTitle());
    }

    @Test
    public void repeatingReminderIsSetAgainByEachRepeatMode() {
        String[] modes = app.getResources().getStringArray(R.array.reminderRepeatArray);
        // Minutes per repeat mode, in the order of reminderRepeatArray: 15, 30, 60, one day (1440)
        // and one week (10080).
        long[] minutes = {15, 30, 60, 24 * 60, 7 * 24 * 60};
        for (int i = 0; i < modes.length; i++) {
            Intent fired = new Intent(app.getString(R.string.reminder_alarmname)).setClass(app, Listener.class)
                    .putExtra("ReminderText", "Stretch").putExtra("Repeat", true).putExtra("RepeatMode", modes[i]).putExtra("ReminderCode", i);
            // Taking the time before the broadcast makes the gap at least the interval; 5 s allows
            // for the time the broadcast takes. For the 15-minute mode the gap must lie in
            // [900000, 905000) ms.
            long before = System.currentTimeMillis();
            broadcast(fired);
            long next = alarms().getNextScheduledAlarm().triggerAtTime - before;
            assertTrue(modes[i], next >= minutes[i] * 60000 && next < minutes[i] * 60000 + 5000);
        }
        // Each of the five firings also asks for the text to be spoken once.
        assertEquals(5, runServices().size());
    }

    @Test
    public void emptyTextIsRefused() {
        // Built with no intent, so the reminder text is empty.
        AddReminderActivity form = Robolectric.buildActivity(AddReminderActivity.class).setup().get();
        form.findViewById(R.id.buttonSaveReminder).performClick();
        // The form stays open and shows a message instead of finishing.
        assertFalse(form.isFinishing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Enter the reminder text", message.getText().toString());
    }

    @Test
    public void bootSetsTheClockAndEveryReminderAgain() {
        long later = System.currentTimeMillis() + 3600000;
        pref.edit().putBoolean("ReadClock", true).putStringSet(SubSettings.REMINDERSET_KEY, new HashSet<>(Arrays.asList(
                "Call mum--SPLIT--" + later + "--SPLIT--off", "Water plants--SPLIT--" + (later + 1) + "--SPLIT--Every day"))).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Three alarms: one for the clock and one for each of the two reminders.
        assertEquals(3, alarms().getScheduledAlarms().size());
        // The intervals of the three alarms must add up to 900000 ms; a daily interval of 86400000
        // ms on any of them would exceed that.
        assertEquals(15 * 60000, alarms().getScheduledAlarms().stream().mapToLong(a -> a.getIntervalMs()).sum());
    }
}
