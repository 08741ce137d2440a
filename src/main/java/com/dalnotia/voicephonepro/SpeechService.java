/*
 * Runs a started, unbound service that reads text aloud through the platform TextToSpeech engine,
 * changing audio routing and volume while it speaks and putting them back afterward. Each start
 * intent carries a "Command" extra: speak, stop, or start the Bluetooth headset helper. A speak
 * request saves the current ringer mode and music volume and may silence the ringer. It then
 * queues the text through onInit, and the utterance listener repeats it until the repeat count
 * runs out. restoreStreamState undoes each change, and an optional accelerometer listener stops
 * speech when the phone is shaken.
 */
package com.dalnotia.voicephonepro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

public class SpeechService extends Service implements TextToSpeech.OnInitListener, SensorEventListener {

    static final int SPEECH_SERVICE_START_SPEAK = 1;
    static final int SPEECH_SERVICE_STOP_SPEAK = 2;
    static final int SPEECH_SERVICE_START_SCO = 3;
    /**
     * Static, so one helper is kept across service instances and reused by later SCO commands.
     */
    private static BluetoothHeadsetUtils mBluetoothHelper;
    private TextToSpeech tts;
    private AudioManager audMgr;
    private String textToSpeak;
    /**
     * -1 means no music volume is saved and nothing needs restoring.
     */
    private int prevVolume = -1;
    /**
     * Percentage of the stream's maximum volume, 0 to 100.
     */
    private int volume = 60;
    private int stream = AudioManager.STREAM_RING;
    private int prevRingerMode, repeatCount;
    /**
     * Set false only when a speak request actually starts; true halts the repeat loop in the
     * utterance listener.
     */
    private Boolean stopSpeak = true;
    /**
     * The silenced and muted flags record changes this service made, so restoreStreamState reverts
     * only those; enableOnBT is set once an SCO command arrives and makes onInit and shutdown use
     * the Bluetooth helper.
     */
    private boolean disableRingtone,
            ringtoneSilenced = false, ringtoneStreamMuted = false, enableOnBT;
    private SensorManager sensorMgr = null;
    private boolean enableSensor = false;
    //*Sensor params
    private static final int FORCE_THRESHOLD = 350;
    private static final int TIME_THRESHOLD = 100;
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_DURATION = 1000;
    private static final int SHAKE_COUNT = 3;
    /**
     * Previous accelerometer reading; its sum is compared with the next sample's sum.
     */
    private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
    /**
     * Times in milliseconds of the last sampled reading, the last reading over the force
     * threshold, and the last accepted shake.
     */
    private long mLastTime, mLastForce, mLastShake;
    private int mShakeCount = 0;
    //Sensor params*
    HashMap<String, String> params = new HashMap<String, String>();
    BatteryStatReceiver batteryStatReceiver = null;
    private final IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    @Override
    public void onCreate() {
        super.onCreate();
        audMgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        batteryStatReceiver = new BatteryStatReceiver();
        // Unregistered in onDestroy.
        registerReceiver(batteryStatReceiver, batteryIntentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays -1 when the system restarts the sticky service with a null intent, so no case in
        // the switch runs.
        int command = -1;
        try {
            if (intent != null) {
                command = intent.getIntExtra("Command", 0);
                // SCO requests keep the stream and ringtone settings from the last speak request.
                if (command != SPEECH_SERVICE_START_SCO) {
                    disableRingtone = intent.getBooleanExtra("DisableRingtone", false);
                    stream = intent.getIntExtra("Stream", AudioManager.STREAM_RING);
                }
            }

            switch (command) {
                case SPEECH_SERVICE_START_SPEAK:
                    textToSpeak = intent.getStringExtra("TextToSpeak");
                    repeatCount = intent.getIntExtra("RepeatCount", 1);
                    enableSensor = intent.getBooleanExtra("EnableSensor", false);
                    volume = intent.getIntExtra("Volume", 60);//Default
                    // Puts back what an earlier request still holds changed, so the values saved
                    // below are the user's own.
                    restoreStreamState();
                    // Only the music stream volume is changed; for example volume 60 with a
                    // maximum of 15 sets (60 * 15) / 100 = 9. A volume of 0 leaves the stream
                    // untouched and saves nothing.
                    if (stream == AudioManager.STREAM_MUSIC) {
                        if (volume != 0)//Silent?
                        {
                            prevVolume = audMgr.getStreamVolume(stream);
                            int maxVolume = audMgr.getStreamMaxVolume(stream);
                            audMgr.setStreamVolume(stream, (volume * maxVolume) / 100, 0);
                        } else {
                            prevVolume = -1;
                        }
                    }
                    // Read after restoreStreamState so it holds the user's own mode, which
                    // restoreStreamState puts back if the ringer is silenced below.
                    prevRingerMode = audMgr.getRingerMode();
                    // Vibrate mode is left alone, and the ringer is silenced only when speech goes
                    // to the music stream.
                    if (disableRingtone && stream == AudioManager.STREAM_MUSIC
                            && prevRingerMode != AudioManager.RINGER_MODE_VIBRATE) {
                        audMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        ringtoneSilenced = true;
                    }

                    if (enableSensor) {
                        initSensor();
                    }
                    //Respect silent mode
                    if (prevRingerMode != AudioManager.RINGER_MODE_SILENT && prevRingerMode != AudioManager.RINGER_MODE_VIBRATE) {
                        stopSpeak = false;
                        // An existing engine is already initialised, so onInit is called directly.
                        if (tts == null) {
                            tts = new TextToSpeech(this, this);
                        } else {
                            onInit(TextToSpeech.SUCCESS);
                        }
                    } else {
                        // In silent or vibrate mode nothing is spoken, so the volume, ringer and
                        // sensor changes just made are undone at once.
                        restoreStreamState();
                    }
                    break;

                case SPEECH_SERVICE_STOP_SPEAK:
                    restoreStreamState();
                    break;

                case SPEECH_SERVICE_START_SCO:
                    // Defaults to true, which stops the helper before starting it again.
                    Boolean reset = intent.getBooleanExtra("Reset", true);
                    if (mBluetoothHelper == null) {
                        mBluetoothHelper = new BluetoothHeadsetUtils(getApplicationContext());
                    }
                    enableOnBT = true;
                    if (reset) {
                        mBluetoothHelper.stop();
                    }
                    mBluetoothHelper.start();
                    break;
            }
        } catch (Exception ex) {
            Log.e("SpeechService", "Command failed", ex);
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which the -1 command handles.
        return START_STICKY;
    }


    /**
     * Releases the engine so the next speak request builds a new one, stops the Bluetooth helper
     * if an SCO command started it, and unregisters the sensor.
     */
    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (enableOnBT) {
            mBluetoothHelper.stop();
        }
        deInitSensor();
    }

    /**
     * Each step is guarded by its flag or saved value and then cleared, so a second call changes
     * nothing; setting stopSpeak also ends queued repeats.
     */
    public void restoreStreamState() {
        stopSpeak = true;
        if (ringtoneSilenced) {
            audMgr.setRingerMode(prevRingerMode);
            ringtoneSilenced = false;
        }
        if (prevVolume != -1 && stream == AudioManager.STREAM_MUSIC) {
            audMgr.setStreamVolume(stream, prevVolume, 0);
            prevVolume = -1;
        }
        if (ringtoneStreamMuted) {
            audMgr.setStreamMute(AudioManager.STREAM_RING, false);
            ringtoneStreamMuted = false;
        }
        deInitSensor();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                tts.setOnUtteranceCompletedListener(utteranceCompletedListener);
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utId");
                if (enableOnBT) {
                    // When the headset is on SCO, speech goes to the voice call stream and the
                    // ring stream is muted, but only in normal ringer mode; the flag lets
                    // restoreStreamState unmute it.
                    if (mBluetoothHelper.isOnHeadsetSco()) {
                        stream = AudioManager.STREAM_VOICE_CALL;
                        if (audMgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            audMgr.setStreamMute(AudioManager.STREAM_RING, true);
                            ringtoneStreamMuted = true;
                        }
                    }
                }
                // Set after the Bluetooth check, so the stream chosen there replaces the requested
                // one.
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
                tts.speak(textToSpeak, TextToSpeech.QUEUE_ADD,
                        params);
                tts.playSilence(700, TextToSpeech.QUEUE_ADD, params);
                repeatCount--;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Queues another reading with a longer 1500 ms pause while repeats remain and no stop was
     * requested; otherwise it restores the audio state, which also unregisters the sensor.
     */
    TextToSpeech.OnUtteranceCompletedListener utteranceCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
        public void onUtteranceCompleted(String uttId) {
            try {
                if (repeatCount > 0 && !stopSpeak) {
                    tts.speak(textToSpeak, TextToSpeech.QUEUE_ADD, params);
                    tts.playSilence(1500, TextToSpeech.QUEUE_ADD, params);
                    repeatCount--;
                } else {
                    restoreStreamState();
                }
            } catch (Exception ex) {
            }
        }
    };

    @Override
    public void onDestroy() {
        // Restores audio settings before the engine and helper are released, then drops the
        // battery receiver registered in onCreate.
        restoreStreamState();
        shutdown();
        if (batteryStatReceiver != null) {
            unregisterReceiver(batteryStatReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Registers this service for accelerometer updates at game rate; with no sensor manager or
     * accelerometer nothing is registered and shaking has no effect.
     */
    private void initSensor() {
        try {
            sensorMgr = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = null;
            if (sensorMgr != null) {
                sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (sensor != null) {
                sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clearing sensorMgr makes repeated calls harmless.
     */
    private void deInitSensor() {
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this);
            sensorMgr = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event == null || event.sensor == null) {
                return;
            }
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            long now = System.currentTimeMillis();
            // A gap of over 500 ms since the last strong reading restarts the shake count.
            if ((now - mLastForce) > SHAKE_TIMEOUT) {
                mShakeCount = 0;
            }
            // Samples 100 ms or less after the last one are ignored and do not replace the
            // previous reading.
            if ((now - mLastTime) > TIME_THRESHOLD) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                long diff = now - mLastTime;
                // Change in the summed axes per millisecond, scaled by 10000; for example a change
                // of 5 over 120 ms gives 5 / 120 * 10000 ≈ 417, above the threshold of 350.
                float speed = Math.abs(x + y + z - mLastX - mLastY - mLastZ) / diff * 10000;
                if (speed > FORCE_THRESHOLD) {
                    // Three strong readings, each within 500 ms of the one before, count as a
                    // shake, and at most one shake is accepted per 1000 ms.
                    if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
                        mLastShake = now;
                        mShakeCount = 0;

                        // Shaking stops the speech
                        if (tts != null) {
                            tts.stop();
                            // Setting stopSpeak keeps the utterance listener from queuing further
                            // repeats.
                            stopSpeak = true;
                        }
                    }
                    mLastForce = now;
                }
                mLastTime = now;
                mLastX = x;
                mLastY = y;
                mLastZ = z;
            }
        } catch (Exception ex) {
        }
    }
}
