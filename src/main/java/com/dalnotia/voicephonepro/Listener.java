/*
 * Turns phone events into spoken announcements by sending commands to SpeechService: incoming
 * calls, SMS, app notifications, battery events, reminders and its own clock and mail alarms.
 * onReceive first checks the master switch and the global conditions in shouldWeNotify, then
 * routes each action to a handler. A handler builds its text from preferences and calls speak,
 * usually after startSco. Static fields hold headset state and the last phone state across
 * broadcasts, so the other handlers can stay silent while a call is ringing or in progress.
 */
package com.dalnotia.voicephonepro;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.search.FlagTerm;

/**
 * State that must outlive a single onReceive call is held in static fields, not instance fields.
 */
public class Listener extends BroadcastReceiver {
    /**
     * Set only by Bluetooth headset connection-state broadcasts, so the OnlyOnHeadset check can
     * accept a connected headset even before SCO audio is on.
     */
    private static boolean btHeadsetConnected = false;
    /**
     * Recomputed on every shouldWeNotify call; speak reads it to force the music stream and volume
     * 0.
     */
    private static boolean mediaHeadSetConnected = false; //bt media or wired headset

    //check if we should notify
    private boolean shouldWeNotify(Context context, SharedPreferences pref) {
        // Starts true; each check below can only clear it, never set it back.
        boolean should = true;
        //global settings check
        final boolean optOnlyOnHeadset = pref.getBoolean("OnlyOnHeadset", false);
        final boolean optDisableOnMusic = pref.getBoolean("DisableOnMusic", false);
        final boolean optEnableNM = pref.getBoolean("EnableNM", false);

        //---------- apply settings

        //check headphone status
        AudioManager audMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reset before testing, so a headset unplugged since the last broadcast is noticed.
        mediaHeadSetConnected = false;
        if (audMgr.isBluetoothA2dpOn() || audMgr.isWiredHeadsetOn()) mediaHeadSetConnected = true;

        // With OnlyOnHeadset set, any one of SCO audio, a connected Bluetooth headset or a
        // media/wired headset is enough to keep notifying.
        if (optOnlyOnHeadset && !audMgr.isBluetoothScoOn() && !btHeadsetConnected && !mediaHeadSetConnected)
            should = false;

        //stay silent while music is playing
        if (optDisableOnMusic && audMgr.isMusicActive()) should = false;

        // Night mode compares zero-padded 24-hour "HH:mm" strings, whose text order matches time
        // order. Example: start 21:30 and end 07:30 takes the wrapping branch, so 23:10 and 06:00
        // are silent and 12:00 speaks. Both bounds are exclusive, so exactly 21:30 still speaks.
        // If start equals end, every minute except that one is silent.
        if (optEnableNM) {
            String NMStartTime = pref.getString("NMStartTime", "21:30");
            String NMEndTime = pref.getString("NMEndTime", "07:30");
            Calendar cal = Calendar.getInstance();    // get current date/time
            Date dNow = cal.getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            String nowTime = dateFormat.format(dNow);
            if (NMStartTime.compareTo(NMEndTime) < 0) {
                //time interval starts and ends on the same day
                if ((nowTime.compareTo(NMStartTime) > 0) && (nowTime.compareTo(NMEndTime) < 0))
                    should = false;
            } else {
                //interval begins in one day and ends in the other day
                if ((nowTime.compareTo(NMStartTime) > 0) || (nowTime.compareTo(NMEndTime) < 0))
                    should = false;
            }
        }
        return should;
    }//shouldweNotify ends

    //start or set alarms
    private void StartAlarms(Context context, SharedPreferences pref) {
        // Run at boot to set the clock alarm again and reload the stored reminders.
        AlarmMgr Alarm = new AlarmMgr();
        //Read options when certain alarm goes off
        //first check if options are enabled or disabled
        boolean ReadClock = pref.getBoolean("ReadClock", false);

        //if enabled set corresponding alarms
        if (ReadClock) {
            String freq = pref.getString("ClockFreq", "15");
            // ClockFreq is stored as text; a non-numeric value throws here, and onReceive logs the
            // exception.
            int n = Integer.parseInt(freq);
            Alarm.SetAlarm(context, "ClockAlarm", SubSettings.CLOCK_ALARM_ID, n);
        }
        SubSettings SetReminders = new SubSettings();
        SetReminders.loadReminders(context, true);
    }

    private void HandleClockAlarm(Context context, SharedPreferences pref) {
        boolean ReadClock = pref.getBoolean("ReadClock", false);
        // Stays silent unless the last phone state is unknown or idle, meaning no call is ringing
        // or active. The same test guards the mail, text and app handlers.
        if (ReadClock == false || !(lastPhoneState == null || lastPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)))
            return;
        String ClockMessage = pref.getString("ClockMessage", "");
        String PreClockMessage = pref.getString("PreClockMessage", "");
        boolean vibOnTime = pref.getBoolean("ClockVibrate", false);
        startSco(context, false);
        Calendar cal = Calendar.getInstance();    // get current date/time
        Date dNow = cal.getTime();
        // Uses the device's own 12- or 24-hour time format.
        DateFormat formatter = android.text.format.DateFormat.getTimeFormat(context);
        String strTime = formatter.format(dNow);

        // Blank or whitespace-only messages are skipped. Example: time "9:15 PM", pre-message
        // "Attention" and message "bedtime" give "Attention,   9:15 PM,   bedtime".
        if (!ClockMessage.trim().equals("")) strTime = strTime + ",   " + ClockMessage;

        if (!PreClockMessage.trim().equals("")) strTime = PreClockMessage + ",   " + strTime;

        speak(context, strTime, 1, false, pref);
        if (vibOnTime) {
            AudioManager audMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringermode = audMgr.getRingerMode();
            // The 500 ms vibration happens only in silent or vibrate ringer mode; in normal mode
            // the announcement is speech alone.
            if ((ringermode == AudioManager.RINGER_MODE_SILENT) || ringermode == AudioManager.RINGER_MODE_VIBRATE) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }
        }

    }

    private void HandleMailAlarm(final Context context, final SharedPreferences pref) {
        boolean ReadMail = pref.getBoolean("ReadMail", false);
        if (ReadMail == false || !(lastPhoneState == null || lastPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)))
            return;
        final String MailAddress = pref.getString("MailAddress", "");
        final String MailPwd = pref.getString("MailPwd", "");
        final String MailMessage = context.getString(R.string.mail_newfrom);
        // goAsync keeps the broadcast alive while the network work runs on the new thread.
        // result.finish() sits after the catch, so it is reached after success and after any
        // caught exception.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Port and certificate trust come from the system properties (mail.imaps.*).
                    Store store = Session.getInstance(System.getProperties()).getStore("imaps");
                    store.connect("imap." + MailAddress.substring(MailAddress.indexOf('@') + 1), MailAddress, MailPwd);
                    Folder inbox = store.getFolder("INBOX");
                    inbox.open(Folder.READ_WRITE);
                    // Only messages without the SEEN flag are returned.
                    Message[] messages = inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
                    // SCO is started once, and only when there is something to read.
                    if (messages.length > 0) startSco(context, false);
                    for (Message message : messages) {
                        // Announces the first From address, using the display name when present
                        // and the bare address otherwise.
                        InternetAddress from = (InternetAddress) message.getFrom()[0];
                        String sender = (from.getPersonal() != null) ? from.getPersonal() : from.getAddress();
                        speak(context, MailMessage + " " + sender + ". " + message.getSubject(), 1, false, pref);
                        // Marked seen, so each mail is read out once.
                        message.setFlag(Flags.Flag.SEEN, true);
                    }
                    // Closing without expunge; the SEEN flags set in the READ_WRITE folder remain
                    // on the server.
                    inbox.close(false);
                    store.close();
                } catch (Exception e) {
                    // A failed login or connection speaks nothing; the next alarm tries again.
                }
                result.finish();
            }
        }).start();
    }

    /**
     * Holds the state extra of the last PHONE_STATE broadcast and is null until the first one.
     * Other handlers treat null or IDLE as "not in a call".
     */
    private static String lastPhoneState = null;

    private void HandleCalls(Context context, SharedPreferences pref, Intent intent) {
        boolean handleCalls = pref.getBoolean("EnableCID", false);
        String phoneState = null;
        // A broadcast without a state extra leaves this null, and null is also what gets stored
        // below.
        if (intent.hasExtra("state")) phoneState = intent.getStringExtra("state");
        if (handleCalls) {
            boolean disableRingtone = pref.getBoolean("DisableRingtone", false);
            String CIDRepeat = "1";
            int n = 1;
            String filter = pref.getString("Filter", "ALL_CALLS");
            String CIDMessagePre = pref.getString("CallMessagePre", "Incoming Call from");
            String CIDMessagePost = pref.getString("CallMessagePost", " ");

            boolean StripSPC = pref.getBoolean("StripSpecialChars", false);

            if (phoneState != null && phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                startSco(context, true);
                String phoneNumber = intent.getStringExtra("incoming_number");
                String callerName = getContactName(context, phoneNumber, StripSPC);
                // For an unknown number "555", getContactName returns "5 5 5 ", giving "Incoming
                // Call from 5 5 5    " with the default texts.
                String message = CIDMessagePre + " " + callerName + " " + CIDMessagePost;

                //check if this is not second ring
                if (lastPhoneState == null || !lastPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    //if not second ring read the message
                    CIDRepeat = pref.getString("CIDRepeat", "1");
                    // Ringing that follows OFFHOOK, such as a second call during a call, is not
                    // announced. CIDRepeat is stored as text and sets how many times the message
                    // repeats.
                    n = Integer.parseInt(CIDRepeat);
                    // filterCall returns true when the caller should be suppressed.
                    if (!filterCall(callerName, phoneNumber, filter)) speak(context, message, n, disableRingtone, pref);
                }
            }
            if (phoneState != null && (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) || phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))) {
                // An answered or ended call stops any speech in progress. It passes the same
                // ringtone flag used when speaking started, then restarts SCO with a reset.
                stopSpeech(context, disableRingtone, pref);
                startSco(context, true);
            }
        }
        // Stored whether or not calls are announced, so the other handlers know when a call is
        // over.
        lastPhoneState = phoneState;
    }

    //handle text messages
    private void HandleTextMessages(Context context, SharedPreferences pref, Intent intent) {
        boolean handleText = pref.getBoolean("EnableText", false);
        if (handleText && (lastPhoneState == null || lastPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))) {
            // The raw PDUs of the SMS_RECEIVED broadcast; a missing extra throws, and onReceive
            // logs it.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            SmsMessage[] smsMsg = new SmsMessage[pdus.length];
            boolean stripSPC = pref.getBoolean("StripSpecialChars", false);
            boolean TxtRead = pref.getBoolean("TextSenderOnly", false);
            String message = pref.getString("TextMessage", "New Text Message from");

            String filter = pref.getString("Filter", "ALL_CALLS");

            startSco(context, false);
            // A long text comes in several parts, read out as one body.
            String body = "";
            for (int i = 0; i < pdus.length; i++) {
                smsMsg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                body += smsMsg[i].getMessageBody();
            }
            // The sender of the first part names the whole message, and the same filter as for
            // calls applies.
            String callerName = getContactName(context, smsMsg[0].getOriginatingAddress(), stripSPC);
            if (!filterCall(callerName, smsMsg[0].getOriginatingAddress(), filter)) {
                // With TextSenderOnly set, only the sender is read and the body is skipped.
                if (TxtRead)
                    speak(context, message + " " + callerName, 1, false, pref);
                else
                    speak(context, message + " " + callerName + ".                 " + stripSPChars(body, stripSPC), 1, false, pref);
            }
        }
    }

    private void HandleAppNotification(Context context, SharedPreferences pref, Intent intent) {
        boolean readApps = pref.getBoolean("ReadApps", false);

        if (readApps == false || !(lastPhoneState == null || lastPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)))
            return;

        // The set of package names chosen for reading; an empty default set means nothing is read.
        Set<String> AppSet = pref.getStringSet("AppSet", new HashSet<String>());
        String AppMsg = pref.getString("AppNotificationMessage", "");
        boolean readAppName = pref.getBoolean("ReadAppName", true);
        boolean stripSPC = pref.getBoolean("StripSpecialChars", false);
        Bundle b = intent.getExtras();
        // Package name and ticker text come from the broadcast extras "package" and "ticker".
        final String NotificationPackage = b.getString("package");
        String NotificationText = b.getString("ticker");

        if (AppSet.contains(NotificationPackage)) {
            startSco(context, false);
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(NotificationPackage, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            // An unknown package gets an empty name, so its prefix is just ":".
            String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
            applicationName += ":";
            String AppMessage = stripSPChars(NotificationText, stripSPC);
            if (readAppName) AppMessage = applicationName + AppMessage;
            // Example: prefix "New notification", app label "Clock" and ticker "Alarm set" give
            // "New notification:Clock:Alarm set"; without the app name it is "New
            // notification:Alarm set".
            AppMessage = AppMsg + ":" + AppMessage;

            speak(context, AppMessage, 1, false, pref);
        }
    }

    private void HandleBatteryChargingNotification(Context context, SharedPreferences pref, Intent intent,
                                                   Boolean isPowerConnect) {
        boolean isEnable = pref.getBoolean("EnableBatteryCharging", false);
        String batChargeMsg;
        if (isEnable) {
            batChargeMsg = pref.getString("BatteryChargingMessage",
                    context.getResources().getString(R.string.batchargemessage_default));
            // Power connection speaks only the charging message, with no level.
            if (isPowerConnect) {
                speak(context, batChargeMsg, 1, false, pref);
                return;
            }
            final Bundle b = intent.getExtras();
            // Example: percent 80 gives "<charging message>  80%"; exactly 100 switches to the
            // full-charge message.
            final int batLevel = b.getInt("percent");
            String message;
            if (batLevel == 100) {
                batChargeMsg = pref.getString("BatteryFullChargedMessage",
                        context.getResources().getString(R.string.batfulchargemessage_default));
                speak(context, batChargeMsg, 1, false, pref);
            } else {
                message = batChargeMsg + "  " + Integer.toString(batLevel) + "%";
                speak(context, message, 1, false, pref);
            }
        }
    }

    private void RepeatReminder(Context context, Intent intent) {
        Boolean Repeat = intent.getBooleanExtra("Repeat", false);
        // A repeating reminder is scheduled again from the same code, text and mode as the current
        // one. This happens even when the reminder itself is not spoken.
        if (Repeat) {
            String R_Message = intent.getStringExtra("ReminderText");
            AlarmMgr AlarmM = new AlarmMgr();
            AlarmM.SetReminder(context, intent.getIntExtra("ReminderCode", 0), R_Message, 0, Repeat, intent.getStringExtra("RepeatMode"));
        }
    }

    //The center routing function
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        //preference
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean vpEnabled = pref.getBoolean("EnableVoicePhone", true);
        boolean batlow = pref.getBoolean("EnableBatteryLow", false);

        // Evaluated for every broadcast, including Bluetooth and boot, which also refreshes
        // mediaHeadSetConnected before any speak.
        try {
            //read common settings that affect all settings
            boolean notify = shouldWeNotify(context, pref);
            // this block just catches and rerouts stuff
            if (action.equalsIgnoreCase(context.getString(R.string.reminder_alarmname))) {
                // The reminder action name comes from a string resource, so it cannot be a
                // constant case label and is matched before the switch instead.
                RepeatReminder(context, intent);
                //now if enabled read it
                if (vpEnabled && notify
                        && (lastPhoneState == null || lastPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))) {
                    startSco(context, false);
                    String R_Message = intent.getStringExtra("ReminderText");
                    speak(context, R_Message, 1, false, pref);
                }
            }
            // The reminder action matches no case here, so it passes through the switch untouched.
            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    // The default -2 never equals STATE_CONNECTED, so a missing extra counts as
                    // disconnected.
                    final int bth_state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -2);
                    btHeadsetConnected = (bth_state == BluetoothProfile.STATE_CONNECTED);
                    break;

                case "android.intent.action.BOOT_COMPLETED":
                    // Alarms are set at boot whatever the master switch or notify conditions say.
                    StartAlarms(context, pref);
                    break;

                case "ClockAlarm":
                    if (vpEnabled && notify) HandleClockAlarm(context, pref);
                    break;

                case "MailAlarm":
                    if (vpEnabled && notify) HandleMailAlarm(context, pref);
                    break;

                case "android.intent.action.PHONE_STATE":
                    if (vpEnabled && notify) HandleCalls(context, pref, intent);
                    // The state is kept even when nothing is announced, so the end of a call
                    // is not missed.
                    else lastPhoneState = intent.getStringExtra("state");
                    break;

                case "android.provider.Telephony.SMS_RECEIVED":
                    if (vpEnabled && notify) HandleTextMessages(context, pref, intent);
                    break;

                case NotificationReader.ACTION_APP_NOTIFICATION:
                    if (vpEnabled && notify) HandleAppNotification(context, pref, intent);
                    break;

                case Intent.ACTION_BATTERY_LOW:
                    // Low battery also needs its own EnableBatteryLow option.
                    if (vpEnabled && batlow && notify) {
                        String batLowMessage = pref.getString("BatteryLowMessage",
                                context.getResources().getString(R.string.batlowmessage_default));
                        speak(context, batLowMessage, 1, false, pref);
                    }
                    break;

                case BatteryStatReceiver.ACTION_BATTERY_NOTIFY:
                    if (vpEnabled && notify) HandleBatteryChargingNotification(context, pref, intent, false);
                    break;

                case Intent.ACTION_POWER_CONNECTED:
                    if (vpEnabled && notify) HandleBatteryChargingNotification(context, pref, intent, true);
                    break;

            }

        }//end of try
        catch (final Exception e) {
            // Any exception in a handler is logged here, so one failing event does not stop the
            // receiver.
            Log.e("Listener", "Handling " + action + " failed", e);
        }
    }//end of onreceive

    private static String stripSPChars(String s, Boolean stripSPC) {
        String str = s;
        try {
            if (stripSPC && (s != null)) {
                // Each run of characters that are neither letters nor decimal digits becomes one
                // space: "Hi!!! :) 3pm" becomes "Hi 3pm". With the flag off or a null input, the
                // input is returned unchanged.
                str = str.replaceAll("[^\\p{L}\\p{Nd}]+", " ");
            }
        } catch (Exception e) {
        }
        return str;
    }

    private boolean filterCall(String name, String number, String filter) {
        boolean isContactExists;
        // A name counts as a contact unless, with spaces removed, it equals the number. The
        // spelled-out "5 5 5 " for "555" is therefore a non-contact, while the private-number text
        // counts as a contact.
        isContactExists = (name != null && !name.replaceAll(" ", "").equals(number));
        boolean doNotRead = false;
        // Any filter value other than ONLY_CONTACTS or ONLY_NON_CONTACTS lets everything through.
        if (filter.equals("ONLY_CONTACTS") && !isContactExists) doNotRead = true;
        if (filter.equals("ONLY_NON_CONTACTS") && isContactExists) doNotRead = true;
        return doNotRead;
    }

    //get the contact name and number
    private String getContactName(Context context, String phoneNumber, Boolean stripSPC) {
        // Falls back to the number itself when no contact matches.
        String contactName = phoneNumber;
        boolean isContact = false;
        try {
            if (phoneNumber == null) {
                contactName = context.getString(R.string.cid_privatenumber);
            } else {
                // PhoneLookup matches the number against contact phone numbers and returns the
                // display name.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    contactName = stripSPChars(contactName, stripSPC);
                    isContact = true;
                }
                if (cursor != null) cursor.close();

                //here we are going to check for private number
                if (!isContact) {
                    try {
                        int pvtCheck = Integer.parseInt(phoneNumber);
                        // An unmatched number that parses as an integer from -10 to -1 is
                        // announced as private.
                        if (pvtCheck < 0 && pvtCheck >= -10) {
                            contactName = context.getString(R.string.cid_privatenumber);
                            return contactName;
                        }
                    } catch (Exception e) {
                    }
                }

                //here lets convert into single digits
                if (!isContact) {
                    // Spells the number one character at a time so it is read as digits: "+15"
                    // becomes "+ 1 5 ", with a trailing space.
                    String numDigits = "";
                    for (int i = 0; i < contactName.length(); i++) {
                        numDigits += contactName.charAt(i) + " ";
                    }
                    contactName = numDigits;
                }

            }
        } catch (Exception e) {
        }
        return contactName;
    }

    //start sco support
    private void startSco(Context context, Boolean resetBT) {
        Intent i = new Intent(context, SpeechService.class);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        //global settings check
        final boolean optEnableOnBT = pref.getBoolean("EnableOnBT", false);
        // SCO is requested only when EnableOnBT is set; resetBT is forwarded to the service as
        // "Reset".
        if (optEnableOnBT) {
            i.putExtra("Command", SpeechService.SPEECH_SERVICE_START_SCO);
            i.putExtra("Reset", resetBT);
            context.startService(i);
        }
    }

    //central speech function
    public static void speak(Context context, String message, int repeatCount,
                             boolean DisableRingTone, SharedPreferences pref) {
        boolean enableSensor = pref.getBoolean("Shake2Silence", false);
        // The ring stream is the default; any NotifyStream value other than "RingTone" selects the
        // music stream.
        int strm = AudioManager.STREAM_RING;
        if (!pref.getString("NotifyStream", "RingTone").equals("RingTone"))
            strm = AudioManager.STREAM_MUSIC;
        String volLvl = pref.getString("NotifyVolume", "60");
        // Volume is stored as text, 60 by default; a non-numeric value throws.
        int vollvl = Integer.parseInt(volLvl);
        // While a media or wired headset is connected, the music stream with volume 0 is sent
        // regardless of the settings above.
        if (mediaHeadSetConnected) {
            strm = AudioManager.STREAM_MUSIC;
            vollvl = 0;
        }
        Intent notifyIntent = new Intent(context, SpeechService.class);
        notifyIntent.putExtra("Command", SpeechService.SPEECH_SERVICE_START_SPEAK);
        notifyIntent.putExtra("TextToSpeak", message);
        notifyIntent.putExtra("RepeatCount", repeatCount);
        notifyIntent.putExtra("DisableRingtone", DisableRingTone);
        notifyIntent.putExtra("EnableSensor", enableSensor);

        notifyIntent.putExtra("Volume", vollvl);
        notifyIntent.putExtra("Stream", strm);
        context.startService(notifyIntent);
    }

    //stop speaking
    private void stopSpeech(Context context, boolean DisableRingTone, SharedPreferences pref) {
        // Chooses the stream the same way as speak, but without the headset override.
        int strm = AudioManager.STREAM_RING;
        if (!pref.getString("NotifyStream", "RingTone").equals("RingTone"))
            strm = AudioManager.STREAM_MUSIC;
        Intent notifyIntent = new Intent(context, SpeechService.class);
        notifyIntent.putExtra("Command", SpeechService.SPEECH_SERVICE_STOP_SPEAK);
        notifyIntent.putExtra("DisableRingtone", DisableRingTone);
        notifyIntent.putExtra("Stream", strm);
        context.startService(notifyIntent);
    }

}//end of class
