/*
 * Drives caller ID and text reading through the broadcasts the system would send, then reads back
 * what the speech engine was given. A stub contacts provider answers every lookup but knows only
 * one number, and each test starts with both features switched on. Texts arrive as raw PDUs built
 * from hex, so the app's decoding runs on real byte layouts. The last test clears all settings
 * first to show that switching a feature on asks for permissions instead of turning it on.
 */
package com.dalnotia.voicephonepro;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.TwoStatePreference;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallsAndTextsTest extends AppTestBase {
    /** SMS-DELIVER from 5551234 with the 7-bit text "Hello". */
    private static final byte[] HELLO = hex("000407815515 32F4 0000 21307121430000 05C8329BFD06");

    /** The contacts: 5551234 is Alice Smith. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the display name column is filled. Any other number gets an empty cursor and is
            // treated as unknown, as the filter test shows.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.DISPLAY_NAME});
            // The number is taken from the last path segment of the lookup URI.
            if (uri.getLastPathSegment().equals("5551234")) cursor.addRow(new Object[]{"Alice Smith"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void contacts() {
        // Registered under the real contacts authority, so the app's lookups reach this stub.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Both switches are on for every test here; switchesStayOffUntilPermissionIsGranted clears
        // them again.
        pref.edit().putBoolean("EnableCID", true).putBoolean("EnableText", true).commit();
    }

    @Test
    public void ringingCallFromContactIsAnnouncedAndOffHookStops() {
        pref.edit().putString("CallMessagePost", "is calling").commit();
        call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // The spoken text is the fixed prefix, then the contact's name, then the CallMessagePost
        // text.
        assertEquals(Collections.singletonList("Incoming Call from Alice Smith is calling"), runServices());

        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Going off hook starts the service with the stop command instead of speaking anything.
        assertEquals(SpeechService.SPEECH_SERVICE_STOP_SPEAK, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
    }

    @Test
    public void filterAndNumbers() {
        pref.edit().putString("Filter", "ONLY_CONTACTS").commit();
        call(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Under ONLY_CONTACTS an unknown number is not announced at all.
        assertTrue(runServices().isEmpty());

        pref.edit().putString("Filter", "ONLY_NON_CONTACTS").commit();
        // Under ONLY_NON_CONTACTS the contact is skipped, and only 5559876 is announced.
        call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        call(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        pref.edit().putString("Filter", "ALL_CALLS").commit();
        // The number -2 and a missing number are both announced as a private number.
        call(TelephonyManager.EXTRA_STATE_RINGING, "-2");
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        call(TelephonyManager.EXTRA_STATE_RINGING, null);
        // An unknown number is read digit by digit, with a space between each digit.
        assertEquals(Arrays.asList("Incoming Call from 5 5 5 9 8 7 6   ", "Incoming Call from a private number  ",
                "Incoming Call from a private number  "), runServices());
    }

    @Test
    public void repeatCountAndItsSummary() {
        // CIDRepeat is stored as a string; with 3, one ringing is spoken three times.
        pref.edit().putString("CIDRepeat", "3").commit();
        call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertEquals(3, runServices().size());

        SubSettings calls = open("CallSettings");
        ListPreference repeat = (ListPreference) calls.findPreference("CIDRepeat");
        assertEquals("Repeat 3 times", repeat.getSummary());
        // Calling the change listener directly updates the summary without tapping the list; "33"
        // is shown as continuous.
        repeat.getOnPreferenceChangeListener().onPreferenceChange(repeat, "33");
        assertEquals("Repeat continuously", repeat.getSummary());
    }

    @Test
    public void textMessageIsReadWithSenderAndBody() {
        pref.edit().putString("TextMessage", "Text from").commit();
        text(HELLO);
        // "Hello" in two parts of a long text, in UCS-2: "Hel" and "lo"
        byte[] first = hex("004407815515 32F4 0008 21307121430000 0C 0500032A0201 00480065006C");
        byte[] second = hex("004407815515 32F4 0008 21307121430000 0A 0500032A0202 006C006F");
        // Both parts travel in one broadcast and are read as a single "Hello".
        text(first, second);
        // TextSenderOnly drops the body and the period, leaving only the prefix and the sender.
        pref.edit().putBoolean("TextSenderOnly", true).commit();
        text(HELLO);
        List<String> spoken = runServices();
        assertEquals("Text from Alice Smith.                 Hello", spoken.get(0));
        assertEquals("Text from Alice Smith.                 Hello", spoken.get(1));
        assertEquals("Text from Alice Smith", spoken.get(2));
    }

    @Test
    public void callEndingWhileMusicKeepsQuietStillLetsTextsBeRead() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        pref.edit().putBoolean("DisableOnMusic", true).commit();
        call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        shadowOf(audio).setIsMusicActive(true);
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(audio).setIsMusicActive(false);
        text(HELLO);
        // Index 0 holds the ringing call's announcement. With TextMessage unset, the default
        // prefix "New Text Message from" is used.
        assertEquals("New Text Message from Alice Smith.                 Hello", runServices().get(1));
    }

    @Test
    public void switchesStayOffUntilPermissionIsGranted() {
        // Cleared so both switches start off, undoing what the @Before method set.
        pref.edit().clear().commit();
        SubSettings calls = open("CallSettings");
        tap(calls, "EnableCID");
        // The tap leaves the switch off and sends a system permission request instead.
        assertFalse(((TwoStatePreference) calls.findPreference("EnableCID")).isChecked());
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS),
                Arrays.asList(requested()));
        // The permission result is fed in by hand with the screen's request code; two grants turn
        // the switch on.
        calls.onRequestPermissionsResult(SubSettings.REQ_COD_PERMISSION_CID, new String[0],
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(pref.getBoolean("EnableCID", false));

        // Back pops the call screen; open() then builds a fresh activity anyway.
        activity.onBackPressed();
        SubSettings texts = open("TextSettings");
        tap(texts, "EnableText");
        assertFalse(pref.getBoolean("EnableText", false));
        assertEquals(Manifest.permission.RECEIVE_SMS, requested()[0]);
        texts.onRequestPermissionsResult(SubSettings.REQ_COD_PERMISSION_SMS, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(pref.getBoolean("EnableText", false));
    }

    /** A text arrives, in these parts. */
    private void text(byte[]... pdus) {
        // The PDUs go in as an Object array under "pdus", the layout the SMS broadcast uses.
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus));
    }

    /** The permissions that the screen asked the system for. */
    private String[] requested() {
        // Robolectric records a permission request as an activity started for a result, and the
        // permission names are read from its extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        return request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    }

    private static byte[] hex(String s) {
        // Spaces only group the digits for reading and are dropped. Each following pair of hex
        // digits becomes one byte, so "FF" parses to 255 and becomes -1 after the cast, while an
        // odd last digit is ignored.
        s = s.replace(" ", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
