/*
 * Builds one of eight settings screens, chosen by an int argument, in a single preference
 * fragment. It loads the matching XML and wires listeners that keep summaries in step with stored
 * values, request runtime permissions, schedule or cancel alarms through AlarmMgr and write
 * choices to the default SharedPreferences. newInstance stores the screen number, and onCreate
 * calls checkPreferenceResource, which sets the key field that onCreateOptionsMenu and onStart
 * read later. Selected apps are kept as a string set under APPSET_KEY and filled in off the main
 * thread by LoadAppsTask. Reminders are kept as a string set under REMINDERSET_KEY, each entry's
 * hashCode serves as its alarm id, and edits go to AddReminderActivity and come back through
 * onActivityResult.
 */
package com.dalnotia.voicephonepro;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Also receives permission results for the requests made through FragmentCompat.requestPermissions
 * in the call and message screens, because it implements the FragmentCompat callback.
 */
public class SubSettings extends PreferenceFragment implements FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for the text-to-speech data check started in setupGeneralSettings and matched
     * in onActivityResult.
     */
    private static final int MY_DATA_CHECK_CODE = 2105;
    /**
     * DisplayNotification and HideNotification share this id, so a cancel removes exactly the
     * notification that was posted, and each new post replaces the old one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * ADD_REMINDER and EDIT_REMINDER tell onActivityResult whether the returned reminder is new or
     * replaces the one being edited.
     */
    private static final int ADD_REMINDER = 232;
    private static final int EDIT_REMINDER = 233;
    /**
     * Alarm ids passed to AlarmMgr together with the names "ClockAlarm" and "MailAlarm"; a cancel
     * uses the same pair as the set it undoes.
     */
    public static final int CLOCK_ALARM_ID = 1212;
    public static final int MAIL_ALARM_ID = 1414;
    /**
     * Request codes for runtime permissions, switched on in onRequestPermissionsResult to decide
     * which switch to turn on.
     */
    public static final int REQ_COD_PERMISSION_CID = 0;
    public static final int REQ_COD_PERMISSION_SMS = 1;
    /**
     * Screen numbers passed to newInstance and switched on in checkPreferenceResource; any other
     * number loads no XML and leaves the screen empty.
     */
    public static final int SETTING_SCREEN_CALL_KEY = 1;
    public static final int SETTING_SCREEN_MESSAGE_KEY = 2;
    public static final int SETTING_SCREEN_MAIL_KEY = 3;
    public static final int SETTING_SCREEN_CLOCK_KEY = 4;
    public static final int SETTING_SCREEN_GENERAL_KEY = 5;
    public static final int SETTING_SCREEN_APP_KEY = 6;
    public static final int SETTING_SCREEN_BATTERY_KEY = 7;
    public static final int SETTING_SCREEN_REMINDER_KEY = 8;
    /**
     * Keys of the two string sets in the default SharedPreferences: the package names of selected
     * apps and the encoded reminder entries.
     */
    public static final String APPSET_KEY = "AppSet";
    public static final String REMINDERSET_KEY = "ReminderSet";
    /**
     * Filled by DisplayNotification and HideNotification each time they run.
     */
    NotificationManager notificationManager;
    AlarmMgr alarmMgr = new AlarmMgr();
    /**
     * The reminder row being edited and the encoded entry it came from; both are set when a row is
     * clicked and read when EDIT_REMINDER returns, to replace or delete that entry.
     */
    Preference editReminderPref = null;
    String editReminderCodeString = "";
    /**
     * Starts empty and is swapped for the loaded list in LoadAppsTask.onPostExecute, so the select
     * all and clear all items touch no rows before the apps have loaded.
     */
    ArrayList<CheckBoxPreference> appPrefList = new ArrayList<CheckBoxPreference>();
    /**
     * Screen number read from the arguments; onCreateOptionsMenu and onStart read it to apply
     * app-screen-only behaviour.
     */
    private int key;
    private static final String TAG_KEY = "NESTED_KEY";
    /**
     * Joins the three fields of a reminder entry; loadReminders ignores any stored entry that does
     * not split into exactly three parts.
     */
    private static final String VR_SPLIT_KEY = "--SPLIT--";
    public static String base64EncodedPublicKey3 = "YOUR_BASE64_PUBLIC_KEY_PART3";

    public SubSettings()
    {
    }

    /**
     * The screen number goes into the arguments Bundle, which the framework keeps when it
     * recreates the fragment, so the same screen is rebuilt after rotation.
     */
    public static SubSettings newInstance(int key) {
        SubSettings fragment = new SubSettings();

        Bundle args = new Bundle();
        args.putInt(TAG_KEY, key);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the lookup below: the reminder rows exist only after the XML is added
        // and setupReminderSettings has rebuilt them from storage.
        checkPreferenceResource();
        if (savedInstanceState != null) {
            // A reminder edit still open when the screen was recreated replaces its old entry.
            editReminderCodeString = savedInstanceState.getString("EditReminderCode", "");
            // Reminder rows use their start time in milliseconds as their key, so the saved key
            // finds the matching row rebuilt by loadReminders.
            editReminderPref = findPreference(savedInstanceState.getString("EditReminderKey", ""));
        }
        // Without this, onCreateOptionsMenu is never called for the fragment.
        setHasOptionsMenu(true);
        return;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both halves of a pending edit are saved so that an EDIT_REMINDER result arriving after
        // recreation still knows which row and which stored entry to replace.
        outState.putString("EditReminderCode", editReminderCodeString);
        if (editReminderPref != null) outState.putString("EditReminderKey", editReminderPref.getKey());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity, so only the app screen shows a menu, and it shows
        // only the select all and clear all items.
        menu.clear();
        if (key == SETTING_SCREEN_APP_KEY) {
            inflater.inflate(R.menu.menu_apps, menu);
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ){
            // setChecked changes the rows without calling their change listeners, so the full set
            // of loaded package names is written here in one step; commit writes synchronously.
            case R.id.selectAll:
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = preference.edit();
                Set<String> newEditApps = new HashSet<String>();
                for (CheckBoxPreference appPref : appPrefList) {
                    appPref.setChecked(true);
                    newEditApps.add(appPref.getKey());
                }
                editor.putStringSet(APPSET_KEY, newEditApps);
                editor.commit();
                break;
            // Unchecks every loaded row and stores an empty set, so no app stays selected,
            // including ones not shown in the list.
            case R.id.clearAll:
                for (CheckBoxPreference checkBoxPref : appPrefList) {
                    checkBoxPref.setChecked(false);
                }
                SharedPreferences preferenceObj = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editorObj = preferenceObj.edit();
                editorObj.putStringSet(APPSET_KEY, new HashSet<String>());
                editorObj.commit();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onStart() {
        // Runs each time the screen becomes visible, including the return from the system listener
        // settings opened by getNotificationAccess, so the summary follows the current grant.
        if (key == SETTING_SCREEN_APP_KEY) {
            Preference securityAccess = findPreference("AllowNotifyAccess");
            boolean notifyGranted = checkNotificationAccess();
            if (notifyGranted) {
                securityAccess.setSummary(R.string.allownotifyaccess_summaryON);
            } else {
                securityAccess.setSummary(R.string.allownotifyaccess_summary);
                // Without listener access the ReadApps option is turned off and the off value is
                // stored; the exact-class test picks the cast for whichever widget the XML
                // declares.
                Preference enableAppNotification = findPreference("ReadApps");
                if (enableAppNotification.getClass().equals(SwitchPreference.class)) {
                    ((SwitchPreference) enableAppNotification).setChecked(false);
                } else {
                    ((CheckBoxPreference) enableAppNotification).setChecked(false);
                }
            }
        }
        super.onStart();
    }

    /**
     * Returns true when the secure setting listing enabled notification listeners contains this
     * package name as a substring; a missing setting or any exception gives false.
     */
    private boolean checkNotificationAccess() {
        boolean notifyGranted = false;
        try {
            String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
            String flat = Settings.Secure.getString(getActivity().getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
            notifyGranted = (flat != null && flat.contains(getActivity().getApplicationContext().getPackageName()));
        }
        catch (Exception e) {
        }
        return notifyGranted;
    }

    // Use Nested keys here
    private void checkPreferenceResource() {
        // getArguments is null when the fragment was made with the bare constructor, and
        // getSupportActionBar is null in an activity without an action bar; either exception ends
        // in the catch below.
        try {
            key = getArguments().getInt(TAG_KEY);
            switch (key) {
                case SETTING_SCREEN_CALL_KEY:
                    // Each case adds its XML before running its setup method, because the setup
                    // methods look up preferences that exist only after the XML is added.
                    addPreferencesFromResource(R.xml.settings_calls);
                    setupCallSettings();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.callsettings_title);
                    break;
                case SETTING_SCREEN_MESSAGE_KEY:
                    addPreferencesFromResource(R.xml.settings_messages);
                    setupMessageSettings();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.textsettings_title);
                    break;
                case SETTING_SCREEN_MAIL_KEY:
                    addPreferencesFromResource(R.xml.settings_mail);
                    setupMailSettings();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.emailsettings_title);
                    break;
                case SETTING_SCREEN_CLOCK_KEY:
                    addPreferencesFromResource(R.xml.settings_clock);
                    setupClockSettings();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.clocksettings_title);
                    break;
                case SETTING_SCREEN_GENERAL_KEY:
                    addPreferencesFromResource(R.xml.settings_general);
                    setupGeneralSettings();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.generalsettings_title);
                    break;
                case SETTING_SCREEN_APP_KEY:
                    addPreferencesFromResource(R.xml.settings_app);
                    setupAppSettings(); // add checkbox entries for apps
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.appsettings_title);
                    break;
                case SETTING_SCREEN_BATTERY_KEY:
                    addPreferencesFromResource(R.xml.settings_battery);
                    setupBatterySettings();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.batterysettings_title);
                    break;
                case SETTING_SCREEN_REMINDER_KEY:
                    addPreferencesFromResource(R.xml.settings_reminder);
                    setupReminderSettings();
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.remindersettings_title);
                    break;
                default:
                    break;
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) {
            // Any exception while building a screen starts MainActivity in a fresh task, and
            // FLAG_ACTIVITY_CLEAR_TASK removes the activities already in the task.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Opens the system screen where the user grants notification listener access; onStart checks
     * the result when the user returns.
     */
    private void getNotificationAccess() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The category is added after the preferences from the XML, so the app rows that LoadAppsTask
     * adds to it later appear below them.
     */
    private void setupAppSettings() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        PreferenceCategory category = new PreferenceCategory(preferenceScreen.getContext());
        category.setTitle(R.string.app_select);
        preferenceScreen.addPreference(category);

        Preference securityAccess = findPreference("AllowNotifyAccess");
        securityAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getNotificationAccess();
                return true;
            }
        });
        // Always accepts the change, but turning it on without listener access opens a prompt;
        // cancel turns it off again, and allow goes to the system settings.
        final Preference enableAppNotification = findPreference("ReadApps");
        enableAppNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only turning the option on needs the access check; turning it off is simply
                // stored.
                if ((Boolean) newValue == true){
                    boolean notifyGranted = checkNotificationAccess();
                    if (!notifyGranted) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.allownotifyaccess_prompt)
                                .setTitle(R.string.app_name);
                        builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked the positive button, go to the Notification Access settings screen
                                getNotificationAccess();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked the negative button, turn the option off again
                                Toast.makeText(getActivity(), R.string.allownotifyaccess_fail, Toast.LENGTH_LONG).show();
                                if (enableAppNotification.getClass().equals(SwitchPreference.class)) {
                                    ((SwitchPreference) enableAppNotification).setChecked(false);
                                } else {
                                    ((CheckBoxPreference) enableAppNotification).setChecked(false);
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
                return true;
            }
        });

        // Show a spinner and load the apps in the background with an AsyncTask
        LoadAppsTask loadAppsTask = new LoadAppsTask(preferenceScreen, category);
        loadAppsTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The change listeners return false while permission is pending, so the switch stays
            // off until this callback turns it on; setChecked stores true without calling the
            // listener again.
            case REQ_COD_PERMISSION_CID:
                // An empty grantResults (a cancelled request) leaves the switch off. Both
                // permissions of the CID request must be granted.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Preference prefReadCID = findPreference("EnableCID");
                    if (prefReadCID.getClass().equals(SwitchPreference.class)) {
                        ((SwitchPreference) prefReadCID).setChecked(true);
                    } else {
                        ((CheckBoxPreference) prefReadCID).setChecked(true);
                    }
                }
                break;
            case REQ_COD_PERMISSION_SMS:
                // The SMS request asks for one permission, so only the first result is checked; an
                // empty array leaves the switch off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Preference prefReadText = findPreference("EnableText");
                    if (prefReadText.getClass().equals(SwitchPreference.class)) {
                        ((SwitchPreference) prefReadText).setChecked(true);
                    } else {
                        ((CheckBoxPreference) prefReadText).setChecked(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The caller-ID switch needs both phone state and contacts permissions before it may turn on.
     */
    private void setupCallSettings() {
        final Preference prefReadCID = findPreference("EnableCID");
        final String[] reqPermissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
        final SubSettings fragment = this;
        prefReadCID.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVal = true;
                // Only turning the switch on is checked; turning it off is always stored.
                if ((Boolean) newValue == true) {
                    //check for RUNTIME PERMISSION and ask for it if not available
                    if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                            || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {

                        // When neither permission needs a rationale, the request goes straight to
                        // the system; otherwise a dialog explains it first and its allow button
                        // makes the same request.
                        if (!FragmentCompat.shouldShowRequestPermissionRationale(fragment, Manifest.permission.READ_PHONE_STATE)
                                && !FragmentCompat.shouldShowRequestPermissionRationale(fragment, Manifest.permission.READ_CONTACTS)) { // for more than one permission

                            FragmentCompat.requestPermissions(fragment, reqPermissions, REQ_COD_PERMISSION_CID);
                            // Returning false stops the on value from being stored now;
                            // onRequestPermissionsResult sets it after a grant.
                            retVal = false;
                        } else {
                            retVal = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.permission_calls).setTitle(R.string.app_name);

                            builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FragmentCompat.requestPermissions(fragment, reqPermissions, REQ_COD_PERMISSION_CID);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                return retVal;
            }
        });

        Preference prefCIDRepeat = findPreference("CIDRepeat");
        // The summary is built from the stored value at start and from the new value in the
        // listener, because the listener runs before the new value is stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String value = preferences.getString("CIDRepeat", "");
        String summary = getCIDRepeatSummary(value);
        prefCIDRepeat.setSummary(summary);
        prefCIDRepeat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preference prefCIDRepeat = findPreference("CIDRepeat");
                String newSummary = getCIDRepeatSummary(newValue.toString());
                prefCIDRepeat.setSummary(newSummary);
                return true;
            }
        });

        // Silencing the ringtone applies only when notifications use the media stream; with the
        // RingTone stream the option is disabled and its summary says why.
        Preference prefSilenceRT = findPreference("DisableRingtone");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String streamType = prefs.getString("NotifyStream", "RingTone");
        prefSilenceRT.setEnabled(streamType.equals("Media"));
        if (streamType.equals("RingTone"))
            prefSilenceRT.setSummary(R.string.available_onlymediastream);
        else
            prefSilenceRT.setSummary(R.string.disable_rtone_summary);
    }

    /**
     * "33" is shown as continuous repetition; any other value is placed between the two strings,
     * so "3" gives repeat_notification + "3" + repeat_times.
     */
    private String getCIDRepeatSummary(String value) {
        String summary = "";
        if (value.equalsIgnoreCase("33")){
            summary = getString(R.string.repeat_notification) + getString(R.string.repeat_continuous);
        }
        else {
            summary = getString(R.string.repeat_notification) + value + getString(R.string.repeat_times);
        }
        return summary;
    }

    /**
     * Same flow as the caller-ID switch with one permission, but here a needed rationale shows the
     * dialog first and otherwise the request is made at once.
     */
    private void setupMessageSettings() {
        final String[] reqPermissions = new String[]{Manifest.permission.RECEIVE_SMS};
        final Preference prefReadText = findPreference("EnableText");
        final SubSettings fragment = this;
        prefReadText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVal = true;
                if ((Boolean) newValue == true) {
                    //check for RUNTIME PERMISSION and ask for it if not available
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                        if (FragmentCompat.shouldShowRequestPermissionRationale(fragment, Manifest.permission.RECEIVE_SMS)) {
                            // Returning false keeps the switch off until a grant arrives in
                            // onRequestPermissionsResult.
                            retVal = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.permission_sms).setTitle(R.string.app_name);

                            builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FragmentCompat.requestPermissions(fragment, reqPermissions, REQ_COD_PERMISSION_SMS);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            FragmentCompat.requestPermissions(fragment, reqPermissions, REQ_COD_PERMISSION_SMS);
                            retVal = false;
                        }
                    }
                }
                return retVal;
            }
        });
    }

    private void setupMailSettings() {
        // Set Summary to Mail Address
        Preference prefEmailAddress = findPreference("MailAddress");
        // The password summary is four asterisks whatever its length, and blank when none is
        // stored, so the stored value is never shown.
        Preference prefEmailPwd = findPreference("MailPwd");
        SharedPreferences mailPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String mailId = mailPref.getString("MailAddress", "");
        prefEmailAddress.setSummary(mailId);
        String pwd = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("MailPwd", "");
        if (pwd.equals(""))
            prefEmailPwd.setSummary("");
        else
            prefEmailPwd.setSummary("****");

        // With mail reading on, opening this screen sets the mail alarm again with an interval of
        // 1, the argument the clock code fills with minutes.
        boolean readEmail = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("ReadMail", false);
        if (readEmail) {
            alarmMgr.SetAlarm(getActivity().getApplicationContext(), "MailAlarm", MAIL_ALARM_ID, 1);
        }

        //set listener to read pref change and Enable / Disable Mail Alarm Accordingly
        final Preference prefReadMail = findPreference("ReadMail");
        // Turning mail reading on sets the alarm, and turning it off cancels it with the same name
        // and id.
        prefReadMail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue == true) {
                    alarmMgr.SetAlarm(getActivity().getApplicationContext(), "MailAlarm", MAIL_ALARM_ID, 1);
                } else {
                    alarmMgr.CancelAlarm(getActivity().getApplicationContext(), "MailAlarm", MAIL_ALARM_ID);
                }
                return true;
            }
        });

        prefEmailAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preference prefEmailId = findPreference("MailAddress");
                // The listener runs before the new value is stored, so the summary takes the new
                // value directly.
                prefEmailId.setSummary(newValue.toString());
                return true;
            }
        });

        prefEmailPwd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preference prefPwd = findPreference("MailPwd");
                if (newValue.toString().equals(""))
                    prefPwd.setSummary("");
                else
                    prefPwd.setSummary("****");
                return true;
            }
        });
  }

    /**
     * Adds nothing; the battery screen shows only what its XML declares.
     */
    private void setupBatterySettings() {
    }


    /**
     * With bootup false, loadReminders only builds rows for stored reminders and sets no alarms.
     */
    private void setupReminderSettings() {

        loadReminders(getActivity().getApplicationContext(), false);

        Preference addReminderPref = findPreference("AddReminder");
        addReminderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AddReminderActivity.class);
                // The result comes back to onActivityResult as ADD_REMINDER, which stores the
                // reminder and adds its row.
                startActivityForResult(intent, ADD_REMINDER);
                return true;
            }
        });
    }

    private void setupClockSettings() {
        // A local AlarmMgr, separate from the field, is used for the set below.
        AlarmMgr alarmMgr = new AlarmMgr();

        Preference prefClockFreq = findPreference("ClockFreq");
        String value = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("ClockFreq", "");
        // The stored frequency is shown with the minutes label; with nothing stored the summary is
        // just a space and the label.
        prefClockFreq.setSummary(value + " " + getString(R.string.freq_minutes));
        prefClockFreq.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The stored ClockFreq is still the old value while this listener runs, so the new
                // value is parsed from newValue.
                AlarmMgr alarmMgr = new AlarmMgr();
                Preference prefClockFreq = findPreference("ClockFreq");
                prefClockFreq.setSummary(newValue.toString() + " " + getString(R.string.freq_minutes));
                // reschedule Clock Alarm if Clock is Activated.
                boolean clockEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("ReadClock", false);
                // The alarm is rescheduled only if the clock is on; for example, changing 15 to 30
                // cancels the clock alarm and sets it again with 30.
                if (clockEnabled) {
                    alarmMgr.CancelAlarm(getActivity().getApplicationContext(), "ClockAlarm", CLOCK_ALARM_ID);
                    alarmMgr.SetAlarm(getActivity().getApplicationContext(), "ClockAlarm", CLOCK_ALARM_ID, Integer.parseInt(newValue.toString()));
                }

                return true;
            }
        });

        // if Clock Function is active, set Clock Alarm
        boolean readClock = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("ReadClock", false);
        if (readClock) {
            // With no stored frequency the clock alarm uses 15 minutes.
            String interval = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("ClockFreq", "15");
            int intervalMinutes = Integer.parseInt(interval);
            alarmMgr.SetAlarm(getActivity().getApplicationContext(), "ClockAlarm", CLOCK_ALARM_ID, intervalMinutes);
        }

        //set listener to read pref change and Enable / Disable Clock Alarm Accordingly
        Preference prefReadClock = findPreference("ReadClock");
        prefReadClock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AlarmMgr alarmMgr = new AlarmMgr();
                // Here ClockFreq is not the preference being changed, so its stored value is
                // current and is used as the interval.
                if ((Boolean) newValue == true) {
                    String interval = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("ClockFreq", "15");
                    int intervalMinutes = Integer.parseInt(interval);
                    alarmMgr.SetAlarm(getActivity().getApplicationContext(), "ClockAlarm", CLOCK_ALARM_ID, intervalMinutes);
                } else {
                    alarmMgr.CancelAlarm(getActivity().getApplicationContext(), "ClockAlarm", CLOCK_ALARM_ID);
                }
                return true;
            }
        });

    }

    private void setupGeneralSettings() {
        Preference prefStatusNotify = findPreference("HideStatusNotify");
        prefStatusNotify.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the option on removes the status bar notification, and turning it off
                // posts it again with a title that shows whether EnableVoicePhone is on.
                if ((Boolean) newValue == true)
                    HideNotification();
                else {
                    boolean prefEnableVR = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("EnableVoicePhone", false);
                    CharSequence contentTitle;

                    if (prefEnableVR)
                        contentTitle = getString(R.string.voicephone_enabledsmall);
                    else
                        contentTitle = getString(R.string.voicephone_disabledsmall);
                    // Display Notification in Status Bar
                    DisplayNotification(contentTitle);
                }
                return true;
            }
        });

        // Set Summary to Selected Filter - entryvalues uses same ID, so they can be correlated
        Preference prefFilter = findPreference("Filter");
        // The values array and the labels array are in the same order, so the index of the stored
        // value picks its label; an unknown stored value falls back to the first label, since
        // index -1 leaves i at 0.
        final String[] valuesArray = getResources().getStringArray(R.array.listFilterValues);
        final String[] summaryArray = getResources().getStringArray(R.array.listFilterArray);
        SharedPreferences filterpref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String filter = filterpref.getString("Filter", "");
        List<String> valuesList = Arrays.asList(valuesArray);
        int index = valuesList.indexOf(filter);
        int i = 0;
        if (index != -1)
            i = index;
        String summary = summaryArray[i];
        prefFilter.setSummary(getString(R.string.calltext_from) + " " + summary);
        prefFilter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                List<String> valuesList = Arrays.asList(valuesArray);
                // newValue is an Object, but List.indexOf compares with equals, so the stored
                // string matches its entry in the values array.
                int index = valuesList.indexOf(newValue);
                String newSummary = summaryArray[index];
                Preference prefFilter = findPreference("Filter");
                prefFilter.setSummary(getString(R.string.calltext_from) + " " + newSummary);
                return true;
            }
        });

        // Accelerometer
        final Preference prefShake = findPreference("Shake2Silence");
        prefShake.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean retVal = false;
                Boolean enabled = (Boolean)newValue;
                Boolean present = false;
                if (enabled == false) {
                    retVal = true;
                }
                else {
                    SensorManager sensorMgr = (SensorManager) getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
                    if (sensorMgr != null) {
                        if (sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                            present = true;
                        }
                    }
                    if (present == true) {
                        retVal = true;
                    }
                    else {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.accel_notpresent, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                return retVal;
            }
        });

        Preference voiceConfig = findPreference("VoiceConf");
        voiceConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Launch the Voice settings
                Intent intent = new Intent();
                // Opens the system text-to-speech settings by action name; NEW_TASK is set because
                // the intent is not tied to this task.
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        Preference appPermissions = findPreference("AppPermissions");
        appPermissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Launch the Permission settings
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        // On API 15 and lower the speech data is checked each time this screen opens; a failure is
        // handled in onActivityResult by offering to install the data.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
        }

        Preference prefNMStartTime = findPreference("NMStartTime");
        // The stored time string is shown as is; "21:30" and "07:30" below are shown when nothing
        // is stored.
        String value = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("NMStartTime", "21:30");
        prefNMStartTime.setSummary(value);
        prefNMStartTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preference prefNMStartTime = findPreference("NMStartTime");
                prefNMStartTime.setSummary(newValue.toString());
                return true;
            }
        });

        Preference prefNMEndTime = findPreference("NMEndTime");
        value = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("NMEndTime", "07:30");
        prefNMEndTime.setSummary(value);
        prefNMEndTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preference prefNMEndTime = findPreference("NMEndTime");
                prefNMEndTime.setSummary(newValue.toString());
                return true;
            }
        });

        // Set Summary to Notification Stream Type - Media or RingTone - entryvalues uses same ID, so they can be correlated
        Preference prefStream = findPreference("NotifyStream");
        // Same lookup as the filter summary: values and labels share their order, and an unknown
        // stored value shows the first label.
        final String[] valuesArrayStream = getResources().getStringArray(R.array.listStreamValues);
        final String[] summaryArrayStream = getResources().getStringArray(R.array.listStreamArray);
        SharedPreferences streamPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String stream = streamPref.getString("NotifyStream", "");
        List<String> streamValuesList = Arrays.asList(valuesArrayStream);
        int indexStream = streamValuesList.indexOf(stream);
        int i2 = 0;
        if (indexStream != -1)
            i2 = indexStream;
        String summaryStream = summaryArrayStream[i2];
        prefStream.setSummary(summaryStream);
        prefStream.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preference prefStream = findPreference("NotifyStream");
                List<String> valuesList = Arrays.asList(valuesArrayStream);
                // The volume setting is enabled only when the media stream is picked; otherwise
                // its summary shows the media-only notice instead of the stored volume.
                int index = valuesList.indexOf(newValue);
                String newSummary = summaryArrayStream[index];
                prefStream.setSummary(newSummary);
                // based on the new STream setting, set the volume
                Preference prefVolume = findPreference("NotifyVolume");
                prefVolume.setEnabled(newValue.toString().equals("Media"));
                if (newValue.toString().equals("Media")) {
                    String value = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("NotifyVolume", "60");
                    prefVolume.setSummary(value);
                }
                else {
                    prefVolume.setSummary(R.string.available_onlymediastream);
                }
                return true;
            }
        });

        Preference prefVolume = findPreference("NotifyVolume");
        // The stored volume is shown first and is replaced by the media-only notice when the
        // stream is RingTone; with no stored stream the default RingTone applies.
        value = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("NotifyVolume", "60");
        prefVolume.setSummary(value);
        String streamType = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("NotifyStream", "RingTone");
        prefVolume.setEnabled(streamType.equals("Media"));
        if (streamType.equals("RingTone"))
            prefVolume.setSummary(R.string.available_onlymediastream);
        prefVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // set the volume only if the value is ok
                boolean retVal;
                Preference prefVolume = findPreference("NotifyVolume");
                // Values above 100 are refused and the stored volume stays; for example "120"
                // returns false, while "80" updates the summary and is stored.
                int newVal = Integer.parseInt(newValue.toString());
                if (newVal > 100) {
                    retVal = false;
                }
                else {
                    prefVolume.setSummary(newValue.toString());
                    retVal = true;
                }
                return retVal;
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE)
        {
            // If the speech data check fails, a toast is shown and the system installer for speech
            // data is opened.
            if(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                CharSequence text = getString(R.string.voicedata_notinstalled);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, duration);
                toast.show();
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }

        if (requestCode == ADD_REMINDER || requestCode == EDIT_REMINDER){
            // An edit replaces the entry remembered in editReminderCodeString; a new reminder only
            // adds one.
            Boolean update = (requestCode == EDIT_REMINDER)? true : false;

            if (resultCode == Activity.RESULT_OK)
            {
                String reminderText = data.getStringExtra("ReminderText");
                // The start time defaults to 0 if the extra is missing.
                long startTime =data.getLongExtra("StartTime", 0);
                Boolean repeat = data.getBooleanExtra("Repeat", false);
                String repeatMode = data.getStringExtra("RepeatMode");

                // saveReminder runs first: it removes the old entry and its alarm using
                // editReminderCodeString, and then AddReminderToView updates the same row in
                // place.
                saveReminder(reminderText, startTime, repeatMode, update);
                AddReminderToView(reminderText, startTime, repeat, repeatMode, update);
            }
            // Editing Reminder,  Delete from SharedPreferences
            if (requestCode == EDIT_REMINDER && resultCode == AddReminderActivity.RESULT_DELETE){
                PreferenceScreen preferenceScreen =  getPreferenceScreen();
                preferenceScreen.removePreference(editReminderPref);
                deleteReminder(editReminderCodeString);
            }
        }
    }

    /**
     * With bootup false it builds rows on this fragment's screen; with bootup true it only sets
     * alarms, using the given context, so it works without the screen.
     */
    public void loadReminders(Context context, Boolean bootup)
    {
        // Any exception, such as a start time that is not a number, ends the loop and leaves the
        // remaining entries unprocessed.
        try {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> remindersList = preference.getStringSet(REMINDERSET_KEY, new HashSet<String>());
            String[] reminders = new String[remindersList.size()];
            remindersList.toArray(reminders);
            // For Each Entry, load it
            for (int i = 0; i < reminders.length; i++) {
                String remString = reminders[i];
                // For example "Pay rent--SPLIT--5000--SPLIT--off" splits into the text "Pay rent",
                // the start time 5000 and the mode "off".
                String[] infoArray = remString.split(VR_SPLIT_KEY); // split using separator;
                if (infoArray.length == 3) {
                    String reminderText = infoArray[0];
                    long startTime = Long.valueOf(infoArray[1]);
                    // Repeat is on for any mode other than "off", compared ignoring case, and the
                    // mode is kept as stored.
                    Boolean repeat = (!infoArray[2].equalsIgnoreCase("off"));
                    String repeatMode = infoArray[2];
                    if (!bootup) {
                        AddReminderToView(reminderText, startTime, repeat, repeatMode, false);
                    } else {
                        // The alarm id is the hashCode of the whole entry string, the same id
                        // saveReminder sets and deleteReminder cancels.
                        alarmMgr.SetReminder(context, remString.hashCode(), reminderText, startTime, repeat, repeatMode);
                    }
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Builds the stored entry for a reminder; an identical text, time and mode always gives the
     * same string and therefore the same alarm id.
     */
    private String getReminderCodeString(String reminderText, long startTimeMilliSeconds, String repeatMode){
        String retStr = "";
        retStr = reminderText + VR_SPLIT_KEY + Long.toString(startTimeMilliSeconds) + VR_SPLIT_KEY + repeatMode;
        return retStr;
    }


    private void deleteReminder(String reminderCodeString)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The set is read with an empty default, so deleting from an empty store writes an empty
        // set.
        Set<String> remindersList = sharedPref.getStringSet(REMINDERSET_KEY, new HashSet<String>());

        // Create and save set to SharedPreferences;
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> newRemindersList = new HashSet<String>(remindersList); // Needed so new list is returned instead of existing <---
        newRemindersList.remove(reminderCodeString);
        // remove Alarm
        alarmMgr.CancelReminder(getActivity().getApplicationContext(), reminderCodeString.hashCode());
        editor.putStringSet(REMINDERSET_KEY, newRemindersList);
        // apply writes asynchronously; the in-memory preferences already hold the new set when
        // this returns.
        editor.apply();
    }

    /**
     * For an edit, the old entry and its alarm are removed first; the new entry is then added and
     * its alarm set, so changing any field gives a new string and a new alarm id.
     */
    private void saveReminder(String reminderText, long startTimeMilliSeconds, String repeatMode, Boolean update) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Set<String> remindersList = sharedPref.getStringSet(REMINDERSET_KEY, new HashSet<String>());

        // Create and save set to SharedPreferences;
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> newRemindersList = new HashSet<String>(remindersList); // Needed so new list is returned instead of existing <---
        if (update) {
            newRemindersList.remove(editReminderCodeString);
            // remove Alarm
            alarmMgr.CancelReminder(getActivity().getApplicationContext(), editReminderCodeString.hashCode());
        }

        String newReminderCodeString = getReminderCodeString(reminderText, startTimeMilliSeconds, repeatMode);
        // A new entry equal to one already stored leaves a single copy in the set, and its alarm
        // is set again with the same id.
        newRemindersList.add(newReminderCodeString);
        // Only the exact mode "off" counts as not repeating here.
        Boolean repeat = !repeatMode.equals("off");
        alarmMgr.SetReminder(getActivity().getApplicationContext(), newReminderCodeString.hashCode(), reminderText, startTimeMilliSeconds, repeat, repeatMode);
        editor.putStringSet(REMINDERSET_KEY, newRemindersList);
        editor.apply();
    }

    /**
     * A row's title is the reminder text and its key the start time in milliseconds; its summary
     * is the date and time plus the repeat mode, from which the click listener reads the mode
     * back.
     */
    private void AddReminderToView(String reminderText, long startTimeMilliSeconds, Boolean repeat, String repeatMode, Boolean update){
        // Long date and short time, in the device locale and time zone.
        java.text.DateFormat datetimeFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT);
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTimeInMillis(startTimeMilliSeconds);

        PreferenceScreen preferenceScreen =  getPreferenceScreen();

        Preference reminderPref;
        // An edit reuses the row that was clicked, so its position stays the same and it keeps its
        // click listener.
        if (update)
            reminderPref = editReminderPref;
        else
            reminderPref = new Preference(preferenceScreen.getContext());
        reminderPref.setTitle(reminderText);
        reminderPref.setKey(Long.toString(startTimeMilliSeconds));
        String summaryText = datetimeFormat.format(dateTime.getTime());
        // The prolog is joined into the summary here and split on in the click listener, so both
        // must use this same string.
        final String repeatProlog = " - " + getString(R.string.reminder_repeat) + " - ";
        if (repeat) {
            summaryText += repeatProlog + repeatMode;
        }
        reminderPref.setSummary(summaryText);
        // Only new rows are added to the screen and given a click listener; reused rows already
        // have both.
        if (!update) {
            preferenceScreen.addPreference(reminderPref);
            reminderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), AddReminderActivity.class);
                    String reminderText = (String) preference.getTitle();
                    long startTimeMilliSeconds = Long.valueOf(preference.getKey());
                    intent.putExtra("ReminderText", reminderText);
                    intent.putExtra("StartTime", startTimeMilliSeconds);
                    String reminderTimingString = (String) preference.getSummary();
                    Boolean repeat = false;
                    String repeatMode = "off";
                    // If the summary contains the repeat word, the mode is the text after the
                    // prolog; for example <date> + repeatProlog + "daily" gives "daily".
                    if (reminderTimingString.contains(getString(R.string.reminder_repeat))) {
                        repeat = true;
                        repeatMode = reminderTimingString.split(repeatProlog)[1];
                    }
                    intent.putExtra("Repeat", repeat);
                    intent.putExtra("RepeatMode", repeatMode);

                    // Kept before the edit screen opens, so the result can replace this row and
                    // this stored entry; the code string is rebuilt from the row's title, key and
                    // mode, so it matches the stored entry that produced the row.
                    editReminderPref = preference;
                    editReminderCodeString = getReminderCodeString(reminderText, startTimeMilliSeconds, repeatMode);
                    startActivityForResult(intent, EDIT_REMINDER);
                    return true;
                }
            });

        }
    }

    /**
     * Posts the status bar notification under NOTIFICATION_ID; tapping it opens MainActivity with
     * its parent activities rebuilt as the back stack.
     */
    private void DisplayNotification(CharSequence contentTitle) {
        Context context = getActivity().getApplicationContext();
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_actionbar_icon;
        CharSequence contentText = getString(R.string.change_settings);
        Intent notificationIntent = new Intent(getActivity(), MainActivity.class);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getActivity());
        mBuilder.setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // reused and its extras are replaced.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void HideNotification() {
        // Cancelling when nothing is shown has no effect.
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * An inner class, so it can reach getActivity and replace the fragment's appPrefList; the
     * progress bar is looked up in the activity's layout.
     */
    class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<CheckBoxPreference>>
    {
        PreferenceScreen screen;
        PreferenceCategory category;
        ProgressBar progressBar;

        public LoadAppsTask(PreferenceScreen screen, PreferenceCategory category) {
            this.screen = screen;
            this.category = category;
        }

        @Override
        protected void onPreExecute() {
            //We have to get a reference to the progressBar on the main thread
            progressBar = getActivity().findViewById(R.id.progress_bar);
            // The bar spins while the app list is being built.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<CheckBoxPreference> doInBackground(Void... params) {
            // Built in a list of its own, which onPostExecute hands to the screen's list on the
            // main thread, where select all and clear all read it.
            ArrayList<CheckBoxPreference> appPrefList = new ArrayList<CheckBoxPreference>();
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            Set<String> appsSelected = preference.getStringSet(APPSET_KEY, new HashSet<String>());
            PackageManager pm = getActivity().getPackageManager();
            // Only apps that have a launcher intent get a row; services and other apps that cannot
            // be launched are skipped.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                if (pm.getLaunchIntentForPackage(packageInfo.packageName) == null)
                    continue;
                // add checkbox entry
                CheckBoxPreference checkBoxPref = new CheckBoxPreference(screen.getContext());
                String title = packageInfo.loadLabel(pm).toString();
                String key = packageInfo.packageName;
                checkBoxPref.setTitle(title);
                checkBoxPref.setKey(key);
                checkBoxPref.setIcon(packageInfo.loadIcon(pm));
                // A row starts checked when its package name is in the stored set.
                checkBoxPref.setChecked(appsSelected.contains(key));
                appPrefList.add(checkBoxPref);
                // Each change copies the stored set, adds or removes this package name, and
                // commits the copy, so other selections are kept.
                checkBoxPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SharedPreferences preferenceObj = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        Set<String> editApps = preferenceObj.getStringSet(APPSET_KEY, new HashSet<String>());
                        Set<String> newEditApps = new HashSet<String>(editApps);
                        SharedPreferences.Editor editor = preferenceObj.edit();
                        if ((Boolean)newValue == true) {
                            newEditApps.add(preference.getKey());
                        }
                        else {
                            newEditApps.remove(preference.getKey());
                        }
                        editor.putStringSet(APPSET_KEY, newEditApps);
                        editor.commit();
                        return true;
                    }
                });
            }
            return appPrefList;
        }

        @Override
        protected void onPostExecute(ArrayList<CheckBoxPreference> appPrefList) {
            // INVISIBLE hides the bar but keeps its space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
            // From here on the select all and clear all items act on the loaded rows.
            SubSettings.this.appPrefList = appPrefList;
            for (CheckBoxPreference appPref : appPrefList) {
                // Rows are added in the order the package manager returned them.
                category.addPreference(appPref);
            }
        }
    }
}
