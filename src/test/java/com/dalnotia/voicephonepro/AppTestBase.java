package com.dalnotia.voicephonepro;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What every test shares: the app, its preferences, its screens and its started SpeechService. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    SharedPreferences pref;
    MainActivity activity;
    ActivityController<MainActivity> screen;
    private SpeechService service;
    private TextToSpeech engine;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Static state outlives a test in one JVM, as it outlives a broadcast in one process.
        ReflectionHelpers.setStaticField(Listener.class, "lastPhoneState", null);
        ReflectionHelpers.setStaticField(Listener.class, "btHeadsetConnected", false);
        ReflectionHelpers.setStaticField(SpeechService.class, "mBluetoothHelper", null);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** The phone's state changes, e.g. a call from this number rings. */
    void call(String state, String number) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", state).putExtra("incoming_number", number));
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    SpeechService service() {
        if (service == null) service = Robolectric.setupService(SpeechService.class);
        return service;
    }

    /** Hands one started command to the service, as Android would, the engine reporting ready. */
    void runService(Intent intent) {
        service().onStartCommand(intent, 0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != engine) {
            engine = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /** Runs every started SpeechService command, each to its end, and returns all that the engine was given. */
    List<String> runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
            idle();
        }
        return engine == null ? new ArrayList<String>() : shadowOf(engine).getSpokenTextList();
    }

    /** Opens MainActivity and taps the entry of one settings screen, e.g. "ClockSettings". */
    SubSettings open(String entry) {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        idle();
        tap((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container), entry);
        return (SubSettings) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the preference with this key in the fragment's list. */
    static void tap(PreferenceFragment fragment, String key) {
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                ((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
