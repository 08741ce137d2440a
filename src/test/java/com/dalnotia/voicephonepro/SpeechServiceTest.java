/*
 * Checks how SpeechService handles audio around speech. The volume of the chosen stream is set
 * while speaking and then put back, and shaking the phone stops repeats. The user's ringer mode is
 * restored after announcements, nothing is spoken in silent mode, and a connected Bluetooth
 * headset moves speech to the voice-call stream over SCO. Requests go through Listener.speak,
 * which starts the service with an intent. Tests then run that intent, fire the text-to-speech
 * init callback by hand where needed, and idle the main looper so utterances complete.
 */
package com.dalnotia.voicephonepro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpeechServiceTest extends AppTestBase {
    private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void mediaStreamVolumeIsSetDuringSpeechAndPutBack() {
        // Starting at volume 3 makes it visible whether the original level is restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // NotifyVolume is a percentage of the stream's maximum.
        pref.edit().putString("NotifyStream", "Media").putString("NotifyVolume", "60").commit();

        Listener.speak(app, "Hello", 1, false, pref);
        Intent speak = shadowOf(app).getNextStartedService();
        assertEquals(AudioManager.STREAM_MUSIC, speak.getIntExtra("Stream", -1));
        service().onStartCommand(speak, 0, 1);
        // Integer arithmetic: with a maximum of 15, 60 * 15 / 100 = 9.
        assertEquals(60 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Speech starts only after the engine reports successful initialisation, which the test
        // triggers itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        idle(); // the utterance completes
        // The volume is back at 3 once the utterance has finished.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void shakeStopsTheRepeatsAndPutsTheVolumeBack() throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        pref.edit().putString("NotifyStream", "Media").putBoolean("Shake2Silence", true).commit();
        Listener.speak(app, "Hello", 3, false, pref);
        runService(shadowOf(app).getNextStartedService());
        // The accelerometer listener is registered only while speech with Shake2Silence is
        // running.
        assertTrue(shadowOf(sensors).hasListener(service()));
        // three strong moves, 150 ms apart
        for (int i = 0; i < 4; i++) {
            // The real sleep gives the events timestamps 150 ms apart, and x alternates between 0
            // and 100.
            Thread.sleep(150);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{i % 2 * 100, 0, 0}).build());
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).isStopped());
        idle();
        // The request asked for 3 repeats, but only the first was spoken before the shake stopped
        // them.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The listener is removed once the speech has stopped.
        assertFalse(shadowOf(sensors).hasListener(service()));
    }

    @Test
    public void anotherRequestOrTheEndOfTheServiceLeavesTheUsersRingerAndVolume() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        pref.edit().putString("NotifyStream", "Media").commit();
        // Two identical requests with the true flag are queued; the first run silences the ringer.
        Listener.speak(app, "Alice is calling", 1, true, pref);
        Listener.speak(app, "Alice is calling", 1, true, pref);
        runService(shadowOf(app).getNextStartedService());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        runService(shadowOf(app).getNextStartedService());
        idle();
        // After the second request and its utterance, the ringer is back to normal rather than
        // left silent.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        Listener.speak(app, "Hello", 1, false, pref);
        runService(shadowOf(app).getNextStartedService());
        // Destroying the service in the middle of speech must still restore the volume to 3.
        service().onDestroy();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void silentModeSpeaksNothing() {
        // In silent mode a speech request results in no spoken text at all.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Listener.speak(app, "Hello", 1, false, pref);
        assertTrue(runServices().isEmpty());
    }

    @Test
    public void headsetOnScoTakesSpeechToTheVoiceCallStream() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // A headset device is reported as connected; the hardware address is arbitrary.
        shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        assertEquals(AudioManager.STREAM_VOICE_CALL, ringAndSpeak());
        // The service listens for SCO state changes only when a headset is connected.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)));
    }

    @Test
    public void withoutHeadsetSpeechStaysOnTheRingStream() {
        assertEquals(AudioManager.STREAM_RING, ringAndSpeak());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)));
    }

    /** A call rings with EnableOnBT on; SCO is reported connected; returns the stream spoken on. */
    private int ringAndSpeak() {
        pref.edit().putBoolean("EnableOnBT", true).putBoolean("EnableCID", true).commit();
        call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        Intent sco = shadowOf(app).getNextStartedService();
        // With EnableOnBT on, the first service start is the command to open SCO, not the
        // announcement.
        assertEquals(SpeechService.SPEECH_SERVICE_START_SCO, sco.getIntExtra("Command", 0));
        runService(sco);
        // Reporting SCO as connected is what lets the announcement be spoken.
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertTrue(runServices().get(0).startsWith("Incoming Call from"));
        // The stream parameter of the last utterance tells which audio stream carried the speech.
        return ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM);
    }
}
