/*
 * The activity listens to the default shared preferences from onCreate to onDestroy. Any change to
 * the master switch while it runs, whether it comes from the toggle intent, the list or elsewhere
 * in the process, redraws every placed widget. Settings screens are platform fragments swapped
 * into R.id.container, and each entry tap pushes a back stack entry. Back and Up pop those entries
 * before the activity itself closes. The back stack listener restores the title and hides Up once
 * the stack is empty again.
 */
package com.dalnotia.voicephonepro;

import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The start screen: the master switch "EnableVoicePhone" and one entry per settings screen, each
 * opening SubSettings. Started with ACTION_TOGGLE_STATE, as the widget's button does, it flips the
 * switch.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Compared with the starting intent's action. Any other action, including the launcher's,
     * opens the screen without changing the switch.
     */
    public static final String ACTION_TOGGLE_STATE = "com.voicephonepro.action.togglestate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before the toggle below, so the toggle's change already reaches
        // onSharedPreferenceChanged and the widgets are redrawn.
        pref.registerOnSharedPreferenceChangeListener(this);
        // Runs only on a fresh start, because after a rotation the same intent comes back along
        // with a saved state, and a second flip would undo the first. A missing value counts as
        // true, so the first toggle turns the switch off.
        if (savedInstanceState == null && ACTION_TOGGLE_STATE.equals(getIntent().getAction())) {
            pref.edit().putBoolean("EnableVoicePhone", !pref.getBoolean("EnableVoicePhone", true)).apply();
        }

        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back on the main list: the app's title, and no Up button.
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    getSupportActionBar().setTitle(R.string.app_name);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        });
        // After a recreation the fragment manager restores the shown fragment and its back stack
        // by itself. Replacing it here would throw away an open sub-screen.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.container, new MainSettings()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The support library's Back only pops its own fragments; SubSettings is a platform one.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The pop happens asynchronously; the title and the Up button are reset by the back stack
        // listener once the stack reaches zero.
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the master switch affects the widgets; each placed VPAppWidget instance is then
        // updated one at a time.
        if ("EnableVoicePhone".equals(key)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(this, VPAppWidget.class))) {
                VPAppWidget.updateAppWidget(this, appWidgetManager, appWidgetId);
            }
        }
    }

    /**
     * The main list. Its entries' keys, in SubSettings' screen order: the entry at index i opens
     * screen i + 1, SETTING_SCREEN_CALL_KEY to SETTING_SCREEN_REMINDER_KEY.
     */
    public static class MainSettings extends PreferenceFragment {
        /**
         * The order matters because the list index is added to SETTING_SCREEN_CALL_KEY. Inserting
         * a key anywhere except the end would shift every screen after it.
         */
        private static final List<String> SCREEN_ENTRIES = Arrays.asList("CallSettings", "TextSettings",
                "MailSettings", "ClockSettings", "GeneralSettings", "AppSettings", "BatterySettings", "ReminderSettings");

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_main);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Example: "ClockSettings" sits at index 3, so SETTING_SCREEN_CALL_KEY + 3 is passed
            // on. Keys not in the list, such as the master switch, give -1 and get the default
            // handling.
            int index = SCREEN_ENTRIES.indexOf(preference.getKey());
            if (index == -1) {
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
            // addToBackStack lets Back and Up return to this list. Returning true marks the click
            // as handled, so the default handling does not also run.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, SubSettings.newInstance(SubSettings.SETTING_SCREEN_CALL_KEY + index))
                    .addToBackStack(null)
                    .commit();
            return true;
        }
    }
}
